/*
 * Receives the ringtone service's "set" and "error" broadcasts for the podcast screen; neither
 * branch changes the screen.
 */
package com.mivorio.dev86290.app235905;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PodcastSetRingtoneReceiver
extends BroadcastReceiver {

	final Podcast3564 activity;

	public PodcastSetRingtoneReceiver(Podcast3564 activity) {
		this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if ("com.mivorio.dev86290.app235905.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.mivorio.dev86290.app235905.SetRingtoneService.ERROR".equals(action)) {
        }
	}

}
