/*
 * A Runnable that clears the owner's track info and fills it from the item's title and description
 * alone, leaving the other fields blank. It applies the info, sets showingTrackInfo and shows
 * dialog 2 after removing dialog 3.
 */
package com.telnevel.shelton.music;

/**
 * Opens the track-info dialog with only the item's title and description.
 */
final class ShowBasicTrackInfo
	implements Runnable
{

	final AudioItem item;
	final Audio620632 owner;

	ShowBasicTrackInfo(Audio620632 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// The view is refreshed right after the reset, before the fields are filled. The other
		// callback refreshes after filling them.
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		// Blank strings rather than nulls, so nothing from an earlier track stays in these fields.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
