package com.dorvano.the.nature.healing;

/**
 * Shows the track info dialog with only the song's title and description, no lookup data.
 */
final class Radio125500ShowTrackInfoRunnable implements  Runnable {
    final  AudioItem currentSong;

    final  Radio125500 this$0;

    Radio125500ShowTrackInfoRunnable(Radio125500 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        currentSong = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio125500.clearPendingTrackInfo(this$0);
        // The old dialog is dropped before the fields are set here; resetTrackInfoScroll below resets its
        // scroll offset, and showDialog builds it afresh with the new values.
        Radio125500.removeTrackInfoDialog(this$0);
        this$0.trackInfoTitle = currentSong.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = currentSong.description;
        Radio125500.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
