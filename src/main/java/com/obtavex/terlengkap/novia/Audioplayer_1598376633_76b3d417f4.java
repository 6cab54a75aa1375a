/*
 * Reuses the base screen's flow but overrides every callback factory to return its own nested
 * classes. Those classes fill the trackInfo fields instead of the base fields, and trackTitle and
 * trackDetails read them, so the inherited onPrepareDialog shows them in dialog 2.
 * takeResolveError reads statusMessage. In the slot where the base screen puts lyrics, this screen
 * shows an empty comment and the item's URL.
 */
package com.obtavex.terlengkap.novia;

import android.widget.Toast;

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
        // Inside this class, the simple name ResolveListener means the nested class declared here,
        // which hides the inherited one; the same holds for the other three factories.
        return new ResolveListener(this, item);
    }

    @Override
    InfoListener infoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable noInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    @Override
    Runnable infoFailed() {
        return new TrackInfoFailed(this);
    }

    @Override
    String takeResolveError() {
        // Returns and clears statusMessage, so the base resolve shows each stored message once.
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

    /**
     * Listener passed the activity and the item being resolved, so the result is reported against that
     * item.
     */
    static final class ResolveListener implements ItemResolver.ItemResolveListener {
        final Audioplayer_1598376633_76b3d417f4 activity;
        final AudioItem item;

        ResolveListener(Audioplayer_1598376633_76b3d417f4 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedItem resolvedItem) {

            // Continues in the shared readTrackInfo, which picks this class's info callbacks
            // through the overridden factories.
            this.activity.readTrackInfo(this.item, resolvedItem);
        }

        @Override
        public final void onError(String message, int code) {

            // Only codes -3 and ERROR_NO_URL update statusMessage. Every other code is dropped.
            if (code == -3 || code == ItemResolver.ERROR_NO_URL) {
                this.activity.statusMessage = message;
            }

        }
    }

    static final class TrackInfoListener implements InfoListener {
        final Audioplayer_1598376633_76b3d417f4 activity;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1598376633_76b3d417f4 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackInfo trackInfo) {

            // Dialog 3 is removed before dialog 2 is shown.
            this.activity.removeDialog(3);
            // The subtitle shows the resolved path while the dialog shows item.url, and the two
            // need not be the same.
            this.activity.showSource();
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
            this.activity.showTitle();
            this.activity.showingTrackInfo = true;
            // current was set in readTrackInfo, so the bold cell follows that, not these fields.
            this.activity.markTrack();
            // Every track-info field is set before this call, each holding this item's value or an
            // empty string.
            this.activity.showDialog(2);
        }
    }

    static final class NoTrackInfo implements Runnable {
        final Audioplayer_1598376633_76b3d417f4 activity;
        final AudioItem item;

        NoTrackInfo(Audioplayer_1598376633_76b3d417f4 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same sequence as the InfoListener path, but with all details blank except title and URL
            // from the item.
            this.activity.removeDialog(3);
            this.activity.showSource();
            // Calling markTrack before the fields are set doesn't change the bold cell, which
            // depends only on current.
            this.activity.markTrack();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
            this.activity.trackInfoComment = "";
            this.activity.trackInfoUrl = this.item.url;
            this.activity.showTitle();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoFailed implements Runnable {
        final Audioplayer_1598376633_76b3d417f4 activity;

        TrackInfoFailed(Audioplayer_1598376633_76b3d417f4 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The previous track's fields stay as they were, and dialog 2 isn't shown.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
