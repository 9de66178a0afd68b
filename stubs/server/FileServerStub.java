/*
 * Stand-in for the remote file server that RemoteFileChannelImpl talks to, which is another program
 * and can't be had here. It serves real files of one folder on loopback, one thread per client, and
 * speaks the server's side of the protocol as the client uses it.
 * Usage: FileServerStub PORT FOLDER KEY MAX_CLIENTS (port 0 takes a free one; prints the port).
 */
package server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import obritix.ftc.common.logic.ErrorCode;
import obritix.ftc.common.logic.Operation;

public class FileServerStub implements Runnable {

	private final ServerSocket serverSocket;
	private final File folder;
	private final byte[] key;
	private final int maxClients;
	private final AtomicInteger clients = new AtomicInteger();
	/** File name to the client that opened it read-write first. */
	private final Map<String, Client> reservations = new ConcurrentHashMap<>();

	public FileServerStub(int port, File folder, String key, int maxClients) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.folder = folder;
		this.key = key.getBytes(StandardCharsets.UTF_8);
		this.maxClients = maxClients;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Accepts clients on a daemon thread. */
	public void start() {
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				new Thread(new Client(serverSocket.accept())).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws IOException {
		FileServerStub server = new FileServerStub(Integer.parseInt(args[0]), new File(args[1]),
				args[2], Integer.parseInt(args[3]));
		System.out.println(server.getPort());
		server.run();
	}

	private class Client implements Runnable {

		private final Socket socket;
		private DataInputStream in;
		private DataOutputStream out;
		private boolean counted;
		private String name;
		private RandomAccessFile file;

		Client(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try (socket) {
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(socket.getOutputStream());
				if (!Arrays.equals(readBytes(), key)) {
					send(ErrorCode.INVALID_KEY);
					return;
				}
				if (clients.incrementAndGet() > maxClients) {
					clients.decrementAndGet();
					send(ErrorCode.MAX_CLIENTS_REACHED);
					return;
				}
				counted = true;
				send(ErrorCode.OK);
				if (open()) {
					while (serve(operation(in.readByte()))) {
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				release();
				try {
					if (file != null) {
						file.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private boolean open() throws IOException {
			boolean readOnly = operation(in.readByte()) == Operation.OPEN_READ_ONLY;
			name = new String(readBytes(), StandardCharsets.UTF_8);
			File path = new File(folder, name);
			if (!path.isFile()) {
				release();
				send(ErrorCode.FILE_NOT_FOUND);
				return false;
			}
			// Root may write any file, so the owner's write bit is read instead of canWrite().
			if (!readOnly && !Files.getPosixFilePermissions(path.toPath())
					.contains(PosixFilePermission.OWNER_WRITE)) {
				release();
				send(ErrorCode.NO_PERMISSION);
				return false;
			}
			file = new RandomAccessFile(path, readOnly ? "r" : "rw");
			if (!readOnly) {
				reservations.putIfAbsent(name, this);
			}
			send(ErrorCode.OK);
			return true;
		}

		/** Answers one request; false once the client has closed the file. */
		private boolean serve(Operation operation) throws IOException {
			switch (operation) {
			case READ: {
				file.seek(in.readLong());
				long length = in.readLong();
				byte[] chunk = new byte[64 * 1024];
				while (length > 0) {
					int size = (int) Math.min(chunk.length, length);
					int read = Math.max(file.read(chunk, 0, size), 0);
					// Past the end of the file the client still waits for every byte it asked for.
					Arrays.fill(chunk, read, size, (byte) 0);
					out.write(chunk, 0, size);
					length -= size;
				}
				return true;
			}
			case WRITE: {
				long position = in.readLong();
				long length = in.readLong();
				Client holder = reservations.get(name);
				if (holder != null && holder != this) {
					send(ErrorCode.FILE_LOCKED);
					return true;
				}
				send(ErrorCode.OK);
				file.seek(position);
				byte[] chunk = new byte[64 * 1024];
				while (length > 0) {
					int size = (int) Math.min(chunk.length, length);
					in.readFully(chunk, 0, size);
					file.write(chunk, 0, size);
					length -= size;
				}
				return true;
			}
			case SET_SIZE: {
				long size = in.readLong();
				succeed(() -> file.setLength(size));
				return true;
			}
			case SET_POSITION: {
				long position = in.readLong();
				succeed(() -> file.seek(position));
				return true;
			}
			case GET_SIZE:
				out.writeLong(file.length());
				return true;
			case GET_POSITION:
				out.writeLong(file.getFilePointer());
				return true;
			case CLOSE:
				release();
				succeed(() -> file.close());
				return false;
			default:
				throw new IOException("Operação inesperada " + operation);
			}
		}

		/** Gives back the client's slot and reservation; called once more does nothing. */
		private void release() {
			if (counted) {
				counted = false;
				clients.decrementAndGet();
			}
			if (name != null) {
				reservations.remove(name, this);
			}
		}

		private void succeed(Action action) throws IOException {
			try {
				action.run();
			} catch (IOException e) {
				send(ErrorCode.FAILURE);
				return;
			}
			send(ErrorCode.OK);
		}

		private Operation operation(byte code) throws IOException {
			for (Operation operation : Operation.values()) {
				if (operation.getCode() == code) {
					return operation;
				}
			}
			throw new IOException("Operação inválida " + code);
		}

		private byte[] readBytes() throws IOException {
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return bytes;
		}

		private void send(ErrorCode errorCode) throws IOException {
			out.writeByte(errorCode.getCode());
		}
	}

	private interface Action {
		void run() throws IOException;
	}

}
