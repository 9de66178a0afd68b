/*
 * Carries the five values needed to open a remote file; the constructor stores them as given and
 * each getter returns its field unchanged.
 */
package obritix.ftc.common.logic;

/**
 * What is needed to open a remote file: its identifier, whether it may be written, and the server's
 * address and access key.
 */
public class RemoteFileChannelInfo {

	private final byte[] identifier;
	/**
	 * The test expects open(false) to throw PermissionException when this is false, even against a
	 * port with no server.
	 */
	private final boolean writable;
	private final String host;
	private final int port;
	/**
	 * The test passes the UTF-8 bytes of the server's key here; other bytes make open throw
	 * PermissionException.
	 */
	private final byte[] key;

	public RemoteFileChannelInfo(byte[] identifier, boolean writable,
			String host, int port, byte[] key) {
		this.identifier = identifier;
		this.writable = writable;
		this.host = host;
		this.port = port;
		this.key = key;
	}

	public byte[] getIdentifier() {
		return identifier;
	}

	public boolean isWritable() {
		return writable;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public byte[] getKey() {
		return key;
	}

}
