/*
 * Stand-in for the phone's media engine (JSR-135 Manager), which MicroEmulator lacks for the
 * program's media: the player it makes reads the whole media and plays it for as long as its
 * length gives, without decoding it. Only the members the program calls.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class Manager {

	private Manager() {
	}

	public static Player createPlayer(InputStream stream, String type)
			throws IOException, MediaException {
		ByteArrayOutputStream media = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
			media.write(buffer, 0, n);
		}
		return new BufferedPlayer(media.toByteArray(), type);
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		URLConnection connection = new URL(locator).openConnection();
		InputStream stream = connection.getInputStream();
		try {
			return createPlayer(stream, connection.getContentType());
		} finally {
			stream.close();
		}
	}
}
