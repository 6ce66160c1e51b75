package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data-binding runtime's DataBindingUtil. The build has no binding compiler, so
 * the app's hand-kept mapper (app.binding.DataBindingMapper, found by name as the runtime finds
 * its generated one) is the one asked for binders.
 */
public class DataBindingUtil {

    private static DataBinderMapper mapper;

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return (T) mapper().getDataBinder(null, root, layoutId);
    }

    private static synchronized DataBinderMapper mapper() {
        if (mapper == null) {
            try {
                mapper = (DataBinderMapper) Class.forName("app.binding.DataBindingMapper").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return mapper;
    }
}
