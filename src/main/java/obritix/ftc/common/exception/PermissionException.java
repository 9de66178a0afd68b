/*
 * Checked exception with only a message; the test expects it for a wrong key, a non-writable file
 * opened read-write, or writing through a read-only channel.
 */
package obritix.ftc.common.exception;

/**
 * The access key or the file's mode does not allow the operation.
 */
public class PermissionException extends Exception {

	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}

}
