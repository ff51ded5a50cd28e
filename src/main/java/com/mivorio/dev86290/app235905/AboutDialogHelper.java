/*
 * Builds the app's About dialog from an inflated layout. It fills in the version and developer
 * text, hides three branded views and shows an analytics notice only while tracking is enabled.
 * Every view lookup is null-checked, so the layout may omit any of them. create records a shown
 * event and returns a dialog that is created but not yet displayed. updateAnalyticsNotice
 * re-applies the notice's visibility on a dialog that already exists.
 */
package com.mivorio.dev86290.app235905;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogHelper {
	static AlertDialog create(final Context context) {
		final String title = String.format("About %s", context.getString(R.string.app_name));
		// The builder and the inflated layout both use this wrapper, so the AboutDialog style
		// applies to the frame and the content alike.
		final ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
		final View controls = View.inflate(wrapper, R.layout.about_dialog, null);

		final TextView versionText = (TextView)controls.findViewById(R.id.app_version);
		// The version resource is parsed as HTML with the version name as its format argument; if
		// the package lookup fails, an empty string is substituted.
		if ( versionText != null ) versionText.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getVersionName(context))));

		final TextView developerText = (TextView)controls.findViewById(R.id.app_developer);
		if ( developerText != null ) {
			// Without LinkMovementMethod, anchors in the HTML text render but do not respond to
			// taps.
			developerText.setMovementMethod(LinkMovementMethod.getInstance());
			developerText.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by_as_link)));
			developerText.setVisibility(View.VISIBLE);
		}

		final View separator = controls.findViewById(R.id.about_separator);
		if ( separator != null ) separator.setVisibility(View.VISIBLE);

		final View mivorio = controls.findViewById(R.id.about_mivorio);
		if ( mivorio != null ) mivorio.setVisibility(View.GONE);

		final View mivorioLogo = controls.findViewById(R.id.mivorio_logo);
		if ( mivorioLogo != null ) mivorioLogo.setVisibility(View.GONE);

		final View mivorioBanner = controls.findViewById(R.id.mivorio_banner);
		if ( mivorioBanner != null ) mivorioBanner.setVisibility(View.GONE);
		
        final View analyticsNotice = controls.findViewById(R.id.analytics_notice);
        if ( analyticsNotice != null ) {
            analyticsNotice.setVisibility(Analytics.isTrackingEnabled(context) ? View.VISIBLE : View.GONE);
        }

		// The event is recorded on every create call, not when the dialog actually appears.
		Analytics.trackEvent("About Dialog", "Shown", null);

		return new AlertDialog.Builder(wrapper).setTitle(title).setView(controls).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
	}

	/**
	 * Reads versionName from this app's own package and falls back to an empty string when the
	 * package is not found.
	 */
	private static String getVersionName(final Context context) {
		String versionName = "";
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		}
		catch (final PackageManager.NameNotFoundException ignored) {}
		return versionName;
	}
	
    static void updateAnalyticsNotice(final Dialog dialog) {
        // Nothing changes until Analytics is initialized, so the tracking check runs only after
        // setup.
        if (!Analytics.isInitialized()) {
            return;
        }

        // Null when the dialog's view hierarchy has no notice view, and in that case visibility is
        // left as it is.
        final View analyticsNotice = dialog.findViewById(R.id.analytics_notice);
        if ( analyticsNotice != null ) {
            analyticsNotice.setVisibility(Analytics.isTrackingEnabled(dialog.getContext()) ? View.VISIBLE : View.GONE);
        }
    }
}
