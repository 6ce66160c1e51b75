/*
 * Lists catalog categories in two row layouts: type 0 rows show a name and a category picture, and
 * type 1 rows show only the name. setCategories copies the caller's list and, when hasCostSamples
 * is false, appends a synthetic "NoCostSamples" category titled from string resources. On phones,
 * the NoCostSamples entry uses type 1, and so does the first entry when the number of caller
 * categories is odd; on tablets, or once the activity has been collected, every row is type 0. The
 * activity is held weakly and read for the tablet flag, strings and drawables. A tap on either row
 * type records an analytics event and passes the category to the CategoryListener.
 */
package app.catalog.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.CategoryListener;
import app.model.Category;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.BaseViewHolder> {
    public class BestSellersViewHolder extends BaseViewHolder {
        private TextView nameView;

        public BestSellersViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            this.nameView = (TextView) itemView.findViewById(R.id.category_name);
        }
    }

    public class CategoryViewHolder extends BaseViewHolder {
        private TextView nameView;
        private ImageView imageView;

        public CategoryViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            this.nameView = (TextView) itemView.findViewById(R.id.category_name);
            this.imageView = (ImageView) itemView.findViewById(R.id.category_image);
        }
    }

    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView, int viewType) {
            super(itemView);
        }
    }

    /**
     * Read by getItemViewType on every call, so it has to describe the current list; setCategories
     * sets both together.
     */
    private boolean hasCostSamples = false;
    private List<Category> categories = new ArrayList<>();
    /**
     * A weak reference lets the activity be collected while the adapter lives; after that, get()
     * returns null.
     */
    private WeakReference<FragmentActivity> activity;
    private CategoryListener listener;

    /**
     * Maps a category id to its phone picture by exact, case-sensitive match. Any other id, a null
     * id or a collected activity gives null. The context argument loads the drawable, while the
     * weak activity only decides whether the lookup runs.
     */
    private Drawable getCategoryDrawable(Context context, String categoryId){
        if(categoryId != null && activity.get() != null){
            switch (categoryId){
                case "SkinCare":
                    return ContextCompat.getDrawable(context, R.drawable.category_skin);
                case "Makeup":
                    return ContextCompat.getDrawable(context, R.drawable.category_makeup);
                case "NewProducts":
                    return ContextCompat.getDrawable(context, R.drawable.category_newproducts);
                case "MKBestSellers":
                    return ContextCompat.getDrawable(context, R.drawable.category_mkbestsellers);
                case "Body&Sun":
                    return ContextCompat.getDrawable(context, R.drawable.category_bodysun);
                case "Gifts":
                    return ContextCompat.getDrawable(context, R.drawable.category_gifts);
                case "Fragrance":
                    return ContextCompat.getDrawable(context, R.drawable.category_fragrance);
                case "Mens":
                    return ContextCompat.getDrawable(context, R.drawable.category_mens);
                case "Literature":
                    return ContextCompat.getDrawable(context, R.drawable.category_literature);
                case "Discontinued":
                    return ContextCompat.getDrawable(context, R.drawable.category_discontinued);
            }
        }
        return null;
    }

    /**
     * Tablet counterpart of getCategoryDrawable with the same ids. It does not check the activity
     * itself; setCategoryImage does that before calling it.
     */
    private Drawable getTabletCategoryDrawable(Context context, String categoryId){
        if(categoryId != null){
            switch (categoryId){
                case "SkinCare":
                    return ContextCompat.getDrawable(context, R.drawable.category_skin_tablet);
                case "Makeup":
                    return ContextCompat.getDrawable(context, R.drawable.category_makeup_tablet);
                case "NewProducts":
                    return ContextCompat.getDrawable(context, R.drawable.category_newproducts_tablet);
                case "MKBestSellers":
                    return ContextCompat.getDrawable(context, R.drawable.category_mkbestsellers_tablet);
                case "Body&Sun":
                    return ContextCompat.getDrawable(context, R.drawable.category_bodysun_tablet);
                case "Gifts":
                    return ContextCompat.getDrawable(context, R.drawable.category_gifts_tablet);
                case "Fragrance":
                    return ContextCompat.getDrawable(context, R.drawable.category_fragrance_tablet);
                case "Mens":
                    return ContextCompat.getDrawable(context, R.drawable.category_mens_tablet);
                case "Literature":
                    return ContextCompat.getDrawable(context, R.drawable.category_literature_tablet);
                case "Discontinued":
                    return ContextCompat.getDrawable(context, R.drawable.category_discontinued_tablet);
            }
        }
        return null;
    }

    public CategoryAdapter(FragmentActivity activity, CategoryListener listener) {
        this.activity = new WeakReference<>(activity);
        this.listener = listener;
    }

    private Category getCategory(int i) {
        return this.categories.get(i);
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    /**
     * Every type 1 condition also requires a phone, so tablets always fall through to 0.
     */
    @Override
    public int getItemViewType(int position) {

        if(activity.get() != null) {
            Category category = getCategory(position);
            boolean isTablet = activity.get().getResources().getBoolean(R.bool.is_tablet);
            if (!hasCostSamples) {
                // Without cost samples the list ends with the appended NoCostSamples entry, so
                // getItemCount() - 1 counts the caller's categories. With five of them the count
                // is 6 and 5 % 2 == 1, so position 0 and the NoCostSamples entry are type 1, with
                // four type 0 rows between them. With four categories, only the NoCostSamples
                // entry is type 1.
                if (((getItemCount() - 1) % 2 == 1 && position == 0 && !isTablet )
                        || category.getId().equalsIgnoreCase("NoCostSamples") && !isTablet) {
                    return 1;
                }
            } else if (getItemCount() % 2 == 1 && position == 0 && !isTablet) {
                // With cost samples nothing is appended, so the plain count decides: five
                // categories make position 0 type 1, and four leave it type 0.
                return 1;
            } else if (category.getId().equalsIgnoreCase("NoCostSamples") && !isTablet) {
                // Reached only with cost samples when the parity rule did not apply, for a
                // NoCostSamples id that came in the caller's list. This match ignores case, unlike
                // the drawable lookups.
                return 1;
            }
        }
        return 0;
    }

    /**
     * Picks the tablet or phone picture from the is_tablet resource. A null result, from an
     * unknown id or a collected activity, clears the image, so a recycled row never keeps another
     * category's picture.
     */
    private void setCategoryImage(Category category, ImageView imageView, Resources res) {
        String id = category.getId();

        Drawable d = null;

        if(activity.get() != null) {
            d = activity.get().getResources().getBoolean(R.bool.is_tablet) ?
                    getTabletCategoryDrawable(activity.get(), id) :
                    getCategoryDrawable(activity.get(), id);
        }

        imageView.setImageDrawable(d);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The type is recomputed with the same rules that produced the holder's type, so the casts
        // below match as long as the list and hasCostSamples have not changed since the holder was
        // created.
        int viewType = getItemViewType(position);
        Resources res = activity.get().getResources();
        final Category category = getCategory(position);

        switch (viewType) {
            case 0:
                CategoryViewHolder itemViewHolder = (CategoryViewHolder) holder;
                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsEvents.trackCategory(category.getId());
                        CategoryAdapter.this.listener.onCategoryChanged(category);
                    }
                });
                itemViewHolder.nameView.setText(category.getDisplayName());
                setCategoryImage(category, itemViewHolder.imageView, res);
                return;
            case 1:
                final BestSellersViewHolder bestSellerholder = (BestSellersViewHolder) holder;
                bestSellerholder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsEvents.trackCategory(category.getId());
                        CategoryAdapter.this.listener.onCategoryChanged(category);
                    }
                });
                bestSellerholder.nameView.setText(category.getDisplayName());
                return;
            // Not reached, since getItemViewType returns only 0 or 1.
            default:
                return;
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        BaseViewHolder holder;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_catalog_category_item, parent, false);
                holder = new CategoryViewHolder(view, viewType);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_catalog_my_best_sellers_item, parent, false);
                holder = new BestSellersViewHolder(view, viewType);
                break;
            // Not reached for the same reason: only types 0 and 1 are produced.
            default:
                holder = null;
                break;
        }
        return holder;
    }

    /**
     * hasCostSamples is stored before the rebind below, because getItemViewType reads it for every
     * row.
     */
    public void setCategories(List<Category> categories, boolean hasCostSamples) {
        this.hasCostSamples = hasCostSamples;
        // Empties the previously held list, which is this adapter's own copy.
        this.categories.clear();
        // A copy, so the entry appended below stays out of the caller's list, and a list passed
        // again is not emptied above.
        this.categories = new ArrayList<>(categories);

        // The synthetic entry gets only a display name and the "NoCostSamples" id. Its title is
        // read through the activity, and getCategoryDrawable has no picture for this id.
        if(!hasCostSamples) {
            Category category = new Category();
            category.setDisplayName(activity.get().getString(R.string.product_catalog_grid_item_title_no_cost_samples));
            category.setId("NoCostSamples");

            this.categories.add(category);
        }
        // The count may have changed, so every row is rebound.
        notifyDataSetChanged();
    }
}
