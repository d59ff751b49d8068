/*
 * Abstract DashboardActivity base; subclasses must implement onItemClick to handle list item taps.
 */
package com.peldarex.laguanak;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
		implements AdapterView.OnItemClickListener
{
}
