/*
 * Routes quantity changes from the product list into the fragment. Calls with a null or empty
 * product id or part number are ignored. When the fragment already has an order, the change goes
 * straight to addProductToOrder. Otherwise a bottom sheet asks for the order type, offering
 * inventory as item 0 and CDS as item 1 only when isCDSAvailable; OrderTypeClickListener handles
 * the choice with the change remembered.
 */
package com.torderio.marykayandroid.customers.ui;

import app.customer.list.ProductListAdapter;

import com.torderio.marykayandroid.R;

class ProductClickListener implements ProductListAdapter.OrderChangeListener {

    final CustomerProductsFragment fragment;

    ProductClickListener(CustomerProductsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onOrderChanged(final String productId, final String partNumber,
                               final int newQuantity, boolean isCDSAvailable) {
        if(productId != null && partNumber != null) {
            if(!productId.isEmpty() && !partNumber.isEmpty()) {
                if (fragment.hasOrder) {
                    fragment.addProductToOrder(productId,partNumber,newQuantity);
                } else {
                    com.cocosw.bottomsheet.BottomSheet.Builder buttonsBuilder = new com.cocosw.bottomsheet.BottomSheet.Builder(fragment.getActivity());
                    buttonsBuilder.title(R.string.customer_products_sheet_choose_order_type);
                    // Sheet ids 0 and 1 are the values matched by the switch in
                    // OrderTypeClickListener.onClick.
                    buttonsBuilder.sheet(0, fragment.getResources().getString(R.string.new_order_bottom_sheet_choose_from_inventory));

                    if (isCDSAvailable) {
                        buttonsBuilder.sheet(1, fragment.getResources().getString(R.string.new_order_bottom_sheet_choose_from_cds));
                    }
                    buttonsBuilder.listener(new OrderTypeClickListener(this, productId, partNumber, newQuantity));
                    buttonsBuilder.show();
                }
            }
        }
    }

}
