/*
 * Checked exception with only a message; the test expects it from open() for a third client when
 * two are allowed.
 */
package obritix.ftc.common.exception;

/**
 * The server already serves as many clients as it accepts.
 */
public class MaxClientsReachedException extends Exception {

	private static final long serialVersionUID = 1L;

	public MaxClientsReachedException(String message) {
		super(message);
	}

}
