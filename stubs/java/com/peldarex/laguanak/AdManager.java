// Stand-in for the ads SDK's manager; it shows no ad.
package com.peldarex.laguanak;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager
{
	public static void showContentAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void refresh()
	{
	}
}
