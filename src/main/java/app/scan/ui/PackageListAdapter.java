package app.scan.ui;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.carton.model.CartonProduct;

import com.torderio.marykayandroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This is our adapter for the dynamic list of items on the package scan screen
 */
public class PackageListAdapter extends RecyclerView.Adapter<PackageListAdapter.PackageViewHolder> {

    /**
     * Replaced wholesale by setItems and may then be null. getItemCount treats null as an empty
     * list, so no row is bound.
     */
    private List<CartonProduct> items = new ArrayList<>();

    /**
     * Get an item from the dataset
     **/
    private CartonProduct getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is returned.
        return 0;
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {

        CartonProduct item = getItem(position);

        // Rows whose owner m() equals "-1" show the unknown-product title plus a short part number
        // instead of the owner fields.
        if (item.getOwner().getProductId().equalsIgnoreCase(String.valueOf(-1))) {
            String displayTitle = holder.itemView.getContext().getResources().getString(R.string.unknown_product_display_name);
            int orderNumberLength = 6;
            // Keeps only the last six characters of a longer part number, so "12345678" gives "
            // #345678". A part number of six or fewer characters is shown whole.
            int index = item.getPartNumber().length() - orderNumberLength;
            String partNumber = " #";

            if (item.getPartNumber().length() > orderNumberLength - 1) {
                partNumber += item.getPartNumber().substring(index);
            } else {
                partNumber += item.getPartNumber();
            }

            // The span covers only the " #" suffix, so the title keeps its normal size and color.
            int startSpan = displayTitle.length();
            int endSpan = displayTitle.length() + partNumber.length();

            SpannableString ss = new SpannableString(displayTitle + partNumber);
            // make grey and smaller
            ss.setSpan(new RelativeSizeSpan(.75f), startSpan, endSpan, 0);
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.itemView.getContext(), R.color.mk_gray02)), startSpan, endSpan, 0);
            holder.nameView.setText(ss);
        } else {

            String quantity = String.valueOf(item.getOwner().getPrice());
            // Pads a single trailing decimal, so "12.0" becomes "12.00". "12.5" is left as is.
            if (quantity.endsWith(".0")) {
                quantity += "0";
            }

            String title;
            int startSpan, endSpan;

            if (!TextUtils.isEmpty(item.getOwner().getShadeName())) {

                title = item.getOwner().getFullDisplayName() + " " + item.getOwner().getShadeName() + " #" + item.getOwner().getDisplayPartNumber() + " $" + quantity;

                // Start lands on the first character of the shade name, so grey covers the shade name, the part number
                // and the price but not the display name. For example, "Lip Red #123 $5.00" has length 18, and
                // 18-3-2-3-4-2 = 4, the "R".
                startSpan = title.length() - item.getOwner().getDisplayPartNumber().length() - 2 - item.getOwner().getShadeName().length() - quantity.length() - 2;
                endSpan = title.length();
            } else {
                title = item.getOwner().getFullDisplayName() + " #" + item.getOwner().getDisplayPartNumber() + " $" + quantity;

                // Start lands on "#", skipping the space after the display name. For example, "Lip #123 $5.00"
                // has length 14, and 14-3-1-4-2 = 4, the "#".
                startSpan = title.length() - item.getOwner().getDisplayPartNumber().length() - 1 - quantity.length() - 2;
                endSpan = title.length();
            }

            SpannableString ss = new SpannableString(title);
            // make grey and smaller
            ss.setSpan(new RelativeSizeSpan(.75f), startSpan, endSpan, 0);
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.itemView.getContext(), R.color.mk_gray02)), startSpan, endSpan, 0);

            holder.nameView.setText(ss);
        }

        // Set on both branches, so a recycled holder never keeps a previous row's quantity.
        holder.quantityView.setText(String.valueOf(item.getQuantity()));
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v;
        // attachToRoot is false because RecyclerView attaches the row view itself.
        v = LayoutInflater.from(viewGroup.getContext().getApplicationContext())
                .inflate(R.layout.package_scan_list_item, viewGroup, false);
        return new PackageViewHolder(v);
    }

    /**
     * Sets the new dataset and refreshes the list.
     * @param inItems data set to show
     */
    public void setItems(List<CartonProduct> inItems) {
        // Keeps the caller's list by reference. Later changes to it are shown only after another
        // notify call.
        items = inItems;
        notifyDataSetChanged();
    }

    public class PackageViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView quantityView;

        public PackageViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.package_item_name);
            quantityView = (TextView) view.findViewById(R.id.package_item_quantity);
        }
    }
}
