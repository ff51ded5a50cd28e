/*
 * Maps the current activity to a position in two parallel string-array resources: class names
 * relative to the package, and their titles. It also wires an ActionBarSherlock action bar to
 * them, covering the list-navigation spinner, title, options menus and the home, preferences and
 * about items. The index from getActivityIndex feeds getActivityTitle and setupNavigationSpinner,
 * so both arrays must keep the same order. Home navigation targets a launcher activity whose class
 * name comes from a string resource.
 */
package com.mivorio.dev86290.app235905;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import junit.framework.Assert;

final class ActivityNavigationHelper {
	static int getActivityIndex(final Context context) {
		// -1 means the context's class is not listed; callers must check before calling
		// setupNavigationSpinner, which asserts a non-negative index.
		int activityIndex = -1;
		final String[] activityClassNames = context.getResources().getStringArray(R.array.activity_classes);
		final String currentClassName = context.getClass().getName();
		final String classNamePrefix = context.getPackageName() + ".";
		for ( int i = 0, endCount = activityClassNames.length; i < endCount; ++i ) {
			// The comparison is exact and case-sensitive against package plus entry: for package
			// "a.b", the entry "MainActivity" matches the class "a.b.MainActivity". An activity in
			// a subpackage needs the subpackage in its entry.
			if ( currentClassName.equals(classNamePrefix + activityClassNames[i]) ) {
				activityIndex = i;
				break;
			}
		}
		return activityIndex;
	}

	static String getActivityTitle(final Context context, final int activityIndex) {
		String activityTitle = "";
		final String[] activityTitles = context.getResources().getStringArray(R.array.activity_titles);
		// An index out of range, including -1 from getActivityIndex, yields an empty title.
		if ( activityTitles != null && activityIndex >= 0 && activityIndex < activityTitles.length ) {
			activityTitle = activityTitles[activityIndex];
		}
		return activityTitle;
	}

	static String getActivityClassName(final Context context, final String activityName) {
		final String[] activityClassNames = context.getResources().getStringArray(R.array.activity_classes);
		final String classNamePrefix = context.getPackageName() + ".";
		String activityClassName = "";
		for ( int i = 0, count = activityClassNames.length; i < count; ++i ) {
			// The match ignores case and the loop does not break, so the last matching entry wins;
			// the result uses the array's spelling, and it is "" when nothing matches.
			if ( activityName.equalsIgnoreCase(activityClassNames[i]) ) {
				activityClassName = classNamePrefix + activityClassNames[i];
			}
		}
		return activityClassName;
	}

	static void setSelectedTab(final ActionBar bar, final int tabIndex) {
		if ( bar != null ) {
			bar.setSelectedNavigationItem(tabIndex);
		}
	}

	static void setActionBarTitle(final ActionBar bar, final String title) {
		if ( bar != null ) {
			bar.setTitle(title);
		}
	}

	static void configureActionBar(final ActionBar bar, final boolean useTitleBar) {
		if ( bar != null ) {
			bar.setDisplayShowHomeEnabled(true);
			bar.setHomeButtonEnabled(true);
			bar.setDisplayShowCustomEnabled(false); 
			// The up indicator is enabled and then disabled at once, so no up affordance shows,
			// while setHomeButtonEnabled keeps the home icon clickable.
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayShowTitleEnabled(useTitleBar);
		}
	}

	static void inflateMenus(final MenuInflater inflater, final Menu menu) {
		// Items are added in inflation order, so the preferences menu's items come before the
		// default ones.
		inflater.inflate(R.menu.mivorio_preferences_options_menu, menu);
		inflater.inflate(R.menu.default_options_menu, menu);
	}

	static boolean handleOptionsItem(final Activity activity, final MenuItem item) {
		// The caller learns whether the item was consumed; false lets the default handling run.
		boolean didSomething = true;
		switch (item.getItemId()) {
		case android.R.id.home: {
			final Intent intent = buildLauncherIntent(activity);
			// Null when no launcher is configured, when the class is missing or not an Activity,
			// or when this activity is the launcher; the tap is then reported as not handled.
			if ( intent != null ) {
				activity.startActivity(intent);
				break;
			}
			didSomething = false;
			break;
		}
		case R.id.preferences: {
			Intent intent = new Intent(activity, MivorioPreferencesActivity.class);
			// CLEAR_TOP brings back an existing preferences activity in the task and finishes
			// those above it, instead of stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity( intent );
			break;
		}
		case R.id.about: {
			// Dialog id 0 goes to the activity's onCreateDialog, which must build the About dialog
			// for that id.
			activity.showDialog(0); 
			break;
		}
		default: didSomething = false; break;
		}
		return didSomething;
	}

	private static Intent buildLauncherIntent(final Context context) {
		Intent intent = null;
		final String packageName = context.getPackageName();
		final String className = context.getClass().getName();
		final Resources resources = context.getResources();
		final String launcherClassNameSuffix = resources.getString(R.string.activity_launcher_name);

		// An empty launcher name turns home navigation off.
		if ( !launcherClassNameSuffix.equals("") ) {
			final String launcherClassName = packageName + "." + launcherClassNameSuffix;
			try {
				Class<?> activityClass = Class.forName(launcherClassName);
				// A class that exists but is not an Activity is skipped, so no intent is built for
				// it.
				if ( Activity.class.isAssignableFrom(activityClass) ) {
					if ( !className.equals(activityClass.getName()) ) {
						intent = new Intent(context, activityClass);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return intent;
	}

	static void setupNavigationSpinner(final ActionBar bar, final int activityIndex) {
		// A negative index, such as -1 for an unlisted activity, throws AssertionFailedError here.
		Assert.assertTrue(activityIndex >= 0);
		if ( bar != null ) {
			final Context actionBarContext = bar.getThemedContext();
			final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(actionBarContext, R.array.activity_titles, R.layout.sherlock_spinner_dropdown_item);
			adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			// The spinner rows come from the titles array, so row positions line up with the
			// indexes from getActivityIndex.
			bar.setListNavigationCallbacks(adapter, new NavigationCallbacks(actionBarContext, activityIndex, bar));
		}
	}
}
