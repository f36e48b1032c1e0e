/*
 * Fills the owner's track-info fields when a track-info lookup returns, then closes dialog 3 and
 * shows dialog 2. A non-null result supplies the artist, album and year, while a null result
 * leaves them as empty strings. The title and description come from the item either way.
 */
package com.dorvano.the.nature.healing;

final class Radio125201TrackInfoCallback implements TrackInfoCallback {


	final Radio125201 owner;
	final AudioItem item;

	Radio125201TrackInfoCallback(final Radio125201 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		if(trackInfo != null) {
            owner.removeDialog(3);
            Radio125201.clearPendingTrackInfo(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
            // The stream field is blanked in both branches, so stream info from an earlier item is
            // never shown for this one.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            Radio125201.resetTrackInfoScroll(owner);
            owner.showingTrackInfo = true;
            Radio125201.removeTrackInfoDialog(owner);
            owner.showDialog(2);
        }
		else {
            owner.removeDialog(3);
            Radio125201.clearPendingTrackInfo(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            Radio125201.resetTrackInfoScroll(owner);
            owner.showingTrackInfo = true;
            Radio125201.removeTrackInfoDialog(owner);
            owner.showDialog(2);
		}
	}
}
