/*
 * Looks up a screen's title by its position in a string resource array; any index outside the
 * array gives an empty string.
 */
package com.peldarex.laguanak;

import android.content.Context;

final class ActivityTitles
{
	// Title of entry index of activity_000_classes, or "" when there is no such entry (index -1).
	static String getTitle(Context context, int index)
	{
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		return (index >= 0 && index < titles.length) ? titles[index] : "";
	}
}
