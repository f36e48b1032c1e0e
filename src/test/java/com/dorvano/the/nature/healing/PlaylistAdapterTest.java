/*
 * Exercises Radio125211's playlist rows, opened from the home screen through Host. A tap on row 2
 * must make it the service's current track and mark only that row as playing. A long press on row
 * 1, a remote file, must build entries in a fixed group order. An info entry chosen just before a
 * rotation must still show its dialog on the recreated screen.
 */
package com.dorvano.the.nature.healing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Radio125211's rows, through its adapter: a tap plays the row's track, a long press builds the
 * row's menu from the screen's entries and the track actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private Activity station;

    @Before
    public void open() throws Exception {
        Host.start();
        station = Host.openStation(Robolectric.buildActivity(HomeActivity.class).setup().get(), "Radio125211");
    }

    @After
    public void close() throws Exception {
        Host.stop();
    }

    @Test
    public void aTapOnRowTwoPlaysTheThirdTrackAndMarksItsRow() throws Exception {
        // performClick only queues the work; pump runs it before the service is checked.
        Host.rows(station).get(2).performClick();
        Host.pump();
        assertEquals(2, Host.audioService.getPlaylist().getCurrentIndex());
        // texts ends every text with a newline, so "Playing" must be the row's last line.
        assertTrue(Host.texts(Host.rows(station).get(2)).endsWith("Playing\n"));
        assertFalse(Host.texts(Host.rows(station).get(0)).contains("Playing"));
    }

    @Test
    public void aLongPressOnARemoteFileOffersInfoShareAndItsDownload() {
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        Host.rows(station).get(1).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry shares item id 1, so only the group tells the actions apart; that is why
            // Host.contextAction picks entries by group.
            assertEquals(1, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        // The order is checked too, not just which groups are present.
        assertEquals(List.of(6, 4, 14, 11, 12), groups);
    }

    @Test
    public void anAssetsInfoIsShownAfterARotationThatCameBeforeThePlaylist() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        Host.rows(station).get(2).createContextMenu(menu);
        // Entry 0 of the asset row's menu is the info entry, group 6.
        assertEquals(6, menu.getItem(0).getGroupId());
        station.onContextItemSelected(menu.getItem(0));
        // The screen is recreated before pump, so the selection's work first runs against the new
        // instance.
        station = Host.rotate(station);
        Host.pump();
        // The dialog text is passed as the message so a failure shows what was on screen.
        assertTrue(Host.dialogTexts(), Host.dialogTexts().startsWith("Track Info\n"));
    }
}
