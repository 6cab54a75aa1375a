package com.obtavex.terlengkap.novia;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements java.lang.Runnable {
	final AudioPlayerActivity activity;

	AudioPlayerActivity$19(AudioPlayerActivity audioPlayerActivity) {
		this.activity = audioPlayerActivity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity,
				R.string.unable_to_get_track_info, 1).show();
	}
}
