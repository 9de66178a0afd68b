/*
 * Starts a fresh server for each test on a free port, with the key "chave" and room for two
 * clients, and fills its file "dados" with 3000 bytes from Random(7), kept in data for
 * byte-by-byte checks. Helpers build a channel with the 256-byte buffer without opening it, open
 * one, or start a one-connection peer that answers with chosen status bytes to drive the client
 * through broken exchanges. Open channels count against the two-client limit for the rest of a
 * test.
 */
package obritix.ftc.common.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obritix.ftc.common.exception.FailureException;
import obritix.ftc.common.exception.FileLockedException;
import obritix.ftc.common.exception.MaxClientsReachedException;
import obritix.ftc.common.exception.PermissionException;
import server.FileServerStub;

/**
 * Runs RemoteFileChannelImpl against the stand-in server in stubs/, on loopback, serving a
 * temporary folder to at most two clients at once.
 */
public class RemoteFileChannelImplTest {

	/**
	 * Must equal, as UTF-8 bytes, the key string given to the server in startServer.
	 */
	private static final byte[] KEY = "chave".getBytes(StandardCharsets.UTF_8);
	/** Smaller than the transfers below, so they take several chunks. */
	private static final int BUFFER_SIZE = 256;
	private static final byte OK = ErrorCode.OK.getCode();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private int port;
	private final byte[] data = new byte[3000];
	private Thread peer;

	@Before
	public void startServer() throws Exception {
		FileServerStub server = new FileServerStub(0, folder.getRoot(), "chave", 2);
		server.start();
		port = server.getPort();
		new Random(7).nextBytes(data);
		Files.write(new File(folder.getRoot(), "dados").toPath(), data);
	}

	/**
	 * Leaves the channel unopened so a test can choose writable, port and key and watch open()
	 * refuse.
	 */
	private RemoteFileChannelImpl channel(String name, boolean writable, int port, byte[] key) {
		RemoteFileChannelImpl channel = new RemoteFileChannelImpl(
				name.getBytes(StandardCharsets.UTF_8), writable, "localhost", port, key);
		channel.setBufferSize(BUFFER_SIZE);
		return channel;
	}

	/**
	 * Always passes writable true, so only readOnly decides the requested mode.
	 */
	private RemoteFileChannelImpl open(String name, boolean readOnly) throws Exception {
		RemoteFileChannelImpl channel = channel(name, true, port, KEY);
		channel.open(readOnly);
		return channel;
	}

	/**
	 * A peer that sends the given status bytes, ends its output and reads until the client closes
	 * its socket; returns its port.
	 */
	private int peer(byte... answers) throws IOException {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		peer = new Thread(() -> {
			// Listing server in the try closes it together with the socket, and only one accept is
			// made, so this peer serves one connection.
			try (server; Socket socket = server.accept()) {
				socket.getOutputStream().write(answers);
				// Ending output after the answers makes any further client read hit end of stream.
				socket.shutdownOutput();
				// Blocks until the client closes its socket, which close() detects by joining this
				// thread.
				socket.getInputStream().readAllBytes();
			} catch (IOException e) {
				// the client went away
			}
		});
		peer.setDaemon(true);
		peer.start();
		return server.getLocalPort();
	}

	private void assertRefused(Class<? extends Exception> type, RemoteFileChannelImpl channel,
			boolean readOnly) {
		assertThrows(type, () -> channel.open(readOnly));
		assertFalse(channel.isOpen());
	}

	@Test
	public void opensReadOnlyAndReadWrite() throws Exception {
		RemoteFileChannelImpl readOnly = open("dados", true);
		RemoteFileChannelImpl readWrite = new RemoteFileChannelImpl(new RemoteFileChannelInfo(
				"dados".getBytes(StandardCharsets.UTF_8), true, "localhost", port, KEY));
		assertTrue(readWrite.open(false));
		assertTrue(readOnly.isOpen());
		assertTrue(readWrite.isOpen());
		readOnly.close();
		readWrite.close();
	}

	@Test
	public void openRefusals() throws Exception {
		int closedPort;
		// A port whose socket was just closed, so connecting there is expected to fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		File locked = folder.newFile("protegido");
		// Clears the owner write bit that the server checks for read-write opens.
		locked.setWritable(false);
		// The port is closed, yet PermissionException rather than FailureException is expected, so
		// the test expects the writable flag to be checked before connecting.
		assertRefused(PermissionException.class, channel("dados", false, closedPort, KEY), false);
		assertRefused(FailureException.class, channel("dados", true, closedPort, KEY), true);
		assertRefused(PermissionException.class, channel("dados", true, port, "errada".getBytes()), true);
		assertRefused(FileNotFoundException.class, channel("nenhum", true, port, KEY), true);
		assertRefused(PermissionException.class, channel("protegido", true, port, KEY), false);
		// The peer accepts the key with OK, then answers the open with FAILURE;
		// IllegalStateException is expected for that.
		assertRefused(IllegalStateException.class,
				channel("dados", true, peer(OK, ErrorCode.FAILURE.getCode()), KEY), true);

		// The refusals above gave their slots back, so two clients fit and a third does not.
		RemoteFileChannelImpl first = open("dados", true);
		RemoteFileChannelImpl second = open("dados", true);
		assertRefused(MaxClientsReachedException.class, channel("dados", true, port, KEY), true);
		second.close();
		// A closed client gives its slot back before the server answers the close.
		open("dados", true).close();
		first.close();
	}

