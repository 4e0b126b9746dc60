import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * The knowledge base: articles numbered from 1 in the order added. Number 0 is the base's own
 * page, which search rewrites into a results page; it is also the answer for "no such page".
 */
public class ArticleDatabase implements Runnable {

	private FileBrowser browser;
	private String name;
	private Vector titles = new Vector();
	private Vector texts = new Vector();
	private Vector dates = new Vector();
	private Vector extras = new Vector();
	/** Image file name to its length in bytes. */
	private Hashtable images = new Hashtable();

	public ArticleDatabase(FileBrowser browser, String name) {
		this.browser = browser;
		this.name = name;
		addArticle(name, null, FileBrowser.formatDate(new Date().toString()), "", "");
	}

	public void addArticle(String title, String author, String date,
			String text, String extra) {
		titles.addElement(title);
		texts.addElement(text);
		dates.addElement(date);
		extras.addElement(extra);
	}

	/** Sets the last-modified date of the article with that title. */
	public void addDate(String title, String date) {
		int i = indexOf(title);
		if (i != 0) {
			dates.setElementAt(date, i);
		}
	}

	public void addImage(String imageName, int size) {
		images.put(imageName, new Integer(size));
	}

	public String getTitle(int i) {
		return (String) titles.elementAt(i);
	}

	public String getText(int i) {
		return (String) texts.elementAt(i);
	}

	public String getDate(int i) {
		return (String) dates.elementAt(i);
	}

	public String getLinks(int i) {
		return (String) extras.elementAt(i);
	}

	/** The number of the article with exactly that title, 0 when there is none. */
	public int indexOf(String title) {
		for (int i = 1; i < titles.size(); i++) {
			if (titles.elementAt(i).equals(title)) {
				return i;
			}
		}
		return 0;
	}

	public int findPage(String title) {
		return indexOf(title);
	}

	public int findLabel(String label) {
		return indexOf(label);
	}

	public int defaultIndex() {
		return 0;
	}

	/**
	 * Answers the article whose title equals the query ignoring case. Otherwise page 0 becomes the
	 * list of the articles whose title or text holds the query, and the answer is 0.
	 */
	public int search(String query) {
		String q = query.toLowerCase();
		String results = "";
		for (int i = 1; i < titles.size(); i++) {
			String title = getTitle(i).toLowerCase();
			if (title.equals(q)) {
				return i;
			}
			if (title.indexOf(q) != -1 || getText(i).toLowerCase().indexOf(q) != -1) {
				results += "[[" + getTitle(i) + "]]\\n";
			}
		}
		titles.setElementAt(query, 0);
		texts.setElementAt(results, 0);
		return 0;
	}

	/** An http address or a name holding a '/' stays; any other file goes under the base's name. */
	public String resolvePath(String file) {
		if (file.startsWith("http") || file.indexOf('/') != -1) {
			return file;
		}
		return name + "/" + file;
	}

	/**
	 * Reads a recorded image, reduced to the screen's width and half its height, and turned by
	 * transform (0, Sprite.TRANS_ROT90 or Sprite.TRANS_ROT270).
	 */
	public Image loadImage(String imageName, int transform) throws IOException {
		Integer size = (Integer) images.get(imageName);
		if (size == null) {
			throw new IOException(imageName);
		}
		String path = resolvePath(imageName);
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
				"/icons" + path.substring(path.lastIndexOf('/'))));
		byte[] data = new byte[size.intValue()];
		in.readFully(data);
		in.close();
		Image image = Image.createImage(data, 0, data.length);
		int width = image.getWidth();
		int height = image.getHeight();
		Displayable screen = Display.getDisplay(browser).getCurrent();
		if (width > screen.getWidth()) {
			height = height * screen.getWidth() / width;
			width = screen.getWidth();
		}
		if (height > screen.getHeight() / 2) {
			width = width * (screen.getHeight() / 2) / height;
			height = screen.getHeight() / 2;
		}
		if (width != image.getWidth() || height != image.getHeight()) {
			image = FileBrowser.scaleImage(image, width, height);
		}
		if (transform != 0) {
			image = Image.createImage(image, 0, 0, width, height, transform);
		}
		return image;
	}

	/**
	 * Item 0 is the title, then one item per [[...]] link of the text, labelled with its target,
	 * a hyperlink where the target is an article; plain empty items fill up to 10.
	 */
	public StringItem[] createItems(int i) {
		Vector items = new Vector();
		items.addElement(new StringItem(null, getTitle(i)));
		String text = getText(i);
		int start = text.indexOf("[[");
		while (start != -1) {
			int end = text.indexOf("]]", start);
			if (end == -1) {
				break;
			}
			String link = text.substring(start + 2, end);
			String target = link.substring(link.indexOf('|') + 1);
			final int mode = findPage(target) != 0 ? Item.HYPERLINK : Item.PLAIN;
			items.addElement(new StringItem(target, target, mode) {
				// MicroEmulator's StringItem answers PLAIN whatever mode it was given.
				public int getAppearanceMode() {
					return mode;
				}
			});
			start = text.indexOf("[[", end);
		}
		while (items.size() < 10) {
			items.addElement(new StringItem(null, ""));
		}
		StringItem[] result = new StringItem[items.size()];
		items.copyInto(result);
		return result;
	}

	/** Makes page 0 the list of every article. */
	public void run() {
		search("");
	}
}
