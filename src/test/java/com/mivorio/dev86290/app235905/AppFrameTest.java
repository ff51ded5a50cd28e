/*
 * Robolectric tests of the two section screens, Podcast3564 and Flickr3014, and of the helpers
 * around them. The first test walks the screens in order. Each screen's list-navigation spinner
 * starts the other screen while keeping its own index. Home from the feed starts Podcast3564 with
 * FLAG_ACTIVITY_CLEAR_TOP, and the About dialog's analytics notice follows Analytics.setEnabled.
 * The second test checks ActivityNavigationHelper's lookups on out-of-range input, and
 * LeadBoltAdapter's banner placement, which depends on its visible flag and on whether the
 * activity is finishing.
 */
package com.mivorio.dev86290.app235905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import stubserver.ContentServer;

/** The app frame: section navigation, Home, preferences, About, and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {

    /**
     * Depth-first search of a view tree for the first Spinner, which here is the action bar's list
     * navigation; it returns null when the tree holds none. The loop condition re-checks
     * instanceof on every round, so a plain View ends the loop at once.
     */
    private static Spinner navigationSpinner(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = navigationSpinner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Class name of the next activity the shadow recorded as started, or null when there is none.
     * Each call takes that intent off the recorded list, so a second call sees the start after it.
     */
    private static String opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Opens About through the options menu; the assertTrue fails the test when the menu does not
     * handle R.id.about. The host runs between the click and the lookup, so the dialog that
     * getLatestDialog returns is the one this click produced.
     */
    private static Dialog about(Activity activity, Host host) throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void navigationHomePreferencesAndAboutThroughTheScreens() throws Exception {
        // the photo feed's server answers nothing, so the feed only says it could not load
        ContentServer server = ContentServer.start(Files.createTempDirectory("empty").toFile()).useAsProxy();
        // The finally block stops the server even when an assertion fails.
        try {
            Host host = new Host();
            ActivityController<Podcast3564> podcastScreen = Robolectric.buildActivity(Podcast3564.class).setup().visible();
            Podcast3564 podcast = podcastScreen.get();
            host.run();
            ActionBar bar = podcast.getSupportActionBar();
            // Podcast3564 is section 0 of the list navigation.
            assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
            assertEquals(0, bar.getSelectedNavigationIndex());
            // Choosing section 1 starts Flickr3014, yet this screen's bar stays at index 0, as the
            // assertion after the start checks.
            navigationSpinner(podcast.getWindow().getDecorView()).setSelection(1);
            host.run();
            assertEquals(Flickr3014.class.getName(), opened(podcast));
            assertEquals(0, bar.getSelectedNavigationIndex());
            // the launcher itself has nowhere to go Home to
            assertFalse(shadowOf(podcast).clickMenuItem(android.R.id.home));
            assertNull(opened(podcast));

            Dialog dialog = about(podcast, host);
            assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
            TextView developer = (TextView) dialog.findViewById(R.id.app_developer);
            assertEquals("Developed by Mivorio", developer.getText().toString());
            // Only the first link span is checked; if the developer text carried no span, the
            // index would throw ArrayIndexOutOfBoundsException.
            URLSpan[] links = ((Spanned) developer.getText()).getSpans(0, developer.length(), URLSpan.class);
            assertEquals("http://www.example.com/", links[0].getURL());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.analytics_notice).getVisibility());
            assertEquals("About Podcast", shadowOf(dialog).getTitle().toString());

            // Turned off before the feed opens, so the About dialog shown at the end hides the
            // analytics notice.
            Analytics.setEnabled(podcast, false);
            // The ContentServer answers from an empty folder, so the feed's fetch fails and the
            // wait below ends on its error toast.
            ActivityController<Flickr3014> feedScreen = Robolectric.buildActivity(Flickr3014.class).setup().visible();
            Flickr3014 feed = feedScreen.get();
            host.runUntil(() -> ShadowToast.showedToast("Unable to load the feed."));
            assertEquals(ActionBar.NAVIGATION_MODE_LIST, feed.getSupportActionBar().getNavigationMode());
            // Flickr3014 is section 1.
            assertEquals(1, feed.getSupportActionBar().getSelectedNavigationIndex());
            // Opening the feed by itself started no further activity.
            assertNull(opened(feed));
            navigationSpinner(feed.getWindow().getDecorView()).setSelection(0);
            host.run();
            assertEquals(Podcast3564.class.getName(), opened(feed));
            assertEquals(1, feed.getSupportActionBar().getSelectedNavigationIndex());

            // Unlike on the launcher screen, Home is handled here and returns true.
            assertTrue(shadowOf(feed).clickMenuItem(android.R.id.home));
            Intent home = shadowOf(feed).getNextStartedActivity();
            assertEquals(Podcast3564.class.getName(), home.getComponent().getClassName());
            // CLEAR_TOP is tested as a single bit, so other flags on the intent do not matter.
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(shadowOf(feed).clickMenuItem(R.id.preferences));
            assertEquals(MivorioPreferencesActivity.class.getName(), opened(feed));

            // tracking is off now: no analytics notice
            assertEquals(View.GONE, about(feed, host).findViewById(R.id.analytics_notice).getVisibility());

            // Both screens are torn down before the server stops in the finally block.
            feedScreen.pause().stop().destroy();
            podcastScreen.pause().stop().destroy();
            host.run();
        } finally {
            server.stop();
        }
    }

    @Test
    public void sectionLookupAndBanner() {
        // A plain Activity is neither section, so getActivityIndex gives -1.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(-1, ActivityNavigationHelper.getActivityIndex(activity));
        assertEquals("Podcast", ActivityNavigationHelper.getActivityTitle(activity, 0));
        assertEquals("Photo feed", ActivityNavigationHelper.getActivityTitle(activity, 1));
        // Indexes past the two sections, and negative ones, give an empty title rather than an
        // exception.
        assertEquals("", ActivityNavigationHelper.getActivityTitle(activity, 2));
        assertEquals("", ActivityNavigationHelper.getActivityTitle(activity, -1));
        // The class is found from a lower-case key; an unknown key gives an empty string.
        assertEquals(Flickr3014.class.getName(), ActivityNavigationHelper.getActivityClassName(activity, "flickr3014"));
        assertEquals("", ActivityNavigationHelper.getActivityClassName(activity, "Missing"));

        FrameLayout root = new FrameLayout(activity);
        ViewStub stub = new ViewStub(activity);
        // The stub carries R.id.leadbolt_banner_stub for showInStub to find.
        stub.setId(R.id.leadbolt_banner_stub);
        root.addView(stub);
        activity.setContentView(root);
        LeadBoltAdapter banner = new LeadBoltAdapter();
        assertFalse(banner.showInStub(activity));   // not chosen by AdManager: the stub stays
        // assertSame shows that the stub itself still sits at index 0, so nothing was inflated.
        assertSame(stub, root.getChildAt(0));
        banner.visible = true;
        assertTrue(banner.showInStub(activity));
        // Once visible is true, the inflated banner takes the stub's place at index 0.
        View shown = root.getChildAt(0);
        assertNotSame(stub, shown);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // Minimum height is 50 dp rounded to pixels. At density 1.0 that is (int)(50 + 0.5) = 50
        // px; at 1.5 it is (int)75.5 = 75 px.
        assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density + 0.5f), shown.getMinimumHeight());

        LinearLayout parent = new LinearLayout(activity);
        // showAnimated adds one child to the parent. After visible is set to false, it returns
        // false and adds nothing, so the count stays at 1.
        assertTrue(banner.showAnimated(activity, parent, SlideDirection.DOWN));
        assertEquals(1, parent.getChildCount());
        banner.visible = false;
        assertFalse(banner.showAnimated(activity, parent, SlideDirection.UP));
        assertEquals(1, parent.getChildCount());

        // declined on a screen that is finishing: the stub is hidden
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout other = new FrameLayout(finishing);
        ViewStub otherStub = new ViewStub(finishing);
        otherStub.setId(R.id.leadbolt_banner_stub);
        other.addView(otherStub);
        finishing.setContentView(other);
        // finish() marks the activity as finishing before showInStub runs. The call then returns
        // false even with visible true, and sets the stub to GONE.
        finishing.finish();
        banner.visible = true;
        assertFalse(banner.showInStub(finishing));
        assertEquals(View.GONE, otherStub.getVisibility());
    }
}
