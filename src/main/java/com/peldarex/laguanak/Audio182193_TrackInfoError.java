/*
 * A Runnable for a failed track-info lookup; it needs the Audio182193 activity both as the dialog
 * owner and as the toast context.
 */
package com.peldarex.laguanak;

import android.widget.Toast;

final class Audio182193_TrackInfoError implements Runnable
{
	final Audio182193 outer;

	Audio182193_TrackInfoError(Audio182193 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast; no track fields change.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
