/*
 * Shows one item's own title and description in a Radio125519's info dialog, with artist, album,
 * year and shoutcast emptied. The steps match Radio125500ShowTrackInfoRunnable, but the flag here
 * is named trackInfoShowing.
 */
package com.dorvano.the.nature.healing;

final class Radio125519ShowTrackInfoRunnable implements Runnable {
    
    private final Radio125519 radio;
    private final AudioItem item;

    Radio125519ShowTrackInfoRunnable(Radio125519 act, AudioItem argAudioItem) {
        radio = act;
        item = argAudioItem;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);

        Radio125519.clearPendingTrackInfo(radio);

        Radio125519.removeTrackInfoDialog(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio125519.resetTrackInfoScroll(radio);

        radio.trackInfoShowing = true;

        // showDialog(2) comes last, after every field and the flag are set.
        radio.showDialog(2);
    }
}
