/*
 * Checked exception made from either a message or a cause; with a cause, Throwable takes
 * cause.toString() as the message.
 */
package obritix.ftc.common.exception;

/**
 * The server could not be reached or did not carry out a request.
 */
public class FailureException extends Exception {

	private static final long serialVersionUID = 1L;

	public FailureException(String message) {
		super(message);
	}

	public FailureException(Throwable cause) {
		super(cause);
	}

}
