/*
 * Inflates every layout file under the app theme and collects each failure with its exception, so
 * one broken layout does not hide the others and all are reported in one assertion.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // The theme is applied because layouts styled through theme attributes can fail to inflate
        // from a bare application context.
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        List<String> broken = new ArrayList<>();
        // The path is relative, so the test needs the module directory as its working directory;
        // otherwise list() returns null and the loop throws.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            try {
                // The id is found by reflection on R.layout from the file name, e.g. main.xml
                // gives R.layout.main; the FrameLayout only supplies layout params, since attach
                // is false.
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(ctx), false);
            } catch (Exception e) {
                broken.add(name + ": " + e);
            }
        }
        assertTrue("layouts that can't inflate: " + broken, broken.isEmpty());
    }
}
