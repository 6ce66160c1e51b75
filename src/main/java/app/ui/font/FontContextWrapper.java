package app.ui.font;

import android.content.Context;
import android.content.ContextWrapper;

/** Base context for the activities; fonts come from the theme, so it hands the context on. */
public final class FontContextWrapper extends ContextWrapper {

    private FontContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context base) {
        return new FontContextWrapper(base);
    }
}
