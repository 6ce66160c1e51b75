package app.search.listener;

/** A search tab that filters by the text typed in the search field. */
public interface SearchTextListener {
    void onSearchTextChanged(CharSequence text);
}
