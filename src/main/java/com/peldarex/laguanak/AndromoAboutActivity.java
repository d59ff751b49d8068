package com.peldarex.laguanak;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

		toolbar = findViewById(R.id.toolbar);
		// The toolbar is installed only when the layout has one; otherwise getSupportActionBar may
		// return null, which the next check handles.
		if (toolbar != null) setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			// about_dialog_title is a format string that takes the app name as its argument.
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		TextView versionText = findViewById(R.id.app_version);
		if (versionText != null)
		{
			// Html.fromHtml lets markup in the format string render as styled text, for example
			// the bold tags around the developer name below.
			versionText.setText(Html.fromHtml(getString(
				R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
		}

		TextView developerText = findViewById(R.id.app_developer);
		if (developerText != null)
		{
			developerText.setText(Html.fromHtml(getString(
				R.string.about_dialog_developed_by,"<b>Sample Developer</b>")));

			developerText.setVisibility(View.VISIBLE);
		}

		TextView buildText = findViewById(R.id.build_version);
		if (buildText != null)
		{
			buildText.setText(getString(R.string.about_dialog_build_version, "5.0.7/419"));
		}

		TextView copyrightText = findViewById(R.id.copyright);
		if (copyrightText != null)
		{
			copyrightText.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		// The remaining views are only shown or hidden, not filled, and each is skipped if the
		// layout does not contain it.
		View analyticsNoticeView = findViewById(R.id.analytics_notice);
		if (analyticsNoticeView != null)
		{
			analyticsNoticeView.setVisibility(View.GONE);
		}

		View aboutSeparatorView = findViewById(R.id.about_separator);
		if (aboutSeparatorView != null)
		{
			aboutSeparatorView.setVisibility(View.VISIBLE);
		}
		
		View andromoView = findViewById(R.id.about_andromo);
		if (andromoView != null)
		{
			andromoView.setVisibility(View.GONE);
		}
		
		View logoView = findViewById(R.id.andromo_logo);
		if (logoView != null)
		{
			logoView.setVisibility(View.GONE);
		}
		
		View bannerView = findViewById(R.id.andromo_banner);
		if (bannerView != null)
		{
			bannerView.setVisibility(View.GONE);
		}

		TextView customTextView = findViewById(R.id.custom_text);
		if (customTextView != null)
		{
			customTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// Up finishes the activity, but the item is still passed on to super, and super's
				// result is what gets returned.
				finish();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
