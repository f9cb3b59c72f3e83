package com.tortalio.ofisialsongasiangames2018;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * The base of the app's screens: it sets up the action bar and the screen's layout, Up navigation
 * to the app's first screen, and the store link in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The application context, for helpers that are called without one. */
    static Context appContext;

    /**
     * Tells whether a screen has a parent screen to go Up to: the first class of its parent class
     * names, when that is another screen of this app.
     */
    static class ParentResolver {

        boolean isReachable(Activity activity, String navigationStyle) {
            Class<?> parent = getParentClass(activity);
            return parent != null && parent != activity.getClass();
        }

        static Class<?> getParentClass(Activity activity) {
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null || names.length == 0) {
                return null;
            }
            try {
                return Class.forName(names[0]);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext = getApplicationContext();
        if (!isToolbarEnabled()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no picture to take a palette from: white asks for the theme's colours.
        onToolbarSwatchReady(Color.WHITE, Color.WHITE);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** The screen's layout hook, called from onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
        setTitle(titleRes);
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called once the toolbar's colours are known; Color.WHITE means the theme's colours.
     */
    protected void onToolbarSwatchReady(int swatchColor, int appliedColor) {
    }

    /** Called after the screen is shown, to load its ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Adds the screen's common items to its options menu: the link to the app's store page, as an
     * action when storeLinkAsAction is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean storeLinkAsAction) {
        MenuItem storeItem = menu.add(Menu.NONE, R.id.market_link, Menu.CATEGORY_SECONDARY, R.string.rate_app);
        storeItem.setShowAsAction(storeLinkAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.market_link) {
            new Market259950().runIntent(this);
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, ParentResolver.getParentClass(this));
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
