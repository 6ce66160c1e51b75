package agent.callback;

/**
 * A Callback that ignores every result until a subclass overrides onResult or onCompletion.
 */
public class SimpleCallback<ResultType, ProgressType> implements Callback<ResultType, ProgressType> {
}
