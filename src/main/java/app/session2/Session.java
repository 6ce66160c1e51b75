package app.session2;

/**
 * Outcome of the consultant sign-in: whether the consultant may go on, and the token handed on.
 */
public class Session {

    private boolean loggedIn;
    private String token;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
