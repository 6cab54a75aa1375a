package com.obtavex.terlengkap.novia;

/**
 * Fallback with no track info. It leaves the same fields as the null path of the info callback,
 * but access$5500 runs before the fields are reset.
 */
final class AudioPlayerActivity$18 implements java.lang.Runnable {
	final AudioPlayerActivity activity;
	final AudioItem item;

	AudioPlayerActivity$18(AudioPlayerActivity audioPlayerActivity,
			AudioItem item) {
		this.activity = audioPlayerActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		AudioPlayerActivity.access$5300(this.activity);
		AudioPlayerActivity.access$5500(this.activity);
		this.activity.trackId = this.item.trackId;
		this.activity.artist = "";
		this.activity.album = "";
		this.activity.genre = "";
		this.activity.lyrics = "";
		this.activity.title = this.item.title;
		AudioPlayerActivity.access$5100(this.activity);
		this.activity.hasInfo = true;
		this.activity.showDialog(2);
	}
}
