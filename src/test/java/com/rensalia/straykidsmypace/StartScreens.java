/*
 * Asks the package manager for this app's launcher activities, loads each class by name and skips
 * those absent from the test classpath. Each one is launched through Host with the launcher intent
 * aimed at it and saved as a PNG named after the class. Its texts are then printed under that file
 * name.
 */
package com.rensalia.straykidsmypace;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens every launcher screen in the build as the host would, writes a PNG of it under
 * target/screens/ and prints the texts it shows. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            Class<? extends Activity> screen;
            try {
                screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            } catch (ClassNotFoundException notInTheBuild) {
                // A manifest entry whose class is not in the test build is skipped rather than
                // failing the run.
                continue;
            }
            // The one intent is retargeted with setClassName on each pass, so every launch names
            // the current activity.
            Activity activity = new Host().launch(screen, main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).get();
            File png = new File("target/screens/" + screen.getSimpleName() + ".png");
            Host.screenshot(activity, png);
            System.out.println(screen.getSimpleName() + " (" + png + "):");
            for (String text : Host.texts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }
}
