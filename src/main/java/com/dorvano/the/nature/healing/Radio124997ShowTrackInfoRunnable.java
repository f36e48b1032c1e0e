/*
 * Shows dialog 2 for one item without a lookup result: the item's title and description, with
 * artist, album, year and Shoutcast text emptied.
 */
package com.dorvano.the.nature.healing;

final class Radio124997ShowTrackInfoRunnable implements Runnable
{
  final Radio124997 radio;
  final AudioItem item;

  Radio124997ShowTrackInfoRunnable(Radio124997 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
	radio.removeDialog(3);
    Radio124997.clearPendingTrackInfo(this.radio);
    // The old dialog is dropped before the fields are set here, unlike in Radio124997TrackInfoCallback.
    Radio124997.removeTrackInfoDialog(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio124997.resetTrackInfoScroll(this.radio);
    // The flag and every field are set before showDialog(2), the last step, so anything that reads
    // them while the dialog is shown sees the new values.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
