/*
 * The two outcomes an AuthResult can carry: success or failure.
 */
package app.auth.model;

public enum AuthStatus {
    AUTH_OK,
    AUTH_FAILURE;
}
