/*
 * Reads colours and resource ids from a context's theme. Each read goes through a one-entry
 * TypedArray that is recycled right after its value is taken.
 */
package com.peldarex.laguanak;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

final class ThemeUtils
{
	// The colour a theme attribute resolves to; a colour state list gives its default colour.
	static int getAttrColor(Context context, int attr)
	{
		TypedArray attributes = context.obtainStyledAttributes(new int[] { attr });
		// Returns 0 when the theme does not define the attribute.
		int color = attributes.getColor(0, 0);
		attributes.recycle();
		return color;
	}

	// The resource a theme attribute points at, or 0 when the theme does not set it.
	static int getAttrResourceId(Context context, int attr)
	{
		TypedArray attributes = context.obtainStyledAttributes(new int[] { attr });
		int resId = attributes.getResourceId(0, 0);
		attributes.recycle();
		return resId;
	}

	/**
	 * Icons use the theme's primary text colour.
	 */
	static int getIconColor(Context context)
	{
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	// The context's theme with themeResId applied on top.
	static Context createThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	// activeColor faded by the theme's alpha for disabled content.
	static int getInactiveIconColor(Context context, int activeColor)
	{
		TypedArray attributes = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// Uses 0.5 when the theme does not define disabledAlpha.
		float alpha = attributes.getFloat(0, 0.5f);
		attributes.recycle();
		// Only the alpha channel changes: opaque black with alpha 0.5 gives round(255 * 0.5) =
		// 128, so 0xFF000000 becomes 0x80000000.
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
			Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
