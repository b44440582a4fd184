/*
 * Renders the app's first screen to a PNG and prints its texts. launch() starts MainActivity from
 * the manifest's launcher intent. The main looper is then idled 100 times with 20 ms sleeps so
 * that replies and posted work can settle. Next the decor view is measured, laid out and drawn
 * into a 480 by 800 bitmap. printTexts walks the same view tree afterwards.
 */
package com.elnemex.pinevent;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (./run): starts the launcher activity of the manifest under Robolectric against the
 * backend at Constants.SERVER, lets its first screen settle, writes it to target/screens/start.png and
 * prints the texts it shows. Not a test: surefire runs it only when named (-Dtest=AppLauncher).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        // This loop takes about 2 s of wall time. idle() runs only work that is already posted, so
        // the sleeps give background replies time to reach the looper.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the 480 by 800 size whatever the views ask for, so every image has
        // the same dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/start.png");
        // mkdirs creates target/screens on the first run. Its result is not checked, so a folder
        // that cannot be made only shows up when the stream opens below.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen: " + AppTestSupport.content(activity).getClass().getSimpleName() + " -> " + out);
        printTexts(root);
    }

    private static void printTexts(View v) {
        // An invisible or gone view is skipped together with its whole subtree, so texts of its
        // children are never printed. Empty texts are skipped too.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
