/*
 * Mutable carrier that auth tasks fill and pass to their callback: a status, an optional message,
 * a typed payload and a completion flag. ConsultantAuthTask, ConsultantCheckTask and
 * TermsCheckTask set only status and result.
 */
package app.auth.model;

/**
 * Generic result model
 */
public class AuthResult<ResultType> {

    private AuthStatus status;
    private String message;
    /**
     * Null on the AUTH_FAILURE results those tasks build.
     */
    private ResultType result;
    private boolean complete;

    public AuthStatus getStatus() {

        return status;
    }

    public String getMessage() {

        return message;
    }

    public ResultType getResult() {

        return result;
    }


    public boolean isComplete() {

        return complete;
    }

    public void setStatus(AuthStatus status) {

        this.status = status;
    }

    public void setMessage(String message) {

        this.message = message;
    }

    public void setResult(ResultType result) {

        this.result = result;
    }


    public void setComplete(boolean complete) {

        this.complete = complete;
    }
}
