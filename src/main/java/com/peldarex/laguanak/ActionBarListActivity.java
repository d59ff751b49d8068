/*
 * Abstract base for AndromoActivity screens; subclasses must implement onItemClick to handle list
 * item taps.
 */
package com.peldarex.laguanak;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
		implements AdapterView.OnItemClickListener
{
}
