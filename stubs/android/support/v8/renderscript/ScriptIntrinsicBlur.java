// Stand-in for the support ScriptIntrinsicBlur: a blur done in Java, three box-blur passes each way (near a Gaussian).
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5;
    private Allocation input;

    /**
     * This accepts any element and ignores rs, unlike the support library, which rejects elements
     * other than U8 and U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /** 0 < radius <= 25, as RenderScript allows. */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation out) {
        int w = input.type.x, h = input.type.y, r = Math.max(1, Math.round(radius * 0.4f));
        // three passes of radius r blur with a sigma of about r + 0.5; RenderScript uses 0.4 * radius + 0.6
        int[] a = input.pixels.clone(), b = new int[a.length];
        for (int pass = 0; pass < 3; pass++) {
            box(a, b, w, h, 1, w, r);
            box(b, a, h, w, w, 1, r);
        }
        System.arraycopy(a, 0, out.pixels, 0, a.length);
    }

    /** Averages each of the lines (n pixels apart by step, lines apart by stride) over 2r+1 pixels, edges clamped. */
    private static void box(int[] src, int[] dst, int n, int lines, int step, int stride, int r) {
        int d = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * stride, sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[base + Math.min(Math.max(i, 0), n - 1) * step];
                sa += p >>> 24; sr += (p >> 16) & 255; sg += (p >> 8) & 255; sb += p & 255;
            }
            for (int i = 0; i < n; i++) {
                dst[base + i * step] = (sa / d) << 24 | (sr / d) << 16 | (sg / d) << 8 | sb / d;
                int p = src[base + Math.min(i + r + 1, n - 1) * step], q = src[base + Math.max(i - r, 0) * step];
                sa += (p >>> 24) - (q >>> 24);
                sr += ((p >> 16) & 255) - ((q >> 16) & 255);
                sg += ((p >> 8) & 255) - ((q >> 8) & 255);
                sb += (p & 255) - (q & 255);
            }
        }
    }

    /**
     * This is empty here, unlike the library, which frees the script.
     */
    public void destroy() {
    }
}
