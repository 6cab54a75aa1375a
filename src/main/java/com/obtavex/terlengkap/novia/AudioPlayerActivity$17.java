package com.obtavex.terlengkap.novia;

final class AudioPlayerActivity$17 implements InfoListener {
	final AudioPlayerActivity activity;
	final AudioItem item;

	AudioPlayerActivity$17(AudioPlayerActivity audioPlayerActivity,
			AudioItem item) {
		this.activity = audioPlayerActivity;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before any field is updated.
		this.activity.removeDialog(3);
		AudioPlayerActivity.access$5300(this.activity);
		this.activity.trackId = this.item.trackId;
		// A null trackInfo leaves empty strings, not null, in artist, album and genre.
		if (trackInfo != null) {
			this.activity.artist = trackInfo.artist;
			this.activity.album = trackInfo.album;
			this.activity.genre = trackInfo.genre;
		} else {
			this.activity.artist = "";
			this.activity.album = "";
			this.activity.genre = "";
		}
		// Lyrics are cleared for every new track.
		this.activity.lyrics = "";
		this.activity.title = this.item.title;
		AudioPlayerActivity.access$5100(this.activity);
		this.activity.hasInfo = true;
		AudioPlayerActivity.access$5500(this.activity);
		// Runs last, after every field is set.
		this.activity.showDialog(2);
	}
}
