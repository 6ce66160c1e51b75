/*
 * Checked exception that carries only a detail message, passed to Exception.
 */
package app.error;

public class InvalidDataException extends Exception {

	public InvalidDataException(String msg) {
		super(msg);
	}
}
