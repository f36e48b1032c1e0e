package com.dorvano.the.nature.healing;

/**
 * Shows the track info dialog once lookup finishes, filling artist, album and year from the
 * result.
 */
final class Radio125500TrackInfoCallback implements   TrackInfoCallback {
    final  AudioItem currentSong;
    final  Radio125500 this$0;
    Radio125500TrackInfoCallback(Radio125500 this$0, AudioItem currentSong) {
        this.this$0 = this$0;
        this.currentSong = currentSong;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this$0.removeDialog(3);
        Radio125500.clearPendingTrackInfo(this$0);
        this$0.trackInfoTitle = currentSong.title;
        // A null result still opens the dialog, with empty artist, album and year and the song's
        // own title and description.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = currentSong.description;
        Radio125500.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        Radio125500.removeTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
