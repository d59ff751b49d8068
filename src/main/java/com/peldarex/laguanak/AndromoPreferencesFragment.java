/*
 * Preference fragment that loads no preferences: onCreatePreferences is empty and final, so
 * subclasses cannot add any there.
 */
package com.peldarex.laguanak;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}
}
