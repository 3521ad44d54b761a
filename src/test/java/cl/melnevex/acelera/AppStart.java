/*
 * Walks through the app's first screens under Robolectric, starting from the splash activity. Each
 * activity is built and given time to settle, then its visible texts are printed and it is drawn
 * to a PNG. The walk then follows the next activity that one started. texts and save are public
 * statics so other tests can reuse them on any activity.
 */
package cl.melnevex.acelera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (not one of the tests: run it with
 * {@code mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}). Launches
 * SplashActivity, follows each activity started, prints each screen's class and visible texts and
 * saves a PNG of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent next = new Intent(Intent.ACTION_MAIN);
        next.setClassName("cl.melnevex.acelera", SplashActivity.class.getName());
        // At most ten screens are visited, so activities starting each other cannot loop forever.
        for (int step = 0; next != null && step < 10; step++) {
            // The started intent's component names the class; a class that is not an Activity
            // makes asSubclass throw.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // The real-time wait lets work on other threads finish, and idling the main looper
            // then runs what it posted.
            Thread.sleep(1500);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            System.out.println("== " + type.getName() + ": " + texts(activity));
            // The step number leads the file name so the PNGs sort in the order visited, such as
            // 0-SplashActivity.
            save(activity, step + "-" + type.getSimpleName());
            // Null when this activity started nothing, which ends the walk.
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    /** The texts of the visible TextViews (buttons and fields included) of an activity. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view is skipped with all its children, even visible ones.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; texts are collected depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the activity's window at 1080x1920 into target/screens/NAME.png. */
    public static File save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 1080 by 1920 gives every screen the same size,
        // whatever the emulated display is.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first save; a file of the same name is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
