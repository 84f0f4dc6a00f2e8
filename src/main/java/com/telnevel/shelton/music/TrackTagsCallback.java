/*
 * Receives tag-reading results for one captured item. It copies them, together with the item's own
 * title and description, into the owner's track-info fields before showing the info dialog.
 */
package com.telnevel.shelton.music;

/**
 * Fills the owner's track-info fields from the result, then replaces dialog 3 with dialog 2.
 */
final class TrackTagsCallback
	implements ResultCallback
{

	final AudioItem item;
	final Audio620632 owner;

	TrackTagsCallback(Audio620632 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		// Earlier values are cleared first, so nothing from a previous track survives.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This field is always blank on this path.
		owner.trackInfoShoutcast = "";
		// The description comes from the item, not from the tags.
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		// All fields are set before applyTrackInfo, and the flag is set before the view refresh
		// and the dialog.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}

}
