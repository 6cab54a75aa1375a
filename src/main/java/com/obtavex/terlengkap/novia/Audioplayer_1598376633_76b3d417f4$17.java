package com.obtavex.terlengkap.novia;

final class Audioplayer_1598376633_76b3d417f4$17 implements InfoListener {
	final Audioplayer_1598376633_76b3d417f4 activity;
	final AudioItem item;

	Audioplayer_1598376633_76b3d417f4$17(Audioplayer_1598376633_76b3d417f4 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		Audioplayer_1598376633_76b3d417f4.access$5300(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoGenre = trackInfo.genre;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoGenre = "";
		}

		// The comment field is always cleared, whatever trackInfo holds.
		this.activity.trackInfoComment = "";
		this.activity.trackInfoUrl = this.item.url;
		Audioplayer_1598376633_76b3d417f4.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		Audioplayer_1598376633_76b3d417f4.access$5500(this.activity);
		// Every track-info field is set before this call, each holding this item's value or an
		// empty string.
		this.activity.showDialog(2);
	}
}
