/*
 * Holds each request's wire byte, 1 to 9; there is no reverse lookup here, so code that receives
 * these bytes must match getCode() against values() itself.
 */
package obritix.ftc.common.logic;

/**
 * Request codes of the file server protocol, sent as the first byte of each request.
 */
public enum Operation {

	OPEN_READ_ONLY(1), OPEN_READ_WRITE(2), CLOSE(3), SET_SIZE(4), GET_SIZE(5),
	SET_POSITION(6), GET_POSITION(7), READ(8), WRITE(9);

	private final byte code;

	Operation(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}

}
