package com.obtavex.terlengkap.novia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final AndroidSystem system = new AndroidSystem();

    static List<String> grid(Activity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView grid = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private AudioPlayerActivity open(Class<? extends AudioPlayerActivity> screen) {
        system.service(AudioCacheService.class);
        AudioPlayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        system.run();
        return activity;
    }

    @Test
    public void opensWithTrackGrid() {
        AudioPlayerActivity activity = open(AudioPlayerActivity.class);
        System.out.println(grid(activity) + " " + Audioplayer_1598376633_76b3d417f4_PlaylistManager.readStatus(activity));
        activity = open(Audioplayer_1598376633_76b3d417f4.class);
        System.out.println(grid(activity) + " " + Audioplayer_1598376633_76b3d417f4_PlaylistManager.readStatus(activity));
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8080/tracks/morning.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        system.run();
        System.out.println(ShadowAlertDialog.getLatestAlertDialog() + " " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + " title " + activity.getTitle() + " " + activity.getActionBar().getSubtitle());
    }
}
