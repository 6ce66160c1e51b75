/*
 * Typed allocations hold no pixels, so copyTo draws nothing until forEach assigns a bitmap.
 */
package androidx.renderscript;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** Stand-in for androidx.renderscript.Allocation: holds a bitmap's pixels. */
public class Allocation {

    private final Type type;
    Bitmap bitmap;

    private Allocation(Type type, Bitmap bitmap) {
        this.type = type;
        this.bitmap = bitmap;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()), bitmap);
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type, null);
    }

    public Type getType() {
        return type;
    }

    public void copyTo(Bitmap target) {
        if (bitmap != null && bitmap != target) {
            new Canvas(target).drawBitmap(bitmap, 0, 0, null);
        }
    }

    public void destroy() {
        bitmap = null;
    }
}
