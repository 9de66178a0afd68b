/*
 * Passes host, port, key, file name and text from the arguments to RemoteFileChannelInfo in its
 * own order (file name, writable, host, port, key), then opens, appends, reads back and closes
 * over a single connection.
 */
import java.nio.charset.StandardCharsets;

import obritix.ftc.common.logic.RemoteFileChannelImpl;
import obritix.ftc.common.logic.RemoteFileChannelInfo;

/**
 * Example: RemoteFileExample HOST PORT KEY FILE TEXT opens FILE read-write on the file server,
 * writes TEXT at its end, and prints the whole file and its size.
 */
public class RemoteFileExample {

	public static void main(String[] args) throws Exception {
		RemoteFileChannelInfo info = new RemoteFileChannelInfo(
				args[3].getBytes(StandardCharsets.UTF_8), true, args[0],
				Integer.parseInt(args[1]), args[2].getBytes(StandardCharsets.UTF_8));
		RemoteFileChannelImpl channel = new RemoteFileChannelImpl(info);
		// false asks for read-write, which writing needs; the writable flag given above is true,
		// so this mode is allowed.
		channel.open(false);
		channel.write(args[4].getBytes(StandardCharsets.UTF_8), channel.getSize());
		// The size is asked again after the write, so the array also holds the appended text.
		byte[] content = new byte[(int) channel.getSize()];
		channel.read(content, 0L);
		System.out.println(new String(content, StandardCharsets.UTF_8));
		System.out.println(content.length + " bytes");
		channel.close();
	}

}
