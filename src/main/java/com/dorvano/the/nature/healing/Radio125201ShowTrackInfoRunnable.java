package com.dorvano.the.nature.healing;

/**
 * Shows dialog 2 with only the item's title and description, all other track fields blank.
 */
final class Radio125201ShowTrackInfoRunnable implements Runnable {

	final Radio125201 owner;
	final AudioItem item;

	Radio125201ShowTrackInfoRunnable(final Radio125201 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio125201.clearPendingTrackInfo(owner);
		// Here the old dialog is dropped before the fields are filled, unlike the callback, which
		// drops it after refreshing views.
		Radio125201.removeTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio125201.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
