/*
 * The start: does the launcher's part under Robolectric, which is the host. It starts the stand-in
 * server on 127.0.0.1 and points the app at it, launches StartActivity with the MAIN/LAUNCHER
 * intent, follows each activity that the one before starts, and writes a PNG of every screen it
 * reaches to target/screens/. Run it with: mvn -q test -Dtest=AppStart
 */
package com.quamevan.timetable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quamevan.timetable.ui.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.server();
        File folder = new File("target/screens");
        folder.mkdirs();

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.quamevan.timetable", StartActivity.class.getName());
        Class<? extends Activity> type = StartActivity.class;
        for (int step = 1; intent != null; step++) {
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            String name = step + "-" + type.getSimpleName() + ".png";
            if (!activity.isFinishing()) {
                write(activity.getWindow().getDecorView(), new File(folder, name));
                System.out.println("screen: " + new File(folder, name));
            }
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
    }

    private static void write(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
