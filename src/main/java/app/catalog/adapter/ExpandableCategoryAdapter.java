/*
 * Shows categories as an accordion with sticky headers. setCategories wraps each category in a
 * CategoryEntry keyed by its list index: type 0 when it has subcategories and type 1 otherwise.
 * rebuildVisibleItems then flattens that map into visibleItems, where an unselected entry is its
 * own row and a selected one is replaced by type 2 rows for its subcategories that carry the
 * parent's index as sort order. Tapping a type 0 row selects it and rebuilds, which clears every
 * other selection. The sticky header for a row is the parent with that sort order and is drawn
 * only while that parent is selected; clicking it collapses the parent. Taps on type 1 and type 2
 * rows go to the CategoryCallback.
 */
package app.catalog.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.CategoryCallback;
import app.model.Category;
import app.model.CategoryEntry;
import common.widget.stickyheaders.RecyclerItemClickListener;
import common.widget.stickyheaders.StickyHeaderAdapter;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ExpandableCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerItemClickListener.ExpandableListener, StickyHeaderAdapter {

    /**
     * View holder for an expandable-category header.
     */
    public class ExpandableHeaderViewHolder extends RecyclerView.ViewHolder {

        /* widgets */
        private TextView titleView;
        /**
         * Holds the same view as the inherited itemView; it is passed to
         * UiUtils.updateExpandableHeader to reflect the selected state.
         */
        private View    itemView;
        /**
         * Hidden by onBindHeaderViewHolder whenever the sticky header's parent is collapsed.
         */
        private View    contentLayout;

        public ExpandableHeaderViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.contentLayout = itemView.findViewById(R.id.content_layout);
            this.titleView = (TextView)itemView.findViewById(R.id.header_text);
            ImageView expanderIcon = (ImageView)itemView.findViewById(R.id.expander_icon);
        }
    }

    /**
     * View holder for a subcategory in the expandable-category list.
     */
    public class SubcategoryViewHolder extends RecyclerView.ViewHolder {

        /* widgets */
        private TextView titleView;
        /**
         * Shown only between two consecutive subcategory rows.
         */
        private View    divider;

        public SubcategoryViewHolder(View itemView) {
            super(itemView);

            this.titleView = (TextView)itemView.findViewById(R.id.item_text);
            this.divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * View holder for a non-expandable-category header.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        /* widgets */
        private TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            this.titleView = (TextView)itemView.findViewById(R.id.header_text);
        }
    }

    /* widgets */
    private RecyclerView recyclerView;

    /* listeners */
    private CategoryCallback listener;

    /* tracks state of initial categories */
    private LinkedHashMap<Integer, CategoryEntry> categoriesById = new LinkedHashMap<>();

    /* tracks the actual visible items for the recyclerView */
    private List<CategoryEntry> visibleItems = new ArrayList<>();

    /* view types: 0 expandable header, 1 plain header, 2 subcategory */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;

        // The cases match the type given as the second CategoryEntry argument; any other value
        // returns null.
        switch(viewType) {
            case 0: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_header_item, parent, false);

                holder = new ExpandableHeaderViewHolder(view);

                return holder;
            }

            case 1: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subcategory_non_expandable_header_item, parent, false);

                holder = new HeaderViewHolder(view);

                return holder;
            }

            case 2: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subcategory_list_item, parent, false);

                holder = new SubcategoryViewHolder(view);

                return holder;
            }
        }

        return null;
    }

    /**
     * Listeners are set on every bind and capture this row's entry, so a recycled holder never
     * reports an earlier category.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        final CategoryEntry entry = visibleItems.get(position);

        switch(viewType) {
            case 0: {
                ExpandableHeaderViewHolder headerHolder = (ExpandableHeaderViewHolder)holder;
                headerHolder.titleView.setText(entry.getCategory().getDisplayName());
                UiUtils.updateExpandableHeader(headerHolder.itemView, entry.isSelected());

                headerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For a type 0 row, the entry in visibleItems is the same object that
                        // categoriesById holds under its sort order. rebuildVisibleItems reads the
                        // flag from the map.
                        CategoryEntry headerEntry = categoriesById.get(entry.getSortOrder());
                        headerEntry.setSelected(true);

                        // Passing this entry's sort order keeps its new selected flag while the
                        // rebuild clears every other entry's flag.
                        rebuildVisibleItems(entry.getSortOrder());
                    }
                });

                break;
            }

            case 1: {
                final HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
                headerHolder.titleView.setText(entry.getCategory().getDisplayName());

                headerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCategorySelected(entry.getCategory());
                    }
                });

                break;
            }

            case 2: {
                final SubcategoryViewHolder subcategoryHolder = (SubcategoryViewHolder)holder;
                subcategoryHolder.titleView.setText(entry.getCategory().getDisplayName());

                subcategoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCategorySelected(entry.getCategory());
                    }
                });

                // The last subcategory of an expanded group, followed by a header row or by the
                // end of the list, gets no divider.
                if(position + 1 < getItemCount()
                && getItemViewType(position + 1) == 2) {
                    subcategoryHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    subcategoryHolder.divider.setVisibility(View.GONE);
                }

                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Relies on getPosition returning the type passed as the second CategoryEntry argument, since
     * both onCreateViewHolder and onBindViewHolder switch on 0, 1 and 2.
     */
    @Override
    public int getItemViewType(int position) {
        return visibleItems.get(position).getPosition();
    }

    /**
     * Walks categoriesById in insertion order, which is list order. selectedId is a sort-order
     * key: that entry keeps whatever flag it has, and every other entry is unselected. For
     * example, with entries 0, 1 and 2, where 1 is selected and has three subcategories: entry 0
     * is row 0, entry 1 records 1 and its subcategories fill rows 1 to 3, and entry 2 records 4
     * and is row 4.
     */
    public void rebuildVisibleItems(Integer selectedId) {
        visibleItems.clear();

        int position = 0;

        for(Integer id : categoriesById.keySet()) {
            if(!id.equals(selectedId)) {
                categoriesById.get(id).setSelected(false);
            }

            // Recorded before any of this entry's rows are added, so it is the index of its own
            // row when collapsed, or of its first subcategory when expanded.
            categoriesById.get(id).setSelectedId(position);

            CategoryEntry entry = categoriesById.get(id);

            // A selected parent's own row is left out; its title appears only in the sticky
            // header.
            if(entry.isSelected()) {
                for(Category category : entry.getCategory().getSubCategories()) {
                    // Subcategory rows carry the parent's sort order, so getHeaderId groups them
                    // under the parent and onBindHeaderViewHolder can find the parent in categoriesById.
                    visibleItems.add(new CategoryEntry(category, 2, entry.getSortOrder()));

                    position++;
                }
            } else {
                visibleItems.add(entry);
                position++;
            }
        }

        notifyDataSetChanged();
    }

    public void setListener(CategoryCallback listener) {
        this.listener = listener;
    }

    /**
     * Keys run from 0 in list order, and the LinkedHashMap keeps that order for
     * rebuildVisibleItems. getSubCategories must not return null for any category.
     */
    public void setCategories(List<Category> categories) {
        categoriesById.clear();

        int position = 0;

        for(Category category : categories) {
            int type = (category.getSubCategories().size() > 0) ? 0 : 1;

            CategoryEntry entry = new CategoryEntry(category, type, position);
            categoriesById.put(position++, entry);
        }

        // Only key 0 can keep the selected flag it got on construction; every other entry starts
        // collapsed. An empty list leaves no rows.
        rebuildVisibleItems(0);
    }

    /**
     * Kept so onHeaderClick can scroll the list.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    /**
     * Reuses the expandable header layout; onBindHeaderViewHolder fills it for the parent that
     * owns the row at the top.
     */
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_header_item, parent, false);

        return new ExpandableHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ExpandableHeaderViewHolder headerViewHolder = (ExpandableHeaderViewHolder)viewHolder;

        // Finds the parent by the row's sort order. For a collapsed entry's own row, that parent
        // is the entry itself, which is unselected, so the content is hidden and no header covers
        // the row.
        if(categoriesById.get(visibleItems.get(position).getSortOrder()).isSelected()) {
            headerViewHolder.contentLayout.setVisibility(View.VISIBLE);

            CategoryEntry entry = visibleItems.get(position);
            CategoryEntry headerEntry = categoriesById.get(entry.getSortOrder());

            headerViewHolder.titleView.setText(headerEntry.getCategory().getDisplayName());

            UiUtils.updateExpandableHeader(headerViewHolder.itemView, headerEntry.isSelected());
        } else {
            headerViewHolder.contentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // derive the header id of the element by using the sortOrder of the element
        return visibleItems.get(position).getSortOrder();
    }

    /**
     * id comes from getHeaderId, a sort order, so the narrowing cast recovers the map key. A click
     * on a collapsed parent's header does nothing.
     */
    @Override
    public void onHeaderClick(View view, int position, long id) {
        CategoryEntry entry = categoriesById.get((int)id);

        if(entry.isSelected()) {
            // jump to the header's position, then collapse it

            recyclerView.scrollToPosition(entry.getSelectedId());

            // selectedId was read before the rebuild; after collapsing, the parent's own row takes
            // that same index, so the scroll lands on it. Passing the same id keeps the new false
            // flag.
            categoriesById.get((int)id).setSelected(false);

            rebuildVisibleItems((int)id);
        }
    }
}
