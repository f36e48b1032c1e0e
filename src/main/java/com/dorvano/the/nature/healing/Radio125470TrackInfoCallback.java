/*
 * Callback that applies a finished track-info lookup for one AudioItem to Radio125470: title and
 * description come from the item, artist, album and year from the TrackInfo, and shoutcast is
 * always empty.
 */
package com.dorvano.the.nature.healing;

final class Radio125470TrackInfoCallback implements TrackInfoCallback {

final Radio125470 radio;
final AudioItem item;

Radio125470TrackInfoCallback(Radio125470 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
// Closes dialog 3 and clears the lookup state before dialog 2 opens with the new fields.
this.radio.removeDialog(3);
Radio125470.clearPendingTrackInfo(this.radio);
this.radio.trackTitle = this.item.title;
// With a null TrackInfo, the three fields become empty strings, so none of them keeps an earlier
// track's value.
if(trackInfo != null) {
this.radio.trackArtist = trackInfo.artist;
this.radio.trackAlbum = trackInfo.album;
this.radio.trackYear = trackInfo.year;
}
else {
this.radio.trackArtist = "";
this.radio.trackAlbum = "";
this.radio.trackYear = "";
}

this.radio.trackShoutcast = "";
this.radio.trackDescription = this.item.description;
Radio125470.resetTrackInfoScroll(this.radio);
this.radio.showingTrackInfo = true;
Radio125470.removeTrackInfoDialog(this.radio);
this.radio.showDialog(2);
}

}
