/*
 * Listens to the action bar's navigation list. Picking another entry starts that entry's activity
 * and puts the selection back on this screen's own entry.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * Opens the section chosen in the action bar's list; entries follow activity_classes.
 */
final class NavigationCallbacks implements ActionBar.OnNavigationListener {
	private final Context context;
	private final int activityIndex;
	private final ActionBar bar;

	NavigationCallbacks(final Context context, final int activityIndex, final ActionBar bar) {
		this.context = context;
		this.activityIndex = activityIndex;
		this.bar = bar;
	}

	@Override
	public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
		// The spinner also reports this screen's own entry when it is laid out or reselected.
		if ( itemPosition == activityIndex ) return false;
		// itemPosition indexes activity_classes directly, so the list's entries must be in the
		// same order.
		final String[] activityClassNames = context.getResources().getStringArray(R.array.activity_classes);
		final String className = ActivityNavigationHelper.getActivityClassName(context, activityClassNames[itemPosition]);
		final Intent intent = new Intent().setClassName(context, className);
		// With CLEAR_TOP, an instance already in the task is brought forward and those above it
		// are closed, rather than a new one being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		// This screen keeps its own entry selected for when the user comes back.
		bar.setSelectedNavigationItem(activityIndex);
		return true;
	}
}
