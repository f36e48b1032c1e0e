package com.dorvano.the.nature.healing;

/**
 * Callback that fills the track-info fields for the captured item and opens dialog 2 in place of
 * dialog 3.
 */
final class Radio124989TrackInfoCallback implements com.dorvano.the.nature.healing.TrackInfoCallback
{
    
    final Radio124989 this$0;
    final AudioItem val$item;
    
    Radio124989TrackInfoCallback(final Radio124989 paramRadio124989, AudioItem val$item)
    {
        this$0 = paramRadio124989;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Radio124989.clearPendingTrackInfo(this$0);
        this$0.infoTitle = this.val$item.title;
        // A null result still opens the dialog, with empty artist, album and year, so the user
        // always sees the title and description.
        if (trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        }
        else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = this.val$item.description;
        Radio124989.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        Radio124989.removeTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
