/*
 * Completes a track-info load for audioItem on the outer activity. The item supplies the source
 * and image, the loaded info supplies the title, artist and album, and the description is cleared
 * on every load. removeTrackInfoDialog runs here only once showingTrackInfo is already true,
 * unlike the empty path.
 */
package com.peldarex.laguanak;

final class Audio182193_TrackInfoListener implements TrackInfoListener
{
	final Audio182193 outer;
	final AudioItem audioItem;

	Audio182193_TrackInfoListener(Audio182193 audio, AudioItem item)
	{
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info)
	{
		// Dialog 3 is removed first and dialog 2 is shown last.
		outer.removeDialog(3);
		Audio182193.endTrackInfoFetch(outer);

		outer.trackSource = audioItem.source;

		// A null info still completes the load, just with empty metadata.
		if (info != null)
		{
			// Store the track metadata.
			outer.trackInfoTitle = info.title;
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
		}
		else
		{
			// Initialize track properties to empty.
			outer.trackInfoTitle = "";
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}

		// The description comes from neither the info nor the item, so it is always empty after a
		// load.
		outer.trackInfoDescription = "";
		outer.trackImage = audioItem.image;

		Audio182193.clearUnsetTrackInfo(outer);
		// Set after clearUnsetTrackInfo, and before removeTrackInfoDialog runs and dialog 2
		// opens.
		outer.showingTrackInfo = true;
		Audio182193.removeTrackInfoDialog(outer);

		outer.showDialog(2);
	}
}
