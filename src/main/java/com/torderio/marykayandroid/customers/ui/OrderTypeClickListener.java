/*
 * Handles the choice made in the order-type sheet: it creates a new order, then applies the
 * product change that opened the sheet. Choice 0 picks an inventory order and choice 1 a CDS
 * order, and each logs an analytics event; any other value leaves the type null. A fresh random
 * UUID becomes the fragment's orderGuid before the sales ticket is built from the fragment's
 * customer and the agent id and tax rate from its sync repository. CreateOrderTask saves the
 * ticket, and CreateOrderCallback gets this listener so it can replay the stored product key, part
 * key and quantity.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.DialogInterface;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.customers.model.Customer;
import app.order.model.Order;
import app.account.task.CreateOrderTask;

import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;

import java.util.UUID;

class OrderTypeClickListener implements DialogInterface.OnClickListener {

    final ProductClickListener productListener;
    final String productKey;
    final String partKey;
    final int quantity;

    OrderTypeClickListener(ProductClickListener productListener, String productKey, String partKey,
                           int quantity) {
        this.productListener = productListener;
        this.productKey = productKey;
        this.partKey = partKey;
        this.quantity = quantity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Order.OrderType type = null;
        switch (which) {
            case 0:
                AnalyticsEvents.logEvent("inventory_order");
                type = Order.OrderType.INVENTORY;
                break;
            case 1:
                AnalyticsEvents.logEvent("cds_order");
                type = Order.OrderType.CDS;
                break;
        }

        // The id is set on the fragment before creation starts, whatever the task's result.
        productListener.fragment.orderGuid = UUID.randomUUID().toString();
        Customer customer = productListener.fragment.customer;
        String agentId = productListener.fragment.getSyncRepository().getAuthorGuid();
        Order order = Order.createSalesTicket(customer, agentId, type, productListener.fragment.orderGuid,productListener.fragment.getSyncRepository().getTaxRate());
        CreateOrderTask task = new CreateOrderTask(productListener.fragment.getActivity(),
            order);
        ExecutionBuilder createOrderBuilder = AgentHub.prepareWithTag(productListener.fragment, task);
        createOrderBuilder.onSuccess(new CreateOrderCallback(this, order));
        createOrderBuilder.setCacheable(true);
        createOrderBuilder.build();
    }
}
