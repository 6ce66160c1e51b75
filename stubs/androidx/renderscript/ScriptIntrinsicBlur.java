/*
 * Ignores setRadius, unlike the library; forEach hands the output the input's bitmap object.
 */
package androidx.renderscript;

/** Stand-in for androidx.renderscript.ScriptIntrinsicBlur (a renderer): the blur returns its input. */
public class ScriptIntrinsicBlur {

    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        output.bitmap = input.bitmap;
    }

    public void destroy() {
        input = null;
    }
}
