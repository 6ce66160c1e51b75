/*
 * Extends RefreshTokenTask with one AuthChecker, looked up from ServiceLocator once per task in
 * the constructor and handed to subclasses through getChecker.
 */
package app.auth.task2;

import android.content.Context;

import app.auth.check.AuthChecker;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;

/**
 * Base for auth tasks that need the {@link AuthChecker}.
 */
public abstract class AuthTask<ResultType, ProgressType>
        extends RefreshTokenTask<ResultType, ProgressType> {

    private AuthChecker checker;

    public AuthTask(Context context) {
        super(context);
        checker = ServiceLocator.get(AuthChecker.class);
    }

    public AuthChecker getChecker() {
        return checker;
    }
}
