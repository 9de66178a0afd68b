/*
 * Moves one protocol value at a time across a SocketChannel through a ByteBuffer lent by the
 * caller. Writers place the value after the caller's bytes, and send flips the buffer and writes
 * until it is empty; readers fill exactly the wanted count through receive and take the value by
 * absolute index.
 */
package obritix.ftc.utils;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Sends and receives the values of a request through a buffer shared with the caller. The size
 * argument of a write method counts the bytes that the caller already put in the buffer, which go
 * out in front of the value. Every method leaves the buffer cleared.
 */
public final class ByteBufferUtils {

	private ByteBufferUtils() {
	}

	public static void writeByte(ByteBuffer buffer, SocketChannel channel,
			byte value) throws IOException {
		// Takes no size: the byte goes at the current position, after whatever the caller put.
		buffer.put(value);
		send(buffer, channel);
	}

	public static void writeLong(ByteBuffer buffer, SocketChannel channel,
			int size, long value) throws IOException {
		// Moving to size keeps the caller's bytes in front: an operation byte at index 0 with size
		// 1 puts the long at indices 1 to 8, so 9 bytes go out.
		buffer.position(size);
		buffer.putLong(value);
		send(buffer, channel);
	}

	public static void writeBytes(ByteBuffer buffer, SocketChannel channel,
			byte[] value) throws IOException {
		writeBytes(buffer, channel, 0, value);
	}

	/**
	 * The array goes out as an int length followed by its bytes.
	 */
	public static void writeBytes(ByteBuffer buffer, SocketChannel channel,
			int size, byte[] value) throws IOException {
		buffer.position(size);
		// A value that does not fit after size + 4 bytes makes put throw BufferOverflowException
		// before anything is sent.
		buffer.putInt(value.length);
		buffer.put(value);
		send(buffer, channel);
	}

	public static byte readByte(ByteBuffer buffer, SocketChannel channel)
			throws IOException {
		receive(buffer, channel, Byte.BYTES);
		byte value = buffer.get(0);
		buffer.clear();
		return value;
	}

	public static long readLong(ByteBuffer buffer, SocketChannel channel)
			throws IOException {
		receive(buffer, channel, Long.BYTES);
		long value = buffer.getLong(0);
		buffer.clear();
		return value;
	}

	private static void send(ByteBuffer buffer, SocketChannel channel)
			throws IOException {
		buffer.flip();
		try {
			// A socket write may send only part of the buffer.
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
		} finally {
			buffer.clear();
		}
	}

	private static void receive(ByteBuffer buffer, SocketChannel channel,
			int length) throws IOException {
		// Clearing and then limiting to length stops the loop at exactly length bytes, so the
		// bytes of a later answer stay in the socket.
		buffer.clear();
		buffer.limit(length);
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) == -1) {
				throw new EOFException("Fim do canal antes de " + length + " bytes.");
			}
		}
	}

}
