package androidx.renderscript;

/** Stand-in for androidx.renderscript.Element: names the pixel layout only. */
public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
