/*
 * Checks which store page Market109582.runIntent opens for different device manufacturers and
 * store links. openedUri takes the next activity that the app started and checks that it is a view
 * intent with the new-task flag. The tests change the manufacturer through ShadowBuild, the
 * resources through context wrappers, and whether activities must resolve through the shadow
 * package manager.
 */
package com.calmera.mp3.alquran.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market109582Test {

    private final Application app = RuntimeEnvironment.getApplication();

    private String openedUri() {
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The new-task flag is checked because the activity is started from an application context
        // rather than an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.getDataString();
    }

    @Test
    public void playDeviceOpensMarketLinkElseWebPage() {
        new Market109582().runIntent(app);
        // With the default build values, the market scheme link is expected.
        assertEquals("market://details?id=com.calmera.mp3.alquran.offline", openedUri());

        // From here on, startActivity fails unless an activity resolves the intent. Only the web
        // page is registered, so the market link fails and the web page must be opened instead.
        shadowOf(app).checkActivities(true);
        final String page = "http://play.google.com/store/apps/details?id=com.calmera.mp3.alquran.offline";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), new ResolveInfo());
        new Market109582().runIntent(app);
        assertEquals(page, openedUri());
    }

    @Test
    public void amazonDeviceOpensAmazonStoreOrToastsWithoutPackage() {
        ShadowBuild.setManufacturer("Amazon");
        new Market109582().runIntent(app);
        assertEquals("amzn://apps/com.calmera.mp3.alquran.offline", openedUri());

        // The same app with a store link that names a developer, not a package.
        final Resources resources = app.getResources();
        // Resources that differ only in the sublink string, which now names a developer instead of
        // a package.
        final Resources developerLink = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market109582_sublink ? "developer?id=Calmera" : super.getString(id);
            }
        };
        // Only getApplicationContext returns the altered resources, so the sublink is expected to
        // be read through the application context.
        new Market109582().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return developerLink;
                    }
                };
            }
        });
        // No activity is started; only the toast is expected.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreDeviceOpensItsPage() {
        // The manufacturer string alone is expected to select this store's page.
        ShadowBuild.setManufacturer("samsung");
        new Market109582().runIntent(app);
        assertEquals("https://galaxystore.samsung.com/detail/com.calmera.mp3.alquran.offline", openedUri());
    }
}
