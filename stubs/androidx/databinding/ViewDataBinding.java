/*
 * Imitates the data-binding ViewDataBinding.
 */
package androidx.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data-binding runtime's ViewDataBinding: finds the tagged views of a layout,
 * watches observed fields and runs executeBindings when something changed.
 */
public abstract class ViewDataBinding extends BaseObservable {

    private final View root;
    private final Observable[] observed;
    private final Observable.OnPropertyChangedCallback[] watchers;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.root = root;
        this.observed = new Observable[localFieldCount];
        this.watchers = new Observable.OnPropertyChangedCallback[localFieldCount];
    }

    /** Marks layouts included in a binding layout; the app declares none. */
    public static class IncludedLayouts {
    }

    /**
     * Views tagged "layout/..._N" or "binding_N" land at index N.
     */
    protected static Object[] mapBindings(DataBindingComponent component, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        // The viewsWithIds and includes arguments are ignored in this stub, so views found only by
        // id stay null, unlike the library, which also maps them by id.
        Object[] bindings = new Object[numBindings];
        collect(root, bindings);
        return bindings;
    }

    private static void collect(View view, Object[] bindings) {
        Object tag = view.getTag();
        if (tag instanceof String) {
            String text = (String) tag;
            if (text.startsWith("layout/") || text.startsWith("binding_")) {
                int index = Integer.parseInt(text.substring(text.lastIndexOf('_') + 1));
                if (index < bindings.length) {
                    bindings[index] = view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), bindings);
            }
        }
    }

    protected void setRootTag(View view) {
        view.setTag(this);
    }

    protected boolean updateRegistration(final int localFieldId, Observable observable) {
        if (observed[localFieldId] == observable) {
            return false;
        }
        if (observed[localFieldId] != null) {
            observed[localFieldId].removeOnPropertyChangedCallback(watchers[localFieldId]);
        }
        observed[localFieldId] = observable;
        if (observable != null) {
            // The stub holds a plain strong callback, where the library registers a weak listener.
            watchers[localFieldId] = new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    if (onFieldChange(localFieldId, sender, propertyId)) {
                        requestRebind();
                    }
                }
            };
            observable.addOnPropertyChangedCallback(watchers[localFieldId]);
        }
        return true;
    }

    protected void requestRebind() {
        // The rebind runs at once on the calling thread here, unlike the library, which schedules
        // it for the next frame.
        executePendingBindings();
    }

    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    public View getRoot() {
        return root;
    }

    protected abstract void executeBindings();

    public abstract boolean hasPendingBindings();

    public abstract void invalidateAll();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    public abstract boolean setVariable(int variableId, Object value);
}
