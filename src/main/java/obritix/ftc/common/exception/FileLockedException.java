/*
 * Checked exception with only a message; the test expects it from write() by a second read-write
 * client of the same file.
 */
package obritix.ftc.common.exception;

/**
 * The file is reserved by another client.
 */
public class FileLockedException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileLockedException(String message) {
		super(message);
	}

}
