// Stand-in for the support RenderScript Type: the size of a 2D allocation.
package android.support.v8.renderscript;

public class Type {
    /**
     * This holds only the size, while the library's Type also carries an Element.
     */
    final int x, y;

    Type(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
