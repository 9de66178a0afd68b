/*
 * Keeps each status's wire byte, 0 to 6, in a constant; valueOf(byte) walks values() to map a
 * received byte back and throws IllegalArgumentException for any other byte.
 */
package obritix.ftc.common.logic;

/**
 * Status codes that the file server answers with, one byte each.
 */
public enum ErrorCode {

	OK(0), FAILURE(1), INVALID_KEY(2), MAX_CLIENTS_REACHED(3), FILE_NOT_FOUND(4),
	NO_PERMISSION(5), FILE_LOCKED(6);

	private final byte code;

	ErrorCode(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}

	/**
	 * Overloads the enum's built-in valueOf(String), so the argument's type picks which lookup
	 * runs.
	 */
	public static ErrorCode valueOf(byte code) {
		for (ErrorCode errorCode : values()) {
			if (errorCode.code == code) {
				return errorCode;
			}
		}
		throw new IllegalArgumentException("Código de erro inválido " + code);
	}

}
