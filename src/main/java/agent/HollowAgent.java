/*
 * Stands in as a task that carries only a name; running it throws, while cancel and onFinish do
 * nothing.
 */
package agent;

import agent.task.AbstractAgentTask;

class HollowAgent<ResultType, ProgressType> extends AbstractAgentTask<ResultType, ProgressType> {

    private final String name;

    public HollowAgent(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void run() {
        throw new RuntimeException("HollowAgent is not intended to be executed.");
    }

    @Override
    public void cancel() {
        // ignore
    }

    @Override
    public void onFinish() {
        // ignore
    }
}
