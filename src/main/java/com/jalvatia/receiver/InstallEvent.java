package com.jalvatia.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * One package broadcast queued by PackageChangeReceiver, with its event type (31, 33 or 34).
 */
class InstallEvent {

	final PackageChangeReceiver receiver;

	Intent intent;

	Context context;

	int eventType;

	public InstallEvent(PackageChangeReceiver receiver) {
		this.receiver = receiver;
	}
}
