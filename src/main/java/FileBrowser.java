/*
 * A MIDlet that opens with a form showing a scaled logo and a file name field, then reads a
 * bundled binary article file into the shared static ArticleDatabase and shows articles on a
 * PageCanvas. Command handlers set selectedIndex and start a new thread on run(), which builds a
 * fresh canvas and shows the page at that index. loadFile maps a media path to a MIME type, hands
 * unknown web links to the platform, or plays the media from a URL or bundled resource. When
 * playback ends or fails, it frees the player, stream and form, finds the article again by the
 * title kept in titleField, and restarts run(). The database must be loaded before run(),
 * runSearch, togglePrevious or showCategory are used.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.GUIControl;
import javax.microedition.midlet.MIDlet;

public class FileBrowser extends MIDlet implements CommandListener,
		ItemCommandListener, PlayerListener, Runnable {

	/**
	 * Incremented by each run(); startApp shows the start screen only while it is still zero.
	 */
	private int runCount = 0;
	/**
	 * Article index that run() passes to PageCanvas.setPage; handlers set it before starting the
	 * thread.
	 */
	public int selectedIndex;
	/**
	 * togglePrevious switches selectedIndex between this and database.defaultIndex().
	 */
	public int previousIndex = 1;
	TextField fileNameField;
	public static String searchQuery;
	public static String pendingName;
	/**
	 * When 1, the exit command goes back to previousForm instead of ending the MIDlet.
	 */
	int backState = 0;
	/**
	 * 2 marks video playback started by loadFile, for which playerUpdate brings the page back at
	 * end or close; 0 means no page restart.
	 */
	int playerState = 0;

	private PageCanvas knowledgeCanvas;
	Form form;
	int screenMode;
	public String startColor;
	public String headerColor;
	public int[] history;
	public int level;
	private Form previousForm;
	int articleCount;
	/**
	 * Shared static store, replaced by the view and ok commands and cleared on exit.
	 */
	static ArticleDatabase database;
	/**
	 * Default command of hyperlink items built by showCategory, handled by the item-level
	 * commandAction.
	 */
	private static final Command goCommand = new Command("Go", Command.ITEM, 1);
	Player player;
	private Command viewCommand;
	private Command searchCommand;
	GUIControl guiControl;
	int searchMode;
	private Command openCommand;
	private Command newCommand;
	private Command okCommand;
	Item videoItem;
	Command endPlayerCommand;
	Command endVideoCommand;
	Command playCommand;
	private Command confirmCommand;
	private Command backCommand;
	private Command nextCommand;
	private Command exitCommand;
	private TextField searchInput;
	private TextField titleField;
	InputStream inputStream;
	public Image wikiLogo;
	Image noteIcon;
	Image bubbleIcon;
	Image cameraIcon;
	Image upIcon;
	Image downIcon;
	Image globeIcon;
	Date startDate;

	public FileBrowser() {
		screenMode = 0;
		startColor = "16777215";
		headerColor = "250";
		history = new int[100];
		level = 1;
		viewCommand = new Command("view", Command.ITEM, 1);
		searchCommand = new Command("Search", Command.BACK, 1);
		searchMode = 0;
		openCommand = new Command("Open", Command.BACK, 1);
		newCommand = new Command("New", Command.ITEM, 1);
		okCommand = new Command("Ok", Command.ITEM, 1);
		endPlayerCommand = new Command("end player", Command.ITEM, 1);
		endVideoCommand = new Command("end player", Command.ITEM, 1);
		playCommand = new Command("play", Command.ITEM, 1);
		confirmCommand = new Command("OK", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 2);
		nextCommand = new Command("next", Command.ITEM, 1);
		exitCommand = new Command("Exit", Command.EXIT, 3);

		startDate = new Date();
		System.out.println(Runtime.getRuntime().freeMemory());
		try {
			// Each icon failure is swallowed so construction goes on; a missing icon leaves its
			// field null.
			globeIcon = Image.createImage("/icons/globe.png");
		} catch (IOException ex) {
			globeIcon = null;
		}
		try {
			noteIcon = Image.createImage("/icons/note1.PNG");
		} catch (IOException ex) {
		}
		try {
			cameraIcon = Image.createImage("/icons/camera.PNG");
		} catch (IOException ex) {
		}
		try {
			upIcon = Image.createImage("/icons/haut.PNG");
		} catch (IOException ex) {
		}
		try {
			downIcon = Image.createImage("/icons/bas.PNG");
		} catch (IOException ex) {
		}
		try {
			bubbleIcon = Image.createImage("/icons/bulle.png");
		} catch (IOException ex) {
		}
		try {
			wikiLogo = Image.createImage("/icons/wikimobile.PNG");
		} catch (IOException ex) {
			System.out.println("ca marche pas");
			wikiLogo = null;
		}
	}

	public void startApp() {
		System.out.println("debutfile");
		// On a resume after a page was shown, that page stays on the display.
		if (runCount == 0) {
			showStartScreen();
		}
	}

	/**
	 * Matches by case-sensitive suffix with no dot check, so "clip.MP3" gives "inconnu", the
	 * marker that loadFile treats as an unknown type.
	 */
	private static String getMimeType(final String filename) throws Exception {
		final String mimeType;

		if (filename.endsWith("mp3")) {
			mimeType = "audio/mpeg";
		} else if (filename.endsWith("3gp")) {
			mimeType = "video/3gpp";
		} else if (filename.endsWith("mid")) {
			mimeType = "audio/midi";
		} else if (filename.endsWith("amr")) {
			mimeType = "audio/amr";
		} else if (filename.endsWith("wav")) {
			mimeType = "audio/x-wav";
		} else if (filename.endsWith("mpg")) {
			mimeType = "video/mpeg";
		} else if (filename.endsWith("gif")) {
			mimeType = "image/gif";
		} else {
			mimeType = "inconnu";
		}

		return mimeType;
	}

	/**
	 * Expects database to be loaded. The current screen's listener is detached first so no
	 * commands arrive while loading. The canvas is dropped to free memory for the player.
	 */
	final void loadFile(String path, String fileName, int articleIndex) throws Exception {
		Display.getDisplay(this).getCurrent().setCommandListener(null);
		knowledgeCanvas = null;
		System.gc();
		System.out.println("nom du fichier " + fileName);
		System.out.println("url \u00e0 charger" + path);

		form = new Form(fileName);
		final String mimeType;

		// Keeps the article title so each recovery path can find its index again through
		// database.indexOf.
		titleField = new TextField("Article Title", database.getTitle(articleIndex), 256,
				TextField.ANY);

		mimeType = getMimeType(path);
		System.out.println("type = " + mimeType + "  " + path);
		// For web links, an unknown type is passed to platformRequest and the method returns; a
		// known type gets a player built from the URL. Creation errors return without playing.
		if (path.startsWith("http")) {
			try {
				if (mimeType.equals("inconnu")) {
					try {
						platformRequest(path);
					} catch (ConnectionNotFoundException ex) {
					}
					return;
				} else {
					player = Manager.createPlayer(path);
				}
			} catch (IOException ex) {
				return;
			} catch (MediaException ex) {
				return;
			}
		} else {

			try {
				inputStream = null;
				System.gc();
				System.out.println("on est avant is");
				// Only the last path segment is kept and read from /icons, e.g.
				// "media/songs/a.mid" becomes "/icons/a.mid". A path with no '/' makes
				// substring(-1) throw, and the Exception branch below handles it.
				inputStream = this.getClass().getResourceAsStream(
						"/icons"
								+ path.substring(path.lastIndexOf('/'),
										path.length()));
				System.out.println("on est apres is");
				player = Manager.createPlayer(inputStream, mimeType);
				System.out.println("on est apres is");
			} catch (OutOfMemoryError e) {
				System.out.println("pb memoire");
				playerState = 0;
				try {
					inputStream.close();
					player.close();
				} catch (Exception closeEx) {
					System.out.println("pb close");
				}
				System.out.println("is close");
				System.out.println(titleField.getString());
				selectedIndex = database.indexOf(titleField.getString());
				Display.getDisplay(this).getCurrent()
						.removeCommand(endPlayerCommand);
				form = null;
				player = null;
				inputStream = null;
				System.gc();
				System.out.println("gc close");
				Thread t3 = new Thread(this);
				t3.start();
				return;

			} catch (Exception e) {
				System.out.println("pb memoire");
				playerState = 0;
				try {
					inputStream.close();
					player.close();
				} catch (Exception closeEx) {
					System.out.println("pb close");
				}
				System.out.println("is close");
				System.out.println(titleField.getString());
				selectedIndex = database.indexOf(titleField.getString());
				Display.getDisplay(this).getCurrent()
						.removeCommand(endPlayerCommand);
				form = null;
				player = null;
				inputStream = null;
				System.gc();
				System.out.println("gc close");
				Thread t3 = new Thread(this);
				t3.start();
				return;
			}
		}
		// Registered before realize so END_OF_MEDIA and CLOSED events reach playerUpdate.
		player.addPlayerListener(this);
		try {
			player.realize();
		} catch (OutOfMemoryError e) {
			System.out.println("pb memoire");
			playerState = 0;
			try {
				player.close();
				inputStream.close();
			} catch (Exception closeEx) {
				System.out.println("pb close");
			}
			System.out.println("is close");
			System.out.println(titleField.getString());
			selectedIndex = database.indexOf(titleField.getString());
			Display.getDisplay(this).getCurrent()
					.removeCommand(endPlayerCommand);
			form = null;
			player = null;
			inputStream = null;
			System.gc();
			System.out.println("gc close");
			Thread t3 = new Thread(this);
			t3.start();
			return;
		}
		System.out.println("on est apres is");
		// Visual types are shown only when the player offers a VideoControl.
		// GUIControl.initDisplayMode with USE_GUI_PRIMITIVE returns an Item that goes on the new
		// form, and playMedia then starts playback and shows that form.
		if (mimeType.equals("video/3gpp") || mimeType.equals("image/gif")
				|| mimeType.equals("video/mpeg")) {
			playerState = 2;
			if (player.getControl("VideoControl") != null) {
				System.out.println(Runtime.getRuntime().freeMemory());
				guiControl = (GUIControl) player.getControl("GUIControl");

				System.out.println(Runtime.getRuntime().freeMemory());
				videoItem = (Item) guiControl.initDisplayMode(
						GUIControl.USE_GUI_PRIMITIVE, null);

				System.out.println(Runtime.getRuntime().freeMemory());
				form.addCommand(endVideoCommand);
				form.append(videoItem);
				form.setCommandListener(this);
				playMedia();
			}
		}
		// Audio plays over the current screen, which gets the end player command. playerState
		// stays 0, so the end of audio does not restart the page.
		if (mimeType.equals("audio/mpeg") || mimeType.equals("audio/midi")
				|| mimeType.equals("audio/3gpp")
				|| mimeType.equals("audio/x-wav")
				|| mimeType.equals("audio/amr")) {
			System.out.println("on est apres is");

			Display.getDisplay(this).getCurrent().addCommand(endPlayerCommand);
			Display.getDisplay(this).getCurrent().setCommandListener(this);
			playerState = 0;
			try {
				player.start();
			} catch (OutOfMemoryError e) {
				System.out.println("pb memoire");
				playerState = 0;
				try {
					player.close();
					inputStream.close();
				} catch (Exception closeEx) {
					System.out.println("pb close");
				}
				System.out.println("is close");
				System.out.println(titleField.getString());
				selectedIndex = database.indexOf(titleField.getString());
				Display.getDisplay(this).getCurrent()
						.removeCommand(endPlayerCommand);
				form = null;
				player = null;
				inputStream = null;
				System.gc();
				System.out.println("gc close");
				Thread t3 = new Thread(this);
				t3.start();

			}
		}
	}

	/**
	 * On END_OF_MEDIA or CLOSED, removes the end command, detaches, closes the source and releases
	 * the stream. The fields are nulled inside the try after the stream close, so they stay set
	 * when that close throws, for example on a URL player whose stream is null.
	 */
	public void playerUpdate(final Player source,
			final String value, final Object data) {

		System.out.println(value);
		System.out.println(playerState);
		if ((value == PlayerListener.END_OF_MEDIA)
				|| (value == PlayerListener.CLOSED)) {
			if (playerState == 1) {

				playerState = 0;

			}
			System.out.println("volume 1");
			Display.getDisplay(this).getCurrent()
					.removeCommand(endPlayerCommand);
			source.removePlayerListener(this);
			source.close();

			try {
				inputStream.close();
				inputStream = null;
				videoItem = null;
				player = null;
				guiControl = null;
				form = null;
				System.gc();
			} catch (Exception ex) {
				System.out.println("ca merde");
			}
			// Resetting to 0 before starting the thread means a later CLOSED event for the same
			// player does not start a second page thread.
			if (playerState == 2) {
				playerState = 0;
				selectedIndex = database.indexOf(titleField.getString());
				form = null;
				player = null;
				inputStream = null;
				System.gc();
				Thread t4 = new Thread(this);
				t4.start();
			}
		}
		if (value == PlayerListener.SIZE_CHANGED) {
			System.out.println("volume 3");
		}
		if (value == PlayerListener.VOLUME_CHANGED) {
			System.out.println("volume 2");
		}
	}

	/**
	 * Shows the form only after start succeeds; on failure it runs the same cleanup and page
	 * restart as loadFile's recovery.
	 */
	public final void playMedia() {
		System.out.println("on est dans jouer");
		try {
			player.start();
			Display.getDisplay(this).setCurrent(form);
		} catch (Exception e) {
			player.close();
			playerState = 0;
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
			selectedIndex = database.indexOf(titleField.getString());
			Display.getDisplay(this).getCurrent()
					.removeCommand(endPlayerCommand);
			form = null;
			player = null;
			inputStream = null;
			System.gc();
			Thread t2 = new Thread(this);
			t2.start();
		}
	}

	public final void showStartScreen() {
		form = new Form("Getting Knowledge Base");
		System.out.println(form.getWidth());
		System.out.println(form.getHeight());
		// Stretches the logo to the form's full width and height.
		form.append(scaleImage(wikiLogo, form.getWidth(), form.getHeight()));
		fileNameField = new TextField("File Name", null, 256, TextField.ANY);
		form.append(fileNameField);
		form.addCommand(viewCommand);
		form.addCommand(okCommand);
		Display.getDisplay(this).setCurrent(form);
		form.setCommandListener(this);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Nearest-neighbour scaling done as a 5 x 5 grid, so only one source block sits in the buffer
	 * at a time. E.g. 100x50 to 240x80 gives blocks of 20x10 source and 48x16 target. For c=1,
	 * r=2, x=10, y=5: xx=58, q=32, z=5*10/16=3, p0=20*3+10*20/48=64, so target (58,37) takes
	 * source (24,23).
	 */
	public static Image scaleImage(final Image image, final int targetWidth,
			final int targetHeight) {

		// the image is copied in 5 x 5 fragments to keep the pixel buffer small
		final int part = 5;
		final int wFragmentDiv = image.getWidth() / part;
		final int hFragmentDiv = image.getHeight() / part;
		final int targetWidthDiv = targetWidth / part;
		final int targetHeightDiv = targetHeight / part;
		// Sized for one block; getRGB uses wFragmentDiv as scanlength, so the block is packed with
		// no gaps.
		final int[] pixels = new int[image.getWidth() * image.getHeight()
				/ (part * part)];
		// Starts at zero, and the image is created with alpha, so target rows or columns past 5 *
		// targetWidthDiv stay transparent: width 242 leaves columns 240 and 241 empty. Source
		// remainders past 5 blocks are not sampled.
		final int[] tmpPixels = new int[targetWidth * targetHeight];

		for (int c = 0; c < part; c++) {
			final int c0 = c * wFragmentDiv;
			for (int r = 0; r < part; r++) {
				final int r0 = r * hFragmentDiv;
				image.getRGB(pixels, 0, wFragmentDiv, c0, r0,
						wFragmentDiv, hFragmentDiv);
				System.gc();
				for (int y = 0; y < targetHeightDiv; y++) {
					final int q = r * targetHeightDiv;
					final int z = y * hFragmentDiv / targetHeightDiv;
					for (int x = 0; x < targetWidthDiv; x++) {
						final int xx = x + c * targetWidthDiv;
						final int p0 = wFragmentDiv * z + x
								* wFragmentDiv
								/ targetWidthDiv;
						tmpPixels[xx + targetWidth * (y + q)] = pixels[p0];
					}
				}
			}
		}

		System.gc();
		final Image scaledImage = Image.createRGBImage(tmpPixels, targetWidth,
				targetHeight, true);
		System.gc();
		return scaledImage;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == playCommand) {
			playMedia();
		} else if (command == viewCommand) {
			// Builds a fresh database, loads the bundled file, seeds a MainMenu article when it
			// held none, selects MainMenu and starts the page thread at maximum priority.
			database = new ArticleDatabase(this, "vide");
			loadArticles();
			if (articleCount == 0) {
				database.addArticle(
						"MainMenu",
						"Vantrel",
						formatDate(startDate.toString()),
						"Base Vide", " ");
				database.addDate("MainMenu", formatDate(startDate.toString()));
			}
			selectedIndex = database.indexOf("MainMenu");
			previousIndex = selectedIndex;
			System.out.println("debut");
			System.out.println(selectedIndex);
			Thread t = new Thread(this);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
			System.out.println("debut");
		} else if (command == openCommand) {
			wikiLogo = null;
			form = null;
			System.gc();
			System.out.println(Runtime.getRuntime().freeMemory());
		} else if (command == newCommand) {
			wikiLogo = null;
		} else if (command == okCommand) {
			// Acts only on names ending in .wmb, but loadArticles always reads the fixed
			// /icons/a2.wmb. Here the MainMenu date is added even when articles were loaded, and
			// the database runs on its own thread alongside the page thread.
			if (fileNameField.getString().endsWith(".wmb")) {
				Display.getDisplay(this).getCurrent().removeCommand(newCommand);
				Display.getDisplay(this).getCurrent()
						.removeCommand(openCommand);
				database = new ArticleDatabase(this, "vide");
				loadArticles();
				if (articleCount == 0) {
					database.addArticle(
							"MainMenu",
							"Vantrel",
							formatDate(startDate.toString()),
							"Base Vide", " ");

				}
				database.addDate("MainMenu", formatDate(startDate.toString()));

				selectedIndex = database.indexOf("MainMenu");

				Thread t2 = new Thread(database);
				t2.start();
				Thread t1 = new Thread(this);
				t1.start();
			}
		} else if (command == endPlayerCommand) {
			// Closing the player also sends CLOSED to playerUpdate, which runs its own cleanup;
			// playerState 0 keeps it from restarting the page.
			player.close();
			playerState = 0;
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
			System.out.println("c'est dabs file browser");
			player = null;
			inputStream = null;

			System.gc();
		} else if (command == endVideoCommand) {
			// Same cleanup as a playback failure, then the article named in titleField is shown
			// again.
			player.close();
			playerState = 0;
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
			selectedIndex = database.indexOf(titleField.getString());
			Display.getDisplay(this).getCurrent()
					.removeCommand(endPlayerCommand);
			form = null;
			player = null;
			inputStream = null;
			System.gc();
			Thread t2 = new Thread(this);
			t2.start();
		} else if (command == searchCommand) {
			// Stores the query in the static field that runSearch reads, and strips this screen's
			// commands before the search.
			searchQuery = searchInput.getString();
			Display.getDisplay(this).getCurrent().removeCommand(searchCommand);
			Display.getDisplay(this).getCurrent().removeCommand(backCommand);
			Display.getDisplay(this).getCurrent().removeCommand(exitCommand);
			form = null;
			System.gc();
			runSearch();

		} else if (command == confirmCommand) {
			// Both outcomes keep the current screen; an empty name gets an alert that stays until
			// dismissed.
			String fileName = searchInput.getString();
			if (fileName != null && !fileName.equals("")) {
				Display.getDisplay(this).getCurrent()
						.removeCommand(confirmCommand);
				Display.getDisplay(this).getCurrent().removeCommand(backCommand);

			} else {
				Alert alert = new Alert("Error!",
						"File Name is empty. Please provide file name", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(this).setCurrent(alert);
			}
		} else if (command == backCommand) {
			Display.getDisplay(this).getCurrent().removeCommand(backCommand);
		} else if (command == nextCommand) {
			runSearch();
		} else if (command == exitCommand) {
			if (backState == 1) {
				backState = 0;
				Display.getDisplay(this).setCurrent(previousForm);
			} else {

				Display.getDisplay(this).getCurrent()
						.removeCommand(searchCommand);
				Display.getDisplay(this).getCurrent().removeCommand(exitCommand);
				database = null;
				System.gc();
				destroyApp(false);
			}
		}
	}

	/**
	 * Expects the Date.toString layout "EEE MMM dd HH:mm:ss zzz yyyy" and returns yyyyMMddHHmm:
	 * year from the last four characters, month from the abbreviation, then day, hour and minute,
	 * with seconds and zone dropped. An unknown month leaves month null, which concatenates as
	 * "null"; text shorter than 16 characters throws.
	 */
	public static String formatDate(final String dateText) {
		String month = null;
		String date = null;
		final String year;
		final String monthName;
		System.out.println(dateText);
		year = dateText.substring((dateText.length() - 4), dateText.length());
		monthName = dateText.substring(4, 7);
		System.out.println(monthName);
		date = dateText.substring(8, 10);
		date += dateText.substring(11, 13);
		date += dateText.substring(14, 16);
		if (monthName.equals("Jan")) {
			month = "01";
		} else if (monthName.equals("Feb")) {
			month = "02";
		} else if (monthName.equals("Mar")) {
			month = "03";
		} else if (monthName.equals("Apr")) {
			month = "04";
		} else if (monthName.equals("May")) {
			month = "05";
		} else if (monthName.equals("Jun")) {
			month = "06";
		} else if (monthName.equals("Jul")) {
			month = "07";
		} else if (monthName.equals("Aug")) {
			month = "08";
		} else if (monthName.equals("Sep")) {
			month = "09";
		} else if (monthName.equals("Oct")) {
			month = "10";
		} else if (monthName.equals("Nov")) {
			month = "11";
		} else if (monthName.equals("Dec")) {
			month = "12";
		}
		date = year + month + date;
		System.out.println(date + dateText);
		return date;
	}

	/**
	 * Reads an int count, then six UTF strings per article (title, text, author, date, last date,
	 * extra). Next comes an int n, where 1000 or more is reduced by 1000 (1012 becomes 12), then n
	 * UTF strings that are skipped, then n pairs of int size and UTF name. Only names ending in
	 * jpg, png or JPG are registered.
	 */
	public final void loadArticles() {

		String title;
		String text;
		String author;
		String date;
		String lastDate;
		String extra;
		String imageName;
		int imageSize;
		int descriptionEntries = 0;

		InputStream resourceStream = null;
		try {
			// Detaches the current screen's listener so its commands cannot fire while the file is
			// being read.
			Display.getDisplay(this).getCurrent().setCommandListener(null);

			resourceStream = this.getClass().getResourceAsStream("/icons/a2.wmb");
			DataInputStream in = new DataInputStream(resourceStream);
			articleCount = in.readInt();
			// each article is stored as six strings
			for (int i = 1; i <= articleCount; i++) {
				title = in.readUTF();
				text = in.readUTF();
				author = in.readUTF();
				date = in.readUTF();
				lastDate = in.readUTF();
				extra = in.readUTF();
				database.addArticle(title, author, date, text, extra);
				database.addDate(title, lastDate);
			}
			descriptionEntries = in.readInt();
			if (descriptionEntries >= 1000) {
				descriptionEntries -= 1000;
			}

			System.out.println("on a charge les articles");
			System.out.println(descriptionEntries);

			// the descriptions are read but not kept
			for (int i = 1; i <= descriptionEntries; i++) {
				in.readUTF();
			}

			if (descriptionEntries != 0) {
				for (int i = 1; i <= descriptionEntries; i++) {
					imageSize = in.readInt();
					System.out.println("longueur");
					System.out.println(imageSize);
					imageName = in.readUTF();
					System.out.println(imageName);
					if (imageName.endsWith("jpg") || imageName.endsWith("png")
							|| imageName.endsWith("JPG")) {
						database.addImage(imageName, imageSize);
					}
					System.gc();
				}

			}
			in.close();
			resourceStream.close();
			System.out.println("on a ferme le fichier i,");
		} catch (IOException ex) {
			System.out.println("y a un pb2");
		}
		System.gc();
	}

	public final void showSearchForm() {
		form = new Form("Knowledge Base");

		searchInput = new TextField("Search", null, 256, TextField.ANY);
		form.append(searchInput);
		form.addCommand(searchCommand);
		try {
			// Reloaded here because run() clears wikiLogo.
			wikiLogo = Image.createImage("/icons/wikimobile.PNG");
		} catch (IOException ex) {
			System.out.println("ca marche pas");

		}
		// Logo band is scaled to two pixels wider than the form and 80 pixels high.
		ImageItem adspaceItem = new ImageItem("", scaleImage(wikiLogo,
				form.getWidth() + 2, 80), ImageItem.LAYOUT_CENTER, "pub",
				Item.HYPERLINK);
		form.append(adspaceItem);
		form.addCommand(exitCommand);
		form.setCommandListener(this);

		searchMode = 1;
		screenMode = 1;
		Display.getDisplay(this).setCurrent(form);
	}

	/**
	 * The item's label is used as the category key.
	 */
	public void commandAction(final Command command, final Item item) {
		if (command == goCommand) {
			final String label = item.getLabel();
			showCategory(label);
		}
	}

	public final void showCategory(final String label) {
		Display display = Display.getDisplay(this);
		final Form f;

		// Only items 1 to 9 are shown, so the array must hold at least ten entries; entry 0 is
		// skipped.
		final StringItem[] items = database.createItems(database.findLabel(label));
		f = new Form("base");

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		for (int i = 1; i < 10; i++) {
			items[i].setFont(font);
			f.append(items[i]);
			if (items[i].getAppearanceMode() == Item.HYPERLINK) {
				items[i].setDefaultCommand(goCommand);
				items[i].setItemCommandListener(this);
			}
		}
		f.addCommand(backCommand);
		f.addCommand(exitCommand);
		f.addCommand(nextCommand);
		f.setCommandListener(this);
		display.setCurrent(f);
		display.getCurrent().addCommand(
				nextCommand);
	}

	/**
	 * Repeated calls alternate between previousIndex and the default article, unless the two are
	 * equal.
	 */
	public final void togglePrevious() {
		if (selectedIndex == previousIndex) {
			selectedIndex = database.defaultIndex();
		} else {
			selectedIndex = previousIndex;
		}
		Thread t = new Thread(this);
		t.start();

	}

	/**
	 * Uses the static searchQuery that the search command stored.
	 */
	public final void runSearch() {
		selectedIndex = database.search(searchQuery);
		Thread t = new Thread(this);
		t.start();

	}

	/**
	 * Runs on its own thread each time; it drops the logo, form and old canvas before building a
	 * new PageCanvas, and sets the page only after the canvas is on the display.
	 */
	public void run() {
		runCount++;
		wikiLogo = null;
		form = null;
		knowledgeCanvas = null;
		System.gc();

		System.out.println("ok run");
		knowledgeCanvas = new PageCanvas(this);
		System.out.println("ok");
		Display.getDisplay(this).setCurrent(knowledgeCanvas);
		knowledgeCanvas.setPage(selectedIndex);
	}

}
