package app.search.listener;

/** Marks the controller a dual-pane activity hands to its panes. */
public interface SearchFilter {
}
