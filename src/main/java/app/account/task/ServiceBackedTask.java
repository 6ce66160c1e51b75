package app.account.task;

import agent.task.AbstractAgentTask;
import app.base.ServiceLocator;
import app.order.controller.OrderController;

/**
 * Base of the local order tasks: a task that does its work in run() through the OrderController.
 */
public abstract class ServiceBackedTask<ResultType, ProgressType> extends AbstractAgentTask<ResultType, ProgressType> {

    private final OrderController service = ServiceLocator.get(OrderController.class);

    protected OrderController getService() {
        return service;
    }
}
