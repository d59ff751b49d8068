/*
 * A Runnable that completes a track-info request for audioItem with no metadata. It closes dialog
 * 3, ends the fetch, blanks the title, artist, album and description fields, takes the source and
 * image from the item, sets showingTrackInfo and opens dialog 2.
 */
package com.peldarex.laguanak;

final class Audio182193_EmptyTrackInfo implements Runnable
{
	final Audio182193 outer;
	final AudioItem audioItem;

	Audio182193_EmptyTrackInfo(Audio182193 audio, AudioItem item)
	{
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		// Ends in the same state as a load with null info, but here removeTrackInfoDialog runs
		// before the track fields are set.
		outer.removeDialog(3);
		Audio182193.endTrackInfoFetch(outer);

		Audio182193.removeTrackInfoDialog(outer);

		outer.trackSource = audioItem.source;

		// Initialize track properties to empty.
		outer.trackInfoTitle = "";
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoDescription = "";
		outer.trackImage = audioItem.image;

		Audio182193.clearUnsetTrackInfo(outer);
		// Set only after every track field has been assigned.
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
