package app.account.task;

import android.content.Context;

import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;
import app.session.AppSession;

/**
 * Base of the order tasks that need a valid token: after the token check, execute() (or an
 * overriding onRefreshSuccess) does the work through the OrderController.
 */
public abstract class BaseServiceTask<ResultType, ProgressType> extends RefreshTokenTask<ResultType, ProgressType> {

    private final OrderController service = ServiceLocator.get(OrderController.class);

    public BaseServiceTask(Context context) {
        super(context);
    }

    protected OrderController getService() {
        return service;
    }

    protected AppSession getRepository() {
        return getAuthManager();
    }

    @Override
    protected void onRefreshSuccess() {
        execute();
    }

    protected void execute() {
    }
}
