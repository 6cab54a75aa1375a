package com.obtavex.terlengkap.novia;

/**
 * The player screen of {@link AudioPlayerActivity} with its own callbacks and the fields they set.
 */
public class Audioplayer_1598376633_76b3d417f4 extends AudioPlayerActivity {
    String statusMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoUrl;
    boolean showingTrackInfo;

    @Override
    ItemResolver.ItemResolveListener resolveListener(AudioItem item) {
        return new Audioplayer_1598376633_76b3d417f4$16(this, item);
    }

    @Override
    InfoListener infoListener(AudioItem item) {
        return new Audioplayer_1598376633_76b3d417f4$17(this, item);
    }

    @Override
    Runnable noInfo(AudioItem item) {
        return new Audioplayer_1598376633_76b3d417f4$18(this, item);
    }

    @Override
    Runnable infoFailed() {
        return new Audioplayer_1598376633_76b3d417f4$19(this);
    }

    @Override
    String takeResolveError() {
        String message = statusMessage;
        statusMessage = null;
        return message;
    }

    @Override
    String trackTitle() {
        return trackInfoTitle;
    }

    @Override
    String trackDetails() {
        return getString(R.string.track_info, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment + "\n" + trackInfoUrl);
    }
}
