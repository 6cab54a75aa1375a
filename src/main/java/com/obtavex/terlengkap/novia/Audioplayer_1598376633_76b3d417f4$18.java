package com.obtavex.terlengkap.novia;

final class Audioplayer_1598376633_76b3d417f4$18 implements Runnable {
	final Audioplayer_1598376633_76b3d417f4 activity;
	final AudioItem item;

	Audioplayer_1598376633_76b3d417f4$18(Audioplayer_1598376633_76b3d417f4 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same sequence as the InfoListener path, but with all details blank except title and URL
		// from the item.
		this.activity.removeDialog(3);
		Audioplayer_1598376633_76b3d417f4.access$5300(this.activity);
		Audioplayer_1598376633_76b3d417f4.access$5500(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoGenre = "";
		this.activity.trackInfoComment = "";
		this.activity.trackInfoUrl = this.item.url;
		Audioplayer_1598376633_76b3d417f4.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
