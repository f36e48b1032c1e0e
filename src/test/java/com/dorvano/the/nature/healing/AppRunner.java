/*
 * Prints the app's screens step by step, driven by system properties. It starts Host, builds
 * HomeActivity and, when a screen is named, opens that station and runs each action in turn. After
 * each step, show prints the title and texts, then closes any dialog and clears any toast. It also
 * consumes the next started activity, so each step reports only what happened during it.
 */
package com.dorvano.the.nature.healing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The app's start on Robolectric (see the README): launches the home screen and prints what it
 * shows; with -Dscreen=Radio<N> it opens that station from the home screen and, for each action of
 * -Dactions (comma-separated), performs it and prints what the screen shows. Actions: play, pause,
 * stop, row:N (tap row N), info:N (track info of row N), download:N, share, refresh,
 * repeat:off|one|all, shuffle:on|off, up, wait:S (let S seconds pass). A dialog is printed, then closed
 * with its first button.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        Host.start();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        show("home screen", home);
        String screen = System.getProperty("screen");
        // Without -Dscreen only the home screen is printed.
        if (screen == null || screen.isEmpty()) {
            return;
        }
        Activity station = Host.openStation(home, screen);
        show("opened " + screen, station);
        String actions = System.getProperty("actions", "");
        // The empty case is needed: "".split(",") gives one empty action, which would be printed
        // as unknown.
        for (String action : actions.isEmpty() ? new String[0] : actions.split(",")) {
            // Only the part after the first colon is used as the argument; "row:2:x" gives "2".
            String[] words = action.trim().split(":");
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "play": Host.click(station, R.id.play); break;
                case "pause": Host.click(station, R.id.pause); break;
                case "stop": Host.click(station, R.id.stop); break;
                case "row": Host.rows(station).get(Integer.parseInt(arg)).performClick(); Host.pump(); break;
                // Integer.parseInt throws on a missing or non-numeric row, which ends the whole
                // run.
                case "info": Host.contextAction(station, Integer.parseInt(arg), 6); break;
                case "download": Host.contextAction(station, Integer.parseInt(arg), 12); break;
                case "share": Host.menu(station, R.id.share); break;
                case "refresh": Host.menu(station, R.id.refresh); break;
                // Any argument other than off or one means repeat all; likewise shuffle is turned
                // off unless the argument is on.
                case "repeat": Host.menu(station, arg.equals("off") ? R.id.repeat_mode_off
                        : arg.equals("one") ? R.id.repeat_mode_single : R.id.repeat_mode_all); break;
                case "shuffle": Host.menu(station, arg.equals("on") ? R.id.shuffle_mode_on : R.id.shuffle_mode_off); break;
                case "up": Host.menu(station, android.R.id.home); break;
                // Advances the main looper's clock by S seconds and runs the tasks due in that
                // time, then pumps Host.
                case "wait": ShadowLooper.idleMainLooper(Integer.parseInt(arg), TimeUnit.SECONDS); Host.pump(); break;
                // continue skips show, so an unknown action prints no screen.
                default: System.out.println("unknown action: " + action); continue;
            }
            show(action, station);
        }
    }

    private static void show(String step, Activity activity) {
        System.out.println("=== " + step + ": " + activity.getTitle());
        System.out.print(Host.texts(activity.getWindow().getDecorView()));
        String dialog = Host.dialogTexts();
        if (!dialog.isEmpty()) {
            System.out.print("--- dialog:\n" + dialog);
            // The latest dialog is closed, an AlertDialog with its positive button and any other
            // dialog by dismiss, so the next step starts without it.
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown instanceof AlertDialog) {
                ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                shown.dismiss();
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so the next step prints only a toast of its own.
            ShadowToast.reset();
        }
        // getNextStartedActivity consumes the intent, so each started activity is printed once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("--- started: " + started.getAction() + " " + started.getComponent()
                    + (started.hasExtra(Intent.EXTRA_TEXT) ? " text=" + started.getStringExtra(Intent.EXTRA_TEXT) : ""));
        }
    }
}
