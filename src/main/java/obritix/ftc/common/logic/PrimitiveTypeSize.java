/*
 * Records that a byte field takes 1 byte and a long 8, read from Byte.BYTES and Long.BYTES.
 */
package obritix.ftc.common.logic;

/**
 * Sizes in bytes of the values that go out in a request.
 */
public enum PrimitiveTypeSize {

	BYTE(Byte.BYTES), LONG(Long.BYTES);

	private final int size;

	PrimitiveTypeSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}

}
