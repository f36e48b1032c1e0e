package com.dorvano.the.nature.healing;

/**
 * Shows the track-info dialog for the captured item with only its title and description, leaving
 * every other field empty.
 */
final class Radio124989ShowTrackInfoRunnable implements Runnable
{
    
    final Radio124989 this$0;
    final AudioItem val$item;
    
    Radio124989ShowTrackInfoRunnable(final Radio124989 paramRadio124989, AudioItem val$item)
    {
        this$0 = paramRadio124989;
        this.val$item = val$item;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // State and layout are reset before fields are set so nothing from an earlier track is
        // left showing.
        Radio124989.clearPendingTrackInfo(this$0);
        Radio124989.removeTrackInfoDialog(this$0);
        this$0.infoTitle = this.val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = this.val$item.description;
        Radio124989.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
