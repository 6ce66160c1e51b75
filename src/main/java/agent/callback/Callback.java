package agent.callback;

/**
 * Receives the result of a task. Listeners override onResult or onCompletion; tasks report through
 * any of the spellings below, which all end in deliver, so a result reaches the listener once.
 */
public interface Callback<ResultType, ProgressType> {

    default void onResult(String key, ResultType result) {
    }

    default void onCompletion(String key, ResultType result) {
    }

    default void deliver(String key, ResultType result) {
        onResult(key, result);
        onCompletion(key, result);
    }

    default void deliverResult(String key, ResultType result) {
        deliver(key, result);
    }

    default void publish(String key, ResultType result) {
        deliver(key, result);
    }
}
