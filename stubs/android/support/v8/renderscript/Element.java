// Stand-in for the support RenderScript Element: U8_4, the ARGB pixels the scripts here work on.
package android.support.v8.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    /**
     * This ignores rs, and one instance is shared by every context.
     */
    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
