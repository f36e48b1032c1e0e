package com.dorvano.the.nature.healing;

final class Radio125470TrackInfoCallback implements TrackInfoCallback {

final Radio125470 this$0;
final AudioItem val$item;

Radio125470TrackInfoCallback(Radio125470 radio, AudioItem item) {
this.this$0 = radio;
this.val$item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
// Closes dialog 3 and clears the lookup state before dialog 2 opens with the new fields.
this.this$0.removeDialog(3);
Radio125470.clearPendingTrackInfo(this.this$0);
this.this$0.trackTitle = this.val$item.title;
if(trackInfo != null) {
this.this$0.trackArtist = trackInfo.artist;
this.this$0.trackAlbum = trackInfo.album;
this.this$0.trackYear = trackInfo.year;
}
else {
this.this$0.trackArtist = "";
this.this$0.trackAlbum = "";
this.this$0.trackYear = "";
}

this.this$0.trackShoutcast = "";
this.this$0.trackDescription = this.val$item.description;
Radio125470.resetTrackInfoScroll(this.this$0);
this.this$0.showingTrackInfo = true;
Radio125470.removeTrackInfoDialog(this.this$0);
this.this$0.showDialog(2);
}

}
