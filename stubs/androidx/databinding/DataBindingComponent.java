package androidx.databinding;

/** Stand-in for the data-binding runtime's DataBindingComponent (no binding adapters of the app's own). */
public interface DataBindingComponent {
}
