/*
 * Starts each launcher screen the way the launcher would, by asking the package manager for
 * MAIN/LAUNCHER activities of this package. Each screen is launched through Host once its list has
 * rows. Its visible state is printed as text and it is drawn to a PNG. Native graphics mode makes
 * drawing produce real pixels for the pictures.
 */
package com.tortalio.ofisialsongasiangames2018;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches each launcher screen of the manifest as Android would, prints what
 * it shows and writes a picture of it to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startEachLauncherScreen() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        // The manifest must declare exactly two launcher screens.
        assertTrue(screens.size() == 2);
        for (ResolveInfo screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.activityInfo.name);
            Activity activity = host.launch(type).get();
            host.runUntil(() -> Host.list(activity).getChildCount() > 0);
            String shown = describe(activity);
            System.out.println(shown);
            // The action bar title must match the manifest label of the same activity.
            assertTrue(shown.contains("Title: " + screen.loadLabel(host.app.getPackageManager())));
            picture(activity, new File("target/screens/" + type.getSimpleName() + ".png"));
        }
    }

    private static String describe(Activity activity) {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Gives a block such as "== Audio348368 ==", then title, now playing, one line per row,
        // and the controls' states.
        return "== " + activity.getClass().getSimpleName() + " ==\n"
                + "Title: " + ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle() + "\n"
                + "Now playing: " + Host.text(activity, R.id.track_title) + "\n"
                + "Rows:\n" + Host.rows(activity)
                + "Controls: play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
                + ", time " + Host.text(activity, R.id.time_current) + " / " + Host.text(activity, R.id.time_total)
                + ", seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled") + "\n";
    }

    private static String shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static void picture(Activity activity, File file) throws IOException {
        // Runs pending layout so the decor view has its real size; a zero width or height would
        // make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the pictures land under target/screens of the working
        // directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }
}
