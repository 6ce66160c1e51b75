package app.search.model;

import com.torderio.marykayandroid.R;

/**
 * One row of a search result list: a product, customer, tag or order number match, or a recent
 * search.
 */
public class SearchResultItem {

    public enum SearchItemType {
        PRODUCT(R.string.search_item_type_product), CUSTOMER(R.string.search_item_type_customer),
        TAG(R.string.search_item_type_tag), RECENT_SEARCH(R.string.search_item_type_recent_search),
        ORDER_NUMBER(R.string.search_item_type_order_number);

        private final int labelResId;

        SearchItemType(int labelResId) {
            this.labelResId = labelResId;
        }

        /** The list header shown above items of this type. */
        public int getLabelResId() {
            return labelResId;
        }
    }

    private final SearchItemType type;
    private final String term;
    private final String id;
    private final String partNumber;
    private final boolean availableForCds;

    public SearchResultItem(SearchItemType type, String term, String id, String partNumber, boolean availableForCds,
            long expired) {
        this.type = type;
        this.term = term;
        this.id = id;
        this.partNumber = partNumber;
        this.availableForCds = availableForCds;
    }

    public SearchResultItem(RecentSearch recentSearch) {
        this(SearchItemType.RECENT_SEARCH, recentSearch.getTerm(), null, null, false, 0);
    }

    public SearchItemType getType() {
        return type;
    }

    public String getTerm() {
        return term;
    }

    public String getId() {
        return id;
    }

    /** The product's part number. */
    public String getSecondaryText() {
        return partNumber;
    }

    /** Whether the product can be ordered through CDS. */
    public boolean isSelected() {
        return availableForCds;
    }
}
