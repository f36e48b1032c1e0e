/*
 * Runnable that opens Radio125470's track-info dialog for one AudioItem when no lookup result is
 * used. Title and description come from the item, the other four fields become empty strings, and
 * showDialog(2) runs only after showingTrackInfo is set.
 */
package com.dorvano.the.nature.healing;

final class Radio125470ShowTrackInfoRunnable implements Runnable {

final Radio125470 radio;
final AudioItem item;

Radio125470ShowTrackInfoRunnable(Radio125470 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}

@Override
public final void run() {
this.radio.removeDialog(3);
Radio125470.clearPendingTrackInfo(this.radio);
// The old dialog is dropped before the fields are reset, unlike in Radio125470TrackInfoCallback.
Radio125470.removeTrackInfoDialog(this.radio);
this.radio.trackTitle = this.item.title;
this.radio.trackArtist = "";
this.radio.trackAlbum = "";
this.radio.trackYear = "";
this.radio.trackShoutcast = "";
this.radio.trackDescription = this.item.description;
Radio125470.resetTrackInfoScroll(this.radio);
this.radio.showingTrackInfo = true;
this.radio.showDialog(2);
}

}
