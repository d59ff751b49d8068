/*
 * Passes TrackResolver callbacks to the outer Audio182193, keeping the AudioItem fixed at
 * construction. Status messages only overwrite statusText, so it holds the latest message of an
 * accepted code.
 */
package com.peldarex.laguanak;

final class Audio182193_TrackResolverListener implements TrackResolver.Listener
{
	final Audio182193 outer;
	final AudioItem audioItem;

	Audio182193_TrackResolverListener(Audio182193 audio, AudioItem item)
	{
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack track)
	{
		// Hands the resolved track back to the outer activity together with the item that started
		// the lookup.
		Audio182193.showResolvedTrackInfo(outer, audioItem, track);
	}

	@Override
	public final void onStatusChanged(String status, int code)
	{
		switch (code)
		{
			// Only these two codes update the status message; all other codes are ignored.
			case -3:
			case -1:
			{
				outer.statusText = status;
				break;
			}
		}
	}
}
