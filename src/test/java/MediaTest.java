/*
 * Opens media links on pages of the running program and watches the players that Manager and
 * BufferedPlayer make. It observes the "end player" command, the browser's player field, and the
 * "type length bytes" line that BufferedPlayer.start prints. The media comes from files of the
 * base, the program's jar and a local HTTP server. Audio ends by itself after getDuration()/1000
 * milliseconds, and video shows a form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Media links, played by the stand-in player: 16000 bytes play for one second. */
public class MediaTest {

	@Test
	public void audioPlaysStopsOnEndPlayerAndEndsByItself() {
		StringBuffer output = Phone.output();
		Phone.view();
		PageCanvas page = Phone.open("Tune", "[med|long.mp3] ");
		// FIRE on the page's only link starts playback, and "end player" is offered while it
		// plays.
		Phone.gameKey(Canvas.FIRE);
		Phone.waitFor(() -> Phone.offers(page, "end player"));
		Phone.press("end player");
		assertNull(Phone.browser().player);
		Phone.gameKey(Canvas.FIRE);
		Phone.waitFor(() -> Phone.offers(page, "end player"));
		// The player's thread sleeps for the media's length, then sends END_OF_MEDIA. Only after
		// that do the command and the player field clear, within waitFor's five seconds.
		Phone.waitFor(() -> !Phone.offers(page, "end player") && Phone.browser().player == null);
		Phone.open("Lost", "[med|none.mp3] ");
		// A missing media file leads to a page for the same article, and no playback error is
		// printed.
		Phone.newPage(() -> Phone.gameKey(Canvas.FIRE));
		assertEquals("Lost", Phone.title());
		assertEquals(-1, output.indexOf("probleme dans la lecture"));
	}

	@Test
	public void aSoundOfTheBasePlaysFromTheProgramsJar() {
		StringBuffer output = Phone.output();
		Phone.view();
		Phone.follow(1);
		Phone.follow(0);
		// The byte count is the length of the media that BufferedPlayer.start prints.
		Phone.waitFor(() -> output.indexOf("audio/mpeg 400 bytes") != -1);
	}

	@Test
	public void videoShowsItsFormAndTheArticleComesBack() {
		Phone.view();
		Phone.open("Film", "[med|long.3gp] ");
		Phone.gameKey(Canvas.FIRE);
		Form video = Phone.form();
		assertEquals("long.3gp", video.getTitle());
		// Item 0 is the StringItem made by VideoControl.initDisplayMode, naming the type and
		// length.
		assertEquals("video/3gpp 16000 bytes", ((StringItem) video.get(0)).getText());
		Phone.newPage(() -> Phone.press("end player"));
		assertEquals("Film", Phone.title());
		Phone.gameKey(Canvas.FIRE);
		Phone.form();
		// Without "end player", the article comes back on its own once the media has ended.
		Phone.newPage(() -> { });
		assertEquals("Film", Phone.title());
		// image/gif is counted as video by getControl, so it also gets the form.
		Phone.open("Spin", "[med|spin.gif] ");
		Phone.gameKey(Canvas.FIRE);
		Phone.form();
		Phone.newPage(() -> { });
		assertEquals("Spin", Phone.title());
	}

	@Test
	public void webMediaPlaysFromItsAddressAndOtherLinksGoToThePhone() throws Exception {
		// Port 0 lets the system pick a free port. The "/" context answers every path except
		// /gone.mp3 with 16000 bytes of audio/mpeg, because the longer matching prefix wins.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 16000);
			exchange.getResponseBody().write(new byte[16000]);
			exchange.close();
		});
		server.createContext("/gone.mp3", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			List<String> requests = Phone.platformRequests();
			StringBuffer output = Phone.output();
			String site = "http://localhost:" + server.getAddress().getPort();
			Phone.view();
			PageCanvas page = Phone.open("Radio", "[[lien|" + site + "/gone.mp3]]\\n[[lien|" + site
					+ "/index.html]]\\n[[lien|" + site + "/news.mp3]]\\n[[lien|" + site + "/tune.mid]]");
			// FIRE on link 0 opens gone.mp3, which the server answers with 404.
			Phone.gameKey(Canvas.FIRE);
			Phone.follow(1);
			// index.html is not media, so it is handed to platformRequest.
			Phone.waitFor(() -> requests.contains(site + "/index.html"));
			String played = "audio/mpeg 16000 bytes";
			Phone.follow(1);
			Phone.waitFor(() -> output.indexOf(played) != -1);
			Phone.gameKey(Canvas.FIRE);
			// A second FIRE plays news.mp3 again, so its start line is printed twice.
			Phone.waitFor(() -> output.indexOf(played) != output.lastIndexOf(played));
			Phone.waitFor(() -> Phone.offers(page, "end player"));
			Phone.press("end player");
			Phone.follow(1);
			Phone.waitFor(() -> Phone.offers(page, "end player"));
			assertEquals(-1, output.indexOf("probleme dans la lecture"));
		} finally {
			server.stop(0);
		}
	}
}
