package com.peldarex.laguanak;

/**
 * Base of the dashboard-style screens.
 */
public abstract class DashboardActivity extends AndromoActivity
{
}
