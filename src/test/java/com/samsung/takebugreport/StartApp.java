/*
 * Resolves the launcher activity through the package manager instead of naming it, builds that
 * activity and lets the main looper settle. It then draws the whole window into a bitmap and saves
 * it as a PNG. The first match in the launcher query is the screen that gets started and drawn.
 */
package com.samsung.takebugreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app in its host the way a launcher does, and saves a picture of its first screen as
 * target/main-screen.png. Outside the default test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        // found.get(0) throws if the manifest declares no launcher activity for the package.
        launch.setClassName(context, found.get(0).activityInfo.name);
        Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Idling runs the layout and drawing work posted during setup, so the root view has its
        // final size before it is drawn.
        shadowOf(activity.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView().getRootView();
        // Native graphics mode produces real pixels, and the bitmap takes the decor view's
        // measured size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + main.getName() + "; screen saved to " + out.getAbsolutePath());
    }
}
