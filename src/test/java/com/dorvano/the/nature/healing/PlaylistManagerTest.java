package com.dorvano.the.nature.healing;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist manager without a screen, started by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    @Test
    public void loadWithoutASavedListAnswersNotLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Radio125421_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Radio125421_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.startService(Radio125421_PlaylistManager.createLoadIntent(app, "Radio125421_playlist.json"));
        Host.pump();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(1, answers.size());
        assertEquals(Radio125421_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED", answers.get(0).getAction());
        assertEquals("NOT_FOUND", answers.get(0).getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS"));
    }
}
