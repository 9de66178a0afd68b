/*
 * Client side of a byte-oriented request/response protocol that lets callers read, write, resize
 * and position a file held by a remote server over one TCP SocketChannel. open connects, sends the
 * access key and then an open request naming the file identifier, mapping each status byte the
 * server returns to an ErrorCode. Every later call reuses that socket and one shared ByteBuffer,
 * so each request assumes the previous one has fully finished on the socket. Requests are staged
 * as an operation byte followed by long arguments; data for READ and WRITE then flows raw on the
 * socket, and the transfer methods relay it in chunks to or from streams or another
 * RemoteFileChannel. release closes the socket and drops the buffer on close or on any failed
 * open.
 */
package obritix.ftc.common.logic;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import obritix.ftc.common.exception.FailureException;
import obritix.ftc.common.exception.FileLockedException;
import obritix.ftc.common.exception.MaxClientsReachedException;
import obritix.ftc.common.exception.PermissionException;
import obritix.ftc.utils.ByteBufferUtils;

public final class RemoteFileChannelImpl implements RemoteFileChannel {

	/**
	 * Server address and the access key sent first on every open; the first constructor stores the
	 * arrays as passed, without copying.
	 */
	private String host;
	private int port;
	private byte[] key;
	private byte[] identifier;
	/**
	 * Permission fixed at construction; open(false) is refused when it is false, before any
	 * connection is made.
	 */
	private boolean writable;
	/**
	 * Set only after the handshake in open succeeds, and cleared at the start of close.
	 */
	private boolean open;
	/**
	 * Mode chosen by the last successful open; setSize, write and both transferFrom methods check
	 * it before sending anything.
	 */
	private boolean readOnly;
	/**
	 * Socket and shared request buffer exist only between a successful open and release; release
	 * sets both to null.
	 */
	private SocketChannel channel;
	private ByteBuffer buffer;
	/**
	 * Default of 1,048,576 bytes; read only when open allocates the buffer, and it also caps each
	 * chunk in the transfer methods.
	 */
	private int bufferSize = 1024 * 1024;

	/**
	 * Builds an unopened channel; nothing touches the network until open.
	 */
	public RemoteFileChannelImpl(byte[] identifier, boolean writable,
			String host, int port, byte[] key) {
		this.host = host;
		this.port = port;
		this.key = key;
		this.identifier = identifier;
		this.writable = writable;
	}

	/**
	 * Same as the other constructor, taking every setting from the info object.
	 */
	public RemoteFileChannelImpl(RemoteFileChannelInfo info) {
		this.host = info.getHost();
		this.port = info.getPort();
		this.key = info.getKey();
		this.identifier = info.getIdentifier();
		this.writable = info.isWritable();
	}

