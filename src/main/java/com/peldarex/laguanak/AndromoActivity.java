/*
 * Sets up every screen in one fixed order: the subclass's layout first, then the toolbar as the
 * action bar with an optional Up arrow, and, after the subclass's own onCreate, a colour callback.
 * Subclasses steer this through small hooks, which default to no Up arrow, toolbar on, not a
 * detail screen and an empty analytics type. The nested ParentChecker answers whether a screen has
 * an earlier entry in the ordered list of screens.
 */
package com.peldarex.laguanak;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's layout through setContentView() and
 * makes R.id.toolbar the action bar; the options menu gets an About item on top-level screens.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	// The toolbar set as the action bar, or null when there is none.
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this first, findViewById below finds no toolbar and the screen runs with no
		// action bar.
		setContentView();

		Toolbar found = findViewById(R.id.toolbar);
		// A missing toolbar, or isToolbarEnabled() returning false, leaves toolbar null, so there
		// is no action bar, no Up arrow and no swatch callback.
		if (found != null && isToolbarEnabled())
		{
			toolbar = found;
			setSupportActionBar(toolbar);

			if (isParentReachable())
			{
				// getSupportActionBar returns the toolbar that was just set, so it is not null
				// here.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	// Runs after the subclass's onCreate, so the views it built take the toolbar's colours.
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		if (toolbar != null)
		{
			// The title is drawn in the toolbar theme's primary text colour.
			onToolbarSwatchReady(-1, ThemeUtils.getIconColor(toolbar.getContext()));
		}
	}

	// Sets the layout of the screen; called from onCreate before the toolbar is looked up.
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId)
	{
		// Falls back to the activity title when no toolbar became the action bar.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(resId);
		}
		else
		{
			setTitle(resId);
		}
	}

	/**
	 * Adds the base's items after the subclass's own. Detail screens get no About item; it
	 * belongs to the top-level screens.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailActivity)
	{
		if (!detailActivity)
		{
			inflater.inflate(R.menu.about_menu, menu);
		}

		// Passes on AppCompatActivity's result for the filled menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.about:
			{
				startActivity(new Intent(this, AndromoAboutActivity.class));
				return true;
			}

			// Up goes back to the screen this one was opened from.
			case android.R.id.home:
			{
				finish();
				return true;
			}
		}

		// Every item other than about and home gets the default handling.
		return super.onOptionsItemSelected(item);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Class names of the app's screens relative to the package, the launcher screen first.
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// swatch is a background colour for the screen's controls, or -1 for none; textColor is the
	// toolbar's text colour.
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
	}

	public static class ParentChecker
	{
		/**
		 * A screen has a parent to go Up to when an earlier entry of its
		 * getParentClassNamesArray() exists, that is when it is not the first screen of the list.
		 * navigationStyle names the app's navigation style ("material": the screens form one
		 * list); it does not change the answer.
		 */
		public boolean isReachable(Activity activity, String navigationStyle)
		{
			// The activity must be an AndromoActivity, or this cast throws ClassCastException.
			String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
			String name = activity.getClass().getName();
			// The entries are relative, so each one is prefixed with the package name and a dot.
			// For example, with package com.x and entries Main, Player, com.x.Player matches at
			// index 1 and is reachable, while com.x.Main matches at index 0 and is not.
			String prefix = activity.getPackageName() + ".";

			for (int i = 0; i < classNames.length; i++)
			{
				if (name.equals(prefix + classNames[i]))
				{
					return i > 0;
				}
			}

			// A screen that is not in the list has no parent.
			return false;
		}
	}
}
