/*
 * Empty class in the auth model package, with no members.
 */
package app.auth.model;

public class AuthDefaults {
}