	@Test
	public void close() throws Exception {
		RemoteFileChannelImpl channel = open("dados", true);
		channel.close();
		assertFalse(channel.isOpen());
		// Closing a channel that was never opened is expected to throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> channel("dados", true, port, KEY).close());

		// The peer stops reading only when the client's socket is closed.
		RemoteFileChannelImpl answered = channel("dados", true, peer(OK, OK, OK), KEY);
		answered.open(true);
		answered.close();
		peer.join(10000);
		// A peer still alive after 10 seconds would mean close() left the client's socket open.
		assertFalse(peer.isAlive());
	}

	@Test(timeout = 10000)
	public void writesAndReadsAtPositions() throws Exception {
		RemoteFileChannelImpl channel = open("dados", false);
		byte[] text = "abcdef".getBytes(StandardCharsets.UTF_8);
		// Trace: "abcdef" lands at 0 and moves the position to 6; write(text, 3, 3) puts "def" at
		// 6 to 8; "abcdef" goes to 100 and "bc" to 200.
		assertEquals(6, channel.write(text));
		assertEquals(3, channel.write(text, 3, 3));
		assertEquals(6, channel.write(text, 100L));
		assertEquals(2, channel.write(text, 1, 2, 200L));

		byte[] read = new byte[6];
		assertEquals(6, channel.read(read, 100L));
		assertArrayEquals(text, read);
		// Reading "bc" at 200 into read[4..5] turns "abcdef" into "abcdbc".
		assertEquals(2, channel.read(read, 4, 2, 200L));
		assertArrayEquals("abcdbc".getBytes(StandardCharsets.UTF_8), read);
		// The overloads without a position go on from the current one.
		channel.setPosition(0);
		assertEquals(6, channel.read(read));
		assertArrayEquals(text, read);
		// From position 6 the three bytes are the "def" written second, so "abcdef" becomes
		// "defdef".
		assertEquals(3, channel.read(read, 0, 3));
		assertArrayEquals("defdef".getBytes(StandardCharsets.UTF_8), read);
		channel.close();

		// The peer ends the stream before sending any data.
		RemoteFileChannelImpl cut = channel("dados", true, peer(OK, OK), KEY);
		cut.open(true);
		assertThrows(FailureException.class, () -> cut.read(read, 0L));
	}

	@Test
	public void writeRefusals() throws Exception {
		RemoteFileChannelImpl readOnly = open("dados", true);
		assertThrows(PermissionException.class, () -> readOnly.write(new byte[1]));
		assertThrows(PermissionException.class, () -> readOnly.setSize(1));
		readOnly.close();

		// The first read-write opener reserves the file; the second opens fine but is refused on
		// write with FileLockedException.
		RemoteFileChannelImpl owner = open("dados", false);
		RemoteFileChannelImpl other = open("dados", false);
		assertThrows(FileLockedException.class, () -> other.write(new byte[1]));
		owner.close();
		other.close();
	}

	@Test
	public void setsSizeAndPosition() throws Exception {
		RemoteFileChannelImpl channel = open("dados", false);
		assertEquals(3000, channel.getSize());
		channel.setSize(10);
		assertEquals(10, channel.getSize());
		channel.setPosition(7);
		assertEquals(7, channel.getPosition());
		// A negative position is expected to come back from the server as FailureException.
		assertThrows(FailureException.class, () -> channel.setPosition(-1));
		channel.close();
	}

	@Test
	public void transfersWithStreams() throws Exception {
		RemoteFileChannelImpl channel = open("dados", false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With the 256-byte buffer, 2000 bytes make seven full chunks and one of 208.
		assertEquals(2000, channel.transferTo(100, 2000, out));
		assertArrayEquals(Arrays.copyOfRange(data, 100, 2100), out.toByteArray());

		// Writes data's first 1000 bytes at 2500, growing the file from 3000 to 3500 bytes.
		assertEquals(1000, channel.transferFrom(new ByteArrayInputStream(data), 2500, 1000));
		byte[] read = new byte[1000];
		channel.read(read, 2500L);
		assertArrayEquals(Arrays.copyOf(data, 1000), read);
		channel.close();
	}

	@Test
	public void transfersBetweenRemoteFiles() throws Exception {
		folder.newFile("copia");
		RemoteFileChannelImpl source = open("dados", true);
		RemoteFileChannelImpl target = open("copia", false);
		assertEquals(3000, source.transferTo(0, 3000, target));
		byte[] read = new byte[3000];
		target.read(read, 0L);
		assertArrayEquals(data, read);

		// Position 3000 is in the target, right after the copied bytes; the source's first 2000
		// bytes are expected there.
		assertEquals(2000, target.transferFrom(source, 3000, 2000));
		read = new byte[2000];
		target.read(read, 3000L);
		assertArrayEquals(Arrays.copyOf(data, 2000), read);
		source.close();
		target.close();
	}

}
