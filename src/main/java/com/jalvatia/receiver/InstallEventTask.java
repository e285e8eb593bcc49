/*
 * Runs one queued package event on the receiver's handler thread by passing its intent, context
 * and type to handlePackageEvent.
 */
package com.jalvatia.receiver;

class InstallEventTask implements Runnable {

	private final InstallEvent event;

	final PackageChangeReceiver receiver;

	public InstallEventTask(PackageChangeReceiver receiver, InstallEvent event) {

		this.receiver = receiver;

		this.event = event;
	}

	public void run() {

		receiver.handlePackageEvent(event.intent, event.context, event.eventType);

	}

}
