/*
 * Covers the store menu link, the links for other stores, the Glide module, and the screens' two
 * custom views. checkActivities(true) makes starting an unresolvable intent fail, so installViewer
 * decides which link schemes can open. The market link falls back from a market: link to the web
 * page when no app takes the former. MarketHelper.STORE is static state, restored in a finally
 * block. The view tests check that MaxTextureSizeLinearLayout copies texture limits into
 * TextureLimits' static fields and that DetachingRecyclerView drops its adapter when the screen is
 * destroyed.
 */
package com.tortalio.ofisialsongasiangames2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The store link, the Glide module and the screens' two custom views.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAndViewsTest {

    private static final String PACKAGE = "com.tortalio.ofisialsongasiangames2018";

    private final Host host = new Host();

    /** Makes an installed app take ACTION_VIEW links of the scheme. */
    private void installViewer(String scheme) {
        // A fake component per scheme, such as viewer.market/viewer.market.View, registered only
        // if absent.
        ComponentName viewer = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private String nextViewed() {
        // Takes the next started activity, so each call consumes one link, and fails if it was not
        // a view.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void storeItemOpensThePlayStorePage() {
        shadowOf(host.app).checkActivities(true);
        installViewer("http");
        installViewer("market");
        Audio348368 screen = host.launch(Audio348368.class).get();
        shadowOf(screen).clickMenuItem(R.id.market_link);
        // With a market viewer installed, the market: link is opened instead of the web page.
        assertEquals("market://details?id=" + PACKAGE, nextViewed());
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        shadowOf(host.app).checkActivities(true);
        installViewer("http");
        Audio348354 screen = host.launch(Audio348354.class).get();
        shadowOf(screen).clickMenuItem(R.id.market_link);
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, nextViewed());
    }

    /** A context whose store sublink is the given one. */
    private Context withSublink(String sublink) {
        Resources base = host.app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Every other string id falls through to the real resources.
                return id == R.string.Market259950_sublink ? sublink : super.getString(id);
            }
        };
        return new ContextWrapper(host.app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(host.app) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        };
    }

    @Test
    public void otherStoresOpenTheirOwnLinks() {
        try {
            shadowOf(host.app).checkActivities(true);
            installViewer("http");
            // STORE is static, so the finally block puts "google" back for other tests.
            MarketHelper.STORE = "amazon";
            new Market259950().runIntent(host.app);
            // Without an amzn viewer the web link opens; once one is installed, the amzn: link
            // wins.
            assertEquals("http://www.amazon.com/gp/mas/dl/" + PACKAGE, nextViewed());
            installViewer("amzn");
            new Market259950().runIntent(host.app);
            assertEquals("amzn://apps/" + PACKAGE, nextViewed());
            // A developer sublink with this store shows a toast and starts nothing.
            new Market259950().runIntent(withSublink("developer?name=Tortalio"));
            assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(host.app).getNextStartedActivity());

            // A STORE value that is a link prefix gets the package name appended, if a viewer
            // takes its scheme.
            MarketHelper.STORE = "appstore://app/";
            installViewer("appstore");
            new Market259950().runIntent(host.app);
            assertEquals("appstore://app/" + PACKAGE, nextViewed());
            new Market259950().runIntent(withSublink("developer?name=Tortalio"));
            // For the prefix store, a sublink starts nothing either.
            assertNull(shadowOf(host.app).getNextStartedActivity());
        } finally {
            MarketHelper.STORE = "google";
        }
    }

    @Test
    public void glideFindsTheModuleInTheManifest() throws Exception {
        Glide glide = Glide.get(host.app);
        // decodeFormat is private in Glide, so it is read by reflection.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void screenRootReadsTheTextureLimitsOnItsFirstHardwareDraw() {
        Audio348368 screen = host.launch(Audio348368.class).get();
        View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof MaxTextureSizeLinearLayout);
        // Zeroing the limits shows whether a draw wrote them.
        TextureLimits.maxBitmapWidth = 0;
        TextureLimits.maxBitmapHeight = 0;

        // A software canvas leaves the limits untouched.
        root.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureLimits.maxBitmapWidth);

        // A hardware canvas would make the children record their drawing; the layout's own draw
        // is what reads the limits.
        ((MaxTextureSizeLinearLayout) root).onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        // The values come straight from the canvas's maximum bitmap size.
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        // After reading, the layout marks itself will-not-draw, so its onDraw is skipped from then
        // on.
        assertTrue(root.willNotDraw());
    }

    @Test
    public void screenListReleasesItsAdapterWhenTheScreenGoes() {
        ActivityController<Audio348368> controller = host.launch(Audio348368.class);
        RecyclerView list = Host.list(controller.get());
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        controller.pause().stop().destroy();
        // Destroying the screen detaches the list, which clears its adapter.
        assertNull(list.getAdapter());
    }
}
