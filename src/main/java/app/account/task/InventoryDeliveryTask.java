/*
 * Walks every order pending push and posts each one through the service, then updates or deletes
 * the stored order according to the response. An inventory order with push status 1 that is
 * completed or fully delivered is first rolled back to pending with its delivery flags cleared,
 * posted, and on success restored to fully delivered with push status 2. A 400 or 404 response
 * moves the order to a retry push status. A 401 response delivers an auth failure and ends the run
 * at once.
 */
package app.account.task;

import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.search.model.SearchErrorInfo;

import java.util.List;

/**
 * Pushes inventory orders pending push and ends by delivering one result under this task's key:
 * AUTH_FAILURE at the first 401, else AUTH_OK.
 */
public class InventoryDeliveryTask extends ServiceBackedTask<AuthResult<SearchErrorInfo>, Void> {
    private static final String TAG = InventoryDeliveryTask.class.getSimpleName();

    private String cacheKey;

    /**
     * Status codes other than 400, 404 and 401 change nothing here; the caller still marks the run
     * as failed.
     */
    private void handleFailure(SearchErrorInfo error, Order order) {
        if (error.getStatusCode() == 400 || error.getStatusCode() == 404) {
            scheduleRetry(order);
        } else if (error.getStatusCode() == 401) {
            notifyAuthFailure(error);
        }
    }

    // Maps the order's current push status to the status it is retried with
    private void scheduleRetry(Order order) {
        // This is the default for any other push status. For example, push status 2 is stored as
        // 5, 3 as 6, and 1 as 4.
        int status = 4;
        if (order.getPushStatus() == 2) {
            status = 5;
        } else if (order.getPushStatus() == 3) {
            status = 6;
        }
        getService().updatePushStatus(order.getOrderGuid(), status);
    }

    /**
     * Delivers the failing response itself as the payload, so the receiver can read its status
     * code.
     */
    protected void notifyAuthFailure(SearchErrorInfo error) {
        AuthResult<SearchErrorInfo> result = new AuthResult<>();
        result.setStatus(AuthStatus.AUTH_FAILURE);
        result.setResult(error);
        getCallback().deliver(getKey(), result);
    }

    @Override
    public String getKey() {
        // Cached on first use. The key holds no order data, so every run of this task against the
        // same service shares one key.
        if (cacheKey == null) {
            cacheKey = InventoryDeliveryTask.class.getCanonicalName() + getService().getClass().getCanonicalName();
        }
        return cacheKey;
    }

    @Override
    public void run() {
        boolean result = true;
        List<Order> orders = getService().getOrdersPendingPush();
        // Starts as an empty response so that the final delivery has an object even when no order
        // is posted.
        SearchErrorInfo postResult = new SearchErrorInfo();
        for (Order order : orders) {
            if (order.getOrderType() == Order.OrderType.INVENTORY && order.getPushStatus() == 1) {
                if (order.getOrderStatus() == Order.OrderStatus.COMPLETED ||
                        order.getDeliveryStatus() == Order.DeliveryStatus.FULLY_DELIVERED) {
                    // Captured before the status is set to PENDING below, so COMPLETED can be
                    // restored after a successful response.
                    boolean completed = order.getOrderStatus() == Order.OrderStatus.COMPLETED ? true : false;
                    // The delivery state is reset by item count before posting. No items or one
                    // item gives NOT_DELIVERED, and more than one gives PARTIALLY_DELIVERED. In
                    // both non-empty cases only the first item is marked undelivered.
                    if (order.getItems().size() == 0) {
                        order.setDeliveryStatus(Order.DeliveryStatus.NOT_DELIVERED);
                    } else if (order.getItems().size() == 1) {
                        order.setDeliveryStatus(Order.DeliveryStatus.NOT_DELIVERED);
                        order.getItems().get(0).setHasBeenDelivered(false);
                    } else {
                        order.setDeliveryStatus(Order.DeliveryStatus.PARTIALLY_DELIVERED);
                        order.getItems().get(0).setHasBeenDelivered(false);
                    }
                    order.setOrderStatus(Order.OrderStatus.PENDING);
                    postResult = getService().postOrder(order);
                    if (postResult.isSuccessful()) {
                        // After a success every item, not only the first, is marked delivered, and
                        // push status 2 is set on the in-memory order.
                        for (OrderItem item : order.getItems()) {
                            item.setHasBeenDelivered(true);
                        }
                        order.setDeliveryStatus(Order.DeliveryStatus.FULLY_DELIVERED);
                        if (completed) {
                            order.setOrderStatus(Order.OrderStatus.COMPLETED);
                        }
                        order.setPushStatus(2);
                    } else {
                        handleFailure(postResult, order);
                        if (postResult.getStatusCode() == 401) {
                            // Returns without the final delivery, because notifyAuthFailure has
                            // already delivered a result under this key.
                            return;
                        }
                        result = false;
                    }
                }
            }
            // This post runs for every pending order, including an inventory order that was
            // already posted above.
            postResult = getService().postOrder(order);
            if (postResult.isSuccessful()) {
                // Push status 3 leads to deleting the stored order after a successful post. Any
                // other status is reset to 0.
                if (order.getPushStatus() == 3) {
                    getService().deleteOrder(order);
                } else {
                    getService().updatePushStatus(order.getOrderGuid(), 0);
                }
            } else {
                String message = "failure code:" + postResult.getStatusCode();
                handleFailure(postResult, order);
                if (postResult.getStatusCode() == 401) {
                    return;
                }
                result = false;
            }
        }
        String message = "returning " + result;
        // The overall outcome travels in the successful flag of the delivered object.
        postResult.setSuccessful(result);
        AuthResult<SearchErrorInfo> authResult = new AuthResult<>();
        // AUTH_OK even when result is false; a 401 was delivered as AUTH_FAILURE and ended the run.
        authResult.setStatus(AuthStatus.AUTH_OK);
        authResult.setResult(postResult);
        getCallback().deliver(getKey(), authResult);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onComplete() {
    }
}
