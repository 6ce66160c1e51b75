/*
 * Finishes a product change that was waiting for a new order: on a true result it marks the
 * fragment as having an order, stores the created order on it, and then adds the remembered
 * product, part and quantity.
 */
package com.torderio.marykayandroid.customers.ui;

import agent.callback.SimpleCallback;
import app.order.model.Order;

class CreateOrderCallback extends SimpleCallback<Boolean, Void> {

    final OrderTypeClickListener orderTypeListener;
    final Order order;

    CreateOrderCallback(OrderTypeClickListener orderTypeListener, Order order) {
        this.orderTypeListener = orderTypeListener;
        this.order = order;
    }

    @Override
    public void onResult(String resultKey, Boolean result) {
        // A false result leaves hasOrder unchanged, so the next quantity change with no order open
        // shows the order-type sheet again.
        if(result) {
            orderTypeListener.productListener.fragment.hasOrder = true;
            orderTypeListener.productListener.fragment.order = order;
            orderTypeListener.productListener.fragment.addProductToOrder(orderTypeListener.productKey,orderTypeListener.partKey,orderTypeListener.quantity);
        }
    }

}
