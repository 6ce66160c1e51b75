package app.auth.model;

/**
 * Authentication specific exception.
 */
public class AuthException extends Exception {
}
