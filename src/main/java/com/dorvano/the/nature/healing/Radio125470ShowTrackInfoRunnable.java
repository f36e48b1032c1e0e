package com.dorvano.the.nature.healing;

/**
 * Used when no track info is available: dialog 2 opens with only the item's title and description.
 */
final class Radio125470ShowTrackInfoRunnable implements Runnable {

final Radio125470 this$0;
final AudioItem val$item;

Radio125470ShowTrackInfoRunnable(Radio125470 radio, AudioItem item) {
this.this$0 = radio;
this.val$item = item;
}

@Override
public final void run() {
this.this$0.removeDialog(3);
Radio125470.clearPendingTrackInfo(this.this$0);
// The old dialog is dropped before the fields are reset, unlike in Radio125470TrackInfoCallback.
Radio125470.removeTrackInfoDialog(this.this$0);
this.this$0.trackTitle = this.val$item.title;
this.this$0.trackArtist = "";
this.this$0.trackAlbum = "";
this.this$0.trackYear = "";
this.this$0.trackShoutcast = "";
this.this$0.trackDescription = this.val$item.description;
Radio125470.resetTrackInfoScroll(this.this$0);
this.this$0.showingTrackInfo = true;
this.this$0.showDialog(2);
}

}
