/*
 * Connects a metadata fetch back to the owning screen. A successful load hands the captured item
 * and the metadata to presentTrackInfo. A failure may store the last fetched HTML on the owner.
 */
package com.telnevel.shelton.music;

final class StreamInfoLoadCallback
	implements MetadataFetchTask.LoadCallback
{
	final AudioItem item;
	final Audio620632 owner;

	StreamInfoLoadCallback(Audio620632 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String lastInfoHtml, int lastFetchError)
	{
		// The HTML is kept only for error codes -3 and -1; any other code drops it.
		if (lastFetchError == -3 || lastFetchError == -1)
			owner.lastInfoHtml = lastInfoHtml;
	}

	@Override
	public final void onLoaded(StreamMetadata streamMetadata)
	{
		// The item captured at construction is passed along with the metadata.
		owner.presentTrackInfo(item, streamMetadata);
	}
	
}
