/*
 * Handles the service's stop and restart broadcasts for one client: a stop ends the worker, drops
 * the binding and may start a delayed restart, and a restart triggers a rebind unless this client
 * asked for that restart itself.
 */
package com.jalvatia.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatia.util.Logger;

class ClientActionReceiver extends BroadcastReceiver {

	final JalvaTiaClient client;
	
	ClientActionReceiver(JalvaTiaClient client) {
		this.client = client;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Logger.debug(JalvaTiaClient.TAG, "action:"+ action);
		if (action.equals(EngineConfig.ACTION_SERVICE_STOPPED)) {
			client.stopWorker();

			if (JalvaTiaClient.serviceMessenger != null) {
				client.context
						.unbindService(client.serviceConnection);
				JalvaTiaClient.serviceMessenger = null;
			}

			if (client.restartRequested) {
				Logger.debug(JalvaTiaClient.TAG, "Going to restart my service");
				(new Thread(new RestartDelayTask(this))).start();
			}
		} else if (action.equals(EngineConfig.ACTION_SERVICE_RESTARTED)) {
			// Without a request of its own the client rebinds, passing false so no restart_by_me
			// extra is sent and the service does not broadcast another restart; with one, the
			// request counts as done and the flag is cleared.
			if (!client.restartRequested) {
				client.bindRemoteService(false);
			} else {
				client.restartRequested = false;
			}
		}
	
	}

}