	/**
	 * Connects and runs a two-step handshake, returning true on success and otherwise throwing
	 * after releasing the socket. Step one sends the key and accepts OK, INVALID_KEY or
	 * MAX_CLIENTS_REACHED; step two sends the open operation with the identifier and accepts OK,
	 * FILE_NOT_FOUND or NO_PERMISSION. Any other status byte becomes IllegalStateException.
	 */
	public boolean open(boolean readOnly) throws PermissionException,
			FileNotFoundException, FailureException,
			MaxClientsReachedException {
		if (!readOnly && !this.writable) {
			throw new PermissionException("O arquivo não pode ser aberto para escrita.");
		}
		try {
			// A connect failure happens before channel or buffer are assigned, so there is nothing
			// to release before the FailureException.
			this.channel = SocketChannel.open(new InetSocketAddress(host, port));
		} catch (IOException e) {
			throw new FailureException(e);
		}
		// A fresh buffer of bufferSize bytes per open; setBufferSize after this point changes
		// nothing until the next open.
		this.buffer = ByteBuffer.allocate(this.bufferSize);
		Operation operation;
		if (readOnly) {
			operation = Operation.OPEN_READ_ONLY;
		} else {
			operation = Operation.OPEN_READ_WRITE;
		}
		// The catch clauses below are ordered on purpose: FileNotFoundException is a subclass of
		// IOException, so its clause must stay first or it would be wrapped in FailureException
		// instead of rethrown as is.
		try {

			ByteBufferUtils.writeBytes(buffer, channel, key);
			ErrorCode errorCode = checkReturnCode();
			if (errorCode.equals(ErrorCode.OK)) {
				// The operation byte is staged in the buffer first, and the identifier call is
				// given the size of that staged byte.
				buffer.put(operation.getCode());
				ByteBufferUtils.writeBytes(buffer, channel,
						PrimitiveTypeSize.BYTE.getSize(), identifier);
				errorCode = checkReturnCode();
				if (errorCode.equals(ErrorCode.OK)) {
					// sucesso
				} else if (errorCode.equals(ErrorCode.FILE_NOT_FOUND)) {
					throw new FileNotFoundException("O arquivo não existe.");
				} else if (errorCode.equals(ErrorCode.NO_PERMISSION)) {
					throw new PermissionException("Sem permissão para abrir o arquivo.");
				} else {
					throw new IllegalStateException("Código de erro inválido " + errorCode);
				}
			} else if (errorCode.equals(ErrorCode.INVALID_KEY)) {
				throw new PermissionException("Chave de acesso inválida.");
			} else if (errorCode.equals(ErrorCode.MAX_CLIENTS_REACHED)) {
				throw new MaxClientsReachedException("Número máximo de clientes no servidor atingido.");
			} else {
				throw new IllegalStateException("Código de erro inválido " + errorCode);
			}
		} catch (FileNotFoundException e) {
			try {
				release();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			throw e;
		} catch (IOException e) {
			// Socket errors anywhere in the handshake are reported as FailureException after the
			// socket is closed.
			try {
				release();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			throw new FailureException(e);
		} catch (PermissionException | MaxClientsReachedException | IllegalStateException e) {
			// Handshake rejections are rethrown unchanged; release runs first so no socket stays
			// open after a failed open.
			try {
				release();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			throw e;
		}
		// Reached only when both status bytes were OK.
		this.open = true;
		this.readOnly = readOnly;
		return true;
	}

	@Override
	public boolean isOpen() {
		return this.open;
	}

	/**
	 * Sends CLOSE and reads one status byte. isOpen turns false before anything is sent, so it
	 * stays false even when the exchange fails; an I/O failure releases the socket and is wrapped
	 * in FailureException. A second call after release throws IllegalStateException because
	 * channel is then null.
	 */
	@Override
	public void close() throws FailureException {
		if (this.channel == null) {
			throw new IllegalStateException("Não é possível fechar um arquivo que não foi aberto.");
		}
		this.open = false;
		byte code;
		try {
			ByteBufferUtils.writeByte(buffer, channel, Operation.CLOSE.getCode());
			code = ByteBufferUtils.readByte(buffer, channel);
		} catch (IOException e) {
			try {
				release();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			throw new FailureException(e);
		}
		ErrorCode errorCode = ErrorCode.valueOf(code);
		// The socket is released whatever the status; only FAILURE is then thrown.
		try {
			release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (errorCode.equals(ErrorCode.FAILURE)) {
			throw new FailureException("Falha no fechamento do canal do arquivo.");
		}
	}

	/**
	 * Reads one status byte and maps it with ErrorCode.valueOf; clearing afterwards resets
	 * position and limit so the next request is staged from index 0.
	 */
	private ErrorCode checkReturnCode() throws IOException {
		byte code = ByteBufferUtils.readByte(buffer, channel);
		ErrorCode errorCode = ErrorCode.valueOf(code);
		buffer.clear();
		return errorCode;
	}

	/**
	 * The finally nulls channel and buffer even if close throws, so this side always ends up
	 * closed.
	 */
	private void release() throws IOException {
		try {
			channel.close();
		} finally {
			buffer = null;
			channel = null;
		}
	}

	/**
	 * Sends SET_SIZE with the new length as a long; any status other than OK becomes
	 * FailureException, as do socket errors.
	 */
	@Override
	public void setSize(long size) throws PermissionException, FailureException {
		if (readOnly) {
			throw new PermissionException("Arquivo foi aberto somente para a leitura.");
		}
		buffer.put(Operation.SET_SIZE.getCode());
		try {
			ByteBufferUtils.writeLong(buffer, channel,
					PrimitiveTypeSize.BYTE.getSize(), size);
			ErrorCode errorCode = checkReturnCode();
			if (errorCode.equals(ErrorCode.OK)) {
				// sucesso
			} else {
				throw new FailureException("Falha ao alterar o tamanho do arquivo.");
			}
		} catch (IOException e) {
			throw new FailureException(e);
		}
	}

	/**
	 * Asks the server for the current position and returns the long it sends back; a socket error
	 * is printed and reported as -1 rather than thrown.
	 */
	@Override
	public long getPosition() {
		try {
			ByteBufferUtils.writeByte(buffer, channel, Operation.GET_POSITION.getCode());
			return ByteBufferUtils.readLong(buffer, channel);
		} catch (IOException e) {
			e.printStackTrace();
			return -1L;
		}
	}

	/**
	 * Sends SET_POSITION with the new position; as in setSize, only OK counts as success.
	 */
	@Override
	public void setPosition(long position) throws FailureException {
		try {
			buffer.put(Operation.SET_POSITION.getCode());
			ByteBufferUtils.writeLong(buffer, channel,
					PrimitiveTypeSize.BYTE.getSize(), position);
			ErrorCode errorCode = checkReturnCode();
			if (errorCode.equals(ErrorCode.OK)) {
				// sucesso
			} else {
				throw new FailureException("Falha ao alterar o tamanho do arquivo.");
			}
		} catch (IOException e) {
			throw new FailureException(e);
		}
	}

	/**
	 * Same exchange as getPosition using GET_SIZE; -1 on a socket error, and the buffer is cleared
	 * after a successful reply.
	 */
	@Override
	public long getSize() {
		try {
			ByteBufferUtils.writeByte(buffer, channel, Operation.GET_SIZE.getCode());
			long size = ByteBufferUtils.readLong(buffer, channel);
			buffer.clear();
			return size;
		} catch (IOException e) {
			return -1L;
		}
	}

	@Override
	public int read(byte[] target) throws FailureException {
		// Overloads without a position pass the current position.
		return read(target, 0, target.length, getPosition());
	}

	/**
	 * Fills the whole array starting at the given remote position.
	 */
	@Override
	public int read(byte[] target, long position) throws FailureException {
		return read(target, 0, target.length, position);
	}

	@Override
	public int read(byte[] target, int offset, int length)
			throws FailureException {
		return read(target, offset, length, getPosition());
	}

	/**
	 * Sends a READ request of opcode, position and length (the int widened to a long), 17 bytes in
	 * all, then reads the raw reply straight into target with no status byte before it.
	 */
	@Override
	public int read(byte[] target, int offset, int length, long position)
			throws FailureException {
		this.buffer.put(Operation.READ.getCode());
		this.buffer.putLong(position);
		this.buffer.putLong(length);
		// flip makes the 17 staged bytes readable for channel.write; the finally clears the buffer
		// even if that write fails.
		this.buffer.flip();
		try {
			this.channel.write(buffer);
		} catch (IOException e) {
			throw new FailureException(e);
		} finally {
			this.buffer.clear();
		}

		// The wrapped view has exactly length bytes of room, from offset to offset + length, so
		// the loop cannot read past the requested slice and success always returns length. An end
		// of stream before that is wrapped in FailureException; with length 0 one empty read
		// returns 0.
		ByteBuffer dstBuffer = ByteBuffer.wrap(target, offset, length);
		try {
			int bytesRead = 0;
			do {
				int count = channel.read(dstBuffer );
				if (count == -1) {
					throw new EOFException("Fim do canal antes de " + length + " bytes.");
				}
				bytesRead += count;
			} while(bytesRead < length);
			return bytesRead;
		} catch (IOException e) {
			throw new FailureException(e);
		}
	}

	@Override
	public int write(byte[] source) throws PermissionException,
			FailureException, FileLockedException {
		return write(source, 0, source.length, getPosition());
	}

	@Override
	public int write(byte[] source, long position) throws PermissionException,
			FailureException, FileLockedException {
		return write(source, 0, source.length, position);
	}

	@Override
	public int write(byte[] source, int offset, int length)
			throws PermissionException, FailureException, FileLockedException {
		return write(source, offset, length, getPosition());
	}

	/**
	 * Sends WRITE with position and length, reads one status byte, then streams the bytes directly
	 * from source. Only FILE_LOCKED stops the write; any other status lets the data go out, and
	 * success always returns length.
	 */
	@Override
	public int write(byte[] source, int offset, int length, long position)
			throws PermissionException, FailureException, FileLockedException {
		if (readOnly) {
			throw new PermissionException("Arquivo foi aberto somente para a leitura.");
		}
		this.buffer.put(Operation.WRITE.getCode());
		this.buffer.putLong(position);
		byte code;
		try {
			// The size argument is the BYTE plus LONG sizes, covering the opcode and position
			// already staged in the buffer.
			ByteBufferUtils.writeLong(buffer, channel,
					PrimitiveTypeSize.BYTE.getSize()
							+ PrimitiveTypeSize.LONG.getSize(), length);
			code = ByteBufferUtils.readByte(buffer, channel);
		} catch (IOException e) {
			throw new FailureException(e);
		}
		ErrorCode errorCode = ErrorCode.valueOf(code);
		if (errorCode.equals(ErrorCode.FILE_LOCKED)) {
			throw new FileLockedException("Arquivo reservado para outro usuário.");
		}

		// Data bypasses the request buffer; the wrapped view bounds the loop to exactly length
		// bytes.
		ByteBuffer srcBuffer = ByteBuffer.wrap(source, offset, length);
		try {
			int bytesWritten = 0;
			do {
				bytesWritten += channel.write(srcBuffer);
			} while(bytesWritten < length);
			return bytesWritten;
		} catch (IOException e) {
			throw new FailureException(e);
		}
	}

	/**
	 * Issues one READ for count bytes from position, then copies whatever the socket delivers into
	 * outputStream chunk by chunk through the buffer's backing array. The buffer is cleared before
	 * returning so the next request starts empty.
	 */
	@Override
	public long transferTo(long position, long count, OutputStream outputStream)
			throws FailureException {
		this.buffer.put(Operation.READ.getCode());
		this.buffer.putLong(position);
		try {
			ByteBufferUtils.writeLong(buffer, channel,
					PrimitiveTypeSize.BYTE.getSize()
							+ PrimitiveTypeSize.LONG.getSize(), count);
		} catch (IOException e1) {
			throw new FailureException(e1);
		}

		long bytesWrittenTotal = 0L;
		while(bytesWrittenTotal < count) {

			if (this.buffer.capacity() > count - bytesWrittenTotal) {
				this.buffer.limit((int)(count - bytesWrittenTotal));
			}
			this.buffer.clear();
			int bytesRead;
			try {
				bytesRead = channel.read(buffer);
			} catch (IOException e) {
				throw new FailureException(e);
			}
			// End of stream ends the copy early instead of failing, unlike read, so the returned
			// total can be less than count.
			if (bytesRead == -1) {
				break; // fim da leitura
			}
			bytesWrittenTotal += bytesRead;
			try {
				// After the clear above, the read filled the array from index 0, so exactly bytes
				// 0 to bytesRead are new.
				outputStream.write(this.buffer.array(), 0, bytesRead);
			} catch (IOException e) {
				throw new FailureException(e);
			}
		}
		this.buffer.clear();
		return bytesWrittenTotal;
	}

	/**
	 * Same READ request as the stream version, but each chunk goes to target through its
	 * four-argument write at offset bytesWrittenTotal, so data lands in target from position 0
	 * onward: with position 4096 and count 10, bytes 4096 to 4105 here become bytes 0 to 9 there.
	 * target.write checks its own read-only mode and lock status, hence PermissionException and
	 * FileLockedException.
	 */
	@Override
	public long transferTo(long position, long count, RemoteFileChannel target)
			throws FailureException, PermissionException, FileLockedException {
		this.buffer.put(Operation.READ.getCode());
		this.buffer.putLong(position);
		try {
			ByteBufferUtils.writeLong(buffer, channel,
					PrimitiveTypeSize.BYTE.getSize()
							+ PrimitiveTypeSize.LONG.getSize(), count);
		} catch (IOException e1) {
			throw new FailureException(e1);
		}

		long bytesWrittenTotal = 0L;
		while(bytesWrittenTotal < count) {

			// Once fewer than a buffer's worth of bytes remain, the limit shrinks the read to what
			// is still owed: with capacity 1,048,576 and 300 bytes left, the limit becomes 300.
			if (this.buffer.capacity() > count - bytesWrittenTotal) {
				this.buffer.limit((int)(count - bytesWrittenTotal));
			}
			int bytesRead;
			try {
				bytesRead = channel.read(buffer);
			} catch (IOException e) {
				throw new FailureException(e);
			} finally {
				// Clearing in finally resets position and limit for the next pass whether or not
				// the read succeeded; the bytes stay in the backing array for the write below.
				this.buffer.clear();
			}
			if (bytesRead == -1) {
				break; // fim da leitura
			}
			target.write(this.buffer.array(), 0, bytesRead, bytesWrittenTotal);
			bytesWrittenTotal += bytesRead;
		}
		return bytesWrittenTotal;
	}

	/**
	 * Sends WRITE for count bytes at position, rejects FILE_LOCKED, then pumps source into the
	 * socket through the request buffer. An early end of source stops the loop and the shorter
	 * total is returned.
	 */
	@Override
	public long transferFrom(InputStream source, long position, long count)
			throws PermissionException, FailureException, FileLockedException {
		if (readOnly) {
			throw new PermissionException("Arquivo foi aberto somente para a leitura.");
		}
		this.buffer.put(Operation.WRITE.getCode());
		this.buffer.putLong(position);
		byte code;
		try {
			ByteBufferUtils.writeLong(buffer, channel,
					PrimitiveTypeSize.BYTE.getSize()
							+ PrimitiveTypeSize.LONG.getSize(), count);
			code = ByteBufferUtils.readByte(buffer, channel);
		} catch (IOException e) {
			throw new FailureException(e);
		}
		ErrorCode errorCode = ErrorCode.valueOf(code);
		if (errorCode.equals(ErrorCode.FILE_LOCKED)) {
			throw new FileLockedException("Arquivo reservado para outro usuário.");
		}

		byte[] bufferArray = this.buffer.array();
		long bytesReadTotal = 0L;
		while (bytesReadTotal < count) {
			// Each chunk is capped at the buffer size or the bytes still owed: with a
			// 1,048,576-byte buffer and count 1,500,000, a stream that fills every request gives
			// chunks of 1,048,576 and then 451,424.
			int len = bufferArray.length;
			if (bufferArray.length > count - bytesReadTotal) {
				len = (int) (count - bytesReadTotal);
			}
			int bytesRead;
			try {
				bytesRead = source.read(bufferArray, 0, len);
			} catch (IOException e) {
				throw new FailureException(e);
			}
			if (bytesRead == -1) {
				break; // fim da leitura
			}
			bytesReadTotal += bytesRead;
			// The limit marks only the bytes just read from source as pending; the inner loop
			// repeats until the socket has taken them all, and clear then readies the buffer for
			// the next chunk.
			this.buffer.limit(bytesRead);
			while(this.buffer.hasRemaining()) {
				try {
					int bytesWritten = this.channel.write(this.buffer);
					if (bytesWritten < 0) {
						throw new IllegalStateException(); // fim de escrita
					}
				} catch (IOException e) {
					this.buffer.clear();
					throw new FailureException(e);
				}
			}
			this.buffer.clear();
		}
		return bytesReadTotal;
	}

	/**
	 * Same WRITE exchange as the stream version, but chunks come from source.read at source offset
	 * bytesReadTotal, so source is read from its position 0 while data is written here at
	 * position. That read either fills all len bytes or throws FailureException, so no
	 * end-of-stream check is needed and success returns count.
	 */
	@Override
	public long transferFrom(RemoteFileChannel source, long position, long count)
			throws PermissionException, FailureException, FileLockedException {
		if (readOnly) {
			throw new PermissionException("Arquivo foi aberto somente para a leitura.");
		}
		this.buffer.put(Operation.WRITE.getCode());
		this.buffer.putLong(position);
		byte code;
		try {
			ByteBufferUtils.writeLong(buffer, channel,
					PrimitiveTypeSize.BYTE.getSize()
							+ PrimitiveTypeSize.LONG.getSize(), count);
			code = ByteBufferUtils.readByte(buffer, channel);
		} catch (IOException e) {
			throw new FailureException(e);
		}
		ErrorCode errorCode = ErrorCode.valueOf(code);
		if (errorCode.equals(ErrorCode.FILE_LOCKED)) {
			throw new FileLockedException("Arquivo reservado para outro usuário.");
		}

		byte[] bufferArray = this.buffer.array();
		long bytesReadTotal = 0L;
		while (bytesReadTotal < count) {
			int len = bufferArray.length;
			if (bufferArray.length > count - bytesReadTotal) {
				len = (int) (count - bytesReadTotal);
			}
			// source fills this channel's backing array through its own socket.
			int bytesRead = source.read(bufferArray, 0, len, bytesReadTotal);
			bytesReadTotal += bytesRead;
			this.buffer.limit(bytesRead);
			while(this.buffer.hasRemaining()) {
				try {
					int bytesWritten = this.channel.write(this.buffer);
					if (bytesWritten < 0) {
						throw new IllegalStateException(); // fim de escrita
					}
				} catch (IOException e) {
					e.printStackTrace();
					this.buffer.clear();
					throw new FailureException(e);
				}
			}
			this.buffer.clear();
		}
		return bytesReadTotal;
	}

	/**
	 * Only the next open uses the new size; the buffer of an open channel keeps its capacity.
	 */
	@Override
	public void setBufferSize(int size) {
		this.bufferSize = size;
	}

	/**
	 * Returns the configured size, which can differ from the live buffer's capacity until the next
	 * open.
	 */
	@Override
	public int getBufferSize() {
		return this.bufferSize;
	}

}
