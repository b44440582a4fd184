// Stand-in for the support RenderScript context: the scripts here run in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * This is empty here, while the library's destroy releases the context.
     */
    public void destroy() {
    }
}
