package com.tortalio.ofisialsongasiangames2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: creates the app's services, hands a bound
 * service's binder to the binding, delivers each started intent to its service and runs the main
 * looper so broadcasts arrive. Every data source plays as a 60 s track.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Intents the screens only bind with; Robolectric lists binds among started services. */
    private final java.util.Set<Intent.FilterComparison> bindOnly = new java.util.HashSet<>();
    private int startId;
    /** What the player was last given to play. */
    DataSource played;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        bindServices();
        bindOnly.add(new Intent.FilterComparison(new Intent("com.tortalio.ofisialsongasiangames2018.audio.action.START",
                null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    /** Each screen with the number of rows its list shows once loaded: the tests' parameters. */
    static java.util.Collection<Object[]> screens() {
        return java.util.Arrays.asList(new Object[][]{{Audio348368.class, 3}, {Audio348354.class, 4}});
    }

    /** Launches a screen as the launcher does. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.setupService((Class<? extends Service>) type);
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Ends a bound service, as Android does when its last client unbinds, and makes bindService
     * connect to a new instance.
     */
    void restart(Class<? extends Service> type) {
        services.remove(type).onDestroy();
        run();
        bindServices();
    }

    /** Makes the screens' binds connect: the cache service first, as the player binds it when it is created. */
    private void bindServices() {
        bindable(AudioCacheService.class, null);
        bindable(AudioService.class, "com.tortalio.ofisialsongasiangames2018.audio.action.START");
        bindable(AudioService.class, service(AudioService.class).getPlayAction());
    }

    /** Makes bindService with this action and class connect to the service. */
    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    /** Delivers started intents and broadcasts until nothing is left to do. */
    void run() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                service(classOf(intent)).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Runs until every started intent is handled: the services' worker threads have finished
     * their queues and the broadcasts they sent have arrived.
     */
    void settle() {
        for (int round = 0; round < 20; round++) {
            run();
            for (Service service : services.values()) {
                if (service instanceof android.app.IntentService) {
                    shadowOf(workerLooper((android.app.IntentService) service)).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    private static Looper workerLooper(android.app.IntentService service) {
        try {
            java.lang.reflect.Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs until the condition holds, waiting for the services' worker threads; fails after 10 s. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Lays the list out now, as the next frame would, so changed rows are bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list;
    }

    /** Long-presses a row of the screen's list and picks the context menu item with that title. */
    static void contextMenu(Activity activity, int row, String title) {
        list(activity).getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No context menu item " + title);
    }

    /** True while a progress spinner shows on the screen, as the refresh action's does. */
    static boolean spinning(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return spinning(activity.getWindow().getDecorView());
    }

    private static boolean spinning(View view) {
        if (view instanceof android.widget.ProgressBar && !(view instanceof android.widget.SeekBar)) {
            return view.isShown();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (spinning(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text of each row of the screen's list: title and description. */
    static String rows(Activity activity) {
        RecyclerView list = list(activity);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        return rows.toString();
    }
}
