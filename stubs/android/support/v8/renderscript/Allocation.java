// Stand-in for the support RenderScript Allocation: a 2D buffer of ARGB pixels.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    final Type type;
    int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        pixels = new int[type.x * type.y];
    }

    /**
     * This ignores rs, unlike the support library, where the allocation is bound to that context.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        Allocation a = new Allocation(new Type(b.getWidth(), b.getHeight()));
        b.getPixels(a.pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return a;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    public void copyTo(Bitmap b) {
        b.setPixels(pixels, 0, type.x, 0, 0, type.x, type.y);
    }

    public void destroy() {
        pixels = null;
    }
}
