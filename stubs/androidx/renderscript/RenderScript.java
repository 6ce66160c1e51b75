package androidx.renderscript;

import android.content.Context;

/** Stand-in for androidx.renderscript.RenderScript (a renderer): a context with nothing to run. */
public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
