/*
 * Declares the operations on one already opened remote file: getting and setting size and
 * position, four read and four write overloads (whole array or a slice, at the current position or
 * a given one), transfers to or from a stream or another remote channel, and the transfer buffer
 * size. Only methods that write to a remote file declare PermissionException and
 * FileLockedException; reads declare FailureException alone, and the getters and buffer-size
 * methods declare no checked exception. Opening is not part of this contract; the test calls
 * open(boolean) on RemoteFileChannelImpl.
 */
package obritix.ftc.common.logic;

import java.io.InputStream;
import java.io.OutputStream;

import obritix.ftc.common.exception.FailureException;
import obritix.ftc.common.exception.FileLockedException;
import obritix.ftc.common.exception.PermissionException;

/**
 * A file opened on a remote file server. Methods without a position argument use the current
 * position.
 */
public interface RemoteFileChannel {

	boolean isOpen();

	void close() throws FailureException;

	void setSize(long size) throws PermissionException, FailureException;

	long getSize();

	void setPosition(long position) throws FailureException;

	long getPosition();

	/**
	 * The test expects the int results of read and write to equal the requested lengths.
	 */
	int read(byte[] target) throws FailureException;

	int read(byte[] target, long position) throws FailureException;

	int read(byte[] target, int offset, int length) throws FailureException;

	int read(byte[] target, int offset, int length, long position)
			throws FailureException;

	int write(byte[] source) throws PermissionException, FailureException,
			FileLockedException;

	int write(byte[] source, long position) throws PermissionException,
			FailureException, FileLockedException;

	int write(byte[] source, int offset, int length)
			throws PermissionException, FailureException, FileLockedException;

	int write(byte[] source, int offset, int length, long position)
			throws PermissionException, FailureException, FileLockedException;

	/**
	 * transferTo takes the position first and transferFrom takes the source first, so mind the
	 * argument order when adding a call.
	 */
	long transferTo(long position, long count, OutputStream outputStream)
			throws FailureException;

	long transferTo(long position, long count, RemoteFileChannel target)
			throws FailureException, PermissionException, FileLockedException;

	long transferFrom(InputStream source, long position, long count)
			throws PermissionException, FailureException, FileLockedException;

	long transferFrom(RemoteFileChannel source, long position, long count)
			throws PermissionException, FailureException, FileLockedException;

	void setBufferSize(int size);

	int getBufferSize();

}
