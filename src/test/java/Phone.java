import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Runs the program on MicroEmulator's headless device and works it as a user would. */
final class Phone {

	private Phone() {
	}

	/** The running program. */
	static FileBrowser browser() {
		return (FileBrowser) MIDletBridge.getCurrentMIDlet();
	}

	/** Ends the running program, if any, and starts it anew on the start form. */
	static FileBrowser start() {
		if (MIDletBridge.getCurrentMIDlet() instanceof FileBrowser) {
			browser().destroyApp(true);
		}
		Headless.main(new String[] { "--appclassloader", "system", "FileBrowser" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof FileBrowser && current() != null);
		return browser();
	}

	/** Collects what the program prints from now on. */
	static StringBuffer output() {
		StringBuffer output = new StringBuffer();
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				output.append((char) b);
			}
		}, true));
		return output;
	}

	/** Collects the addresses the program hands to platformRequest from now on. */
	static List<String> platformRequests() {
		List<String> requests = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, error) -> {
			String prefix = "MIDlet requests that the device handle the following URL: ";
			if (text != null && text.startsWith(prefix)) {
				requests.add(text.substring(prefix.length()));
			}
		});
		return requests;
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Waits for the form the program shows next. */
	static Form form() {
		waitFor(() -> current() instanceof Form);
		return (Form) current();
	}

	static DisplayAccess device() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Starts the program and chooses "view": MainMenu of the shipped base. */
	static PageCanvas view() {
		start();
		return newPage(() -> press("view"));
	}

	/** Adds an article to the base and opens it by searching its title on the search form. */
	static PageCanvas open(String title, String text) {
		FileBrowser.database.addArticle(title, "admin", "200803151230", text, " ");
		key('7');
		((TextField) form().get(0)).setString(title);
		return newPage(() -> press("Search"));
	}

	/** Runs the action, then waits for the page the program builds on its own thread. */
	static PageCanvas newPage(Runnable action) {
		Displayable before = current();
		action.run();
		waitFor(() -> current() instanceof PageCanvas && current() != before);
		// the program's thread sets the page right after it shows the canvas
		pause(100);
		screen();
		return (PageCanvas) current();
	}

	/** Chooses the command with this label on the current screen, as its menu would. */
	static void press(String label) {
		// a canvas ignores commands while it paints
		sync();
		Displayable screen = current();
		Command command = command(screen, label);
		if (command == null) {
			fail("no command " + label + " on " + screen.getTitle());
		}
		device().commandAction(command, screen);
	}

	/** The title of the article the current page shows. */
	static String title() {
		try {
			Field f = PageCanvas.class.getDeclaredField("pageIndex");
			f.setAccessible(true);
			return FileBrowser.database.getTitle(f.getInt(current()));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static boolean offers(Displayable screen, String label) {
		return command(screen, label) != null;
	}

	private static Command command(Displayable screen, String label) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			for (Object o : (Vector) m.invoke(screen)) {
				if (((Command) o).getLabel().equals(label)) {
					return (Command) o;
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Selects a hyperlink item of a form, as the device does with its default command. */
	static void select(Item item) {
		try {
			Field f = Item.class.getDeclaredField("defaultCommand");
			f.setAccessible(true);
			Method m = Item.class.getDeclaredMethod("getItemCommandListener");
			m.setAccessible(true);
			((ItemCommandListener) m.invoke(item)).commandAction((Command) f.get(item), item);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses a key through the device's event queue and waits until it is handled. */
	static void key(int keyCode) {
		device().keyPressed(keyCode);
		sync();
	}

	/** Selects link number n of the page with DOWN and follows it with FIRE. */
	static void follow(int n) {
		screen();
		for (int i = 0; i < n; i++) {
			gameKey(Canvas.DOWN);
		}
		gameKey(Canvas.FIRE);
	}

	static void gameKey(int gameAction) {
		key(((Canvas) current()).getKeyCode(gameAction));
	}

	/** Waits until the device's event thread has handled everything queued so far. */
	static void sync() {
		if (current() instanceof Canvas) {
			((Canvas) current()).serviceRepaints();
		}
		onEventThread(() -> { });
	}

	/** Paints the current page on the event thread, as the device does, and returns the picture. */
	static Image screen() {
		PageCanvas page = (PageCanvas) current();
		Image image = Image.createImage(page.getWidth(), page.getHeight());
		onEventThread(() -> page.paint(image.getGraphics()));
		sync();
		return image;
	}

	/**
	 * Runs the action on the device's event thread, after what is queued, and waits for it; what
	 * the action throws fails the test and leaves the event thread running.
	 */
	private static void onEventThread(Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			pause(20);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
