/*
 * Works the shipped base through Phone as a user would. Each test restarts the program with
 * Phone.view, then presses keys, commands and links. It checks titles, PageCanvas fields such as
 * linkCount, lineStarts, depth, showingImage and marqueeOffset, and pixels of pictures painted by
 * Phone.screen. The header colour read at (1, 5) is the reference for full screen, turned page and
 * banner checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of shared/NOTES.md, run on the shipped base as a user runs them. */
public class PageTest {

	/**
	 * Counts the pixels of exactly this colour, compared on the 24 bits that Phone.pixel keeps.
	 */
	private static int count(Image screen, int rgb) {
		int n = 0;
		for (int y = 0; y < screen.getHeight(); y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				if (Phone.pixel(screen, x, y) == rgb) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void viewOpensMainMenu() {
		Phone.view();
		assertEquals("MainMenu", Phone.title());
	}

	@Test
	public void pageHasItsHeaderAndItsLinksWithTheSelectedOneInRed() {
		PageCanvas page = Phone.view();
		Image screen = Phone.screen();
		assertEquals(250, Phone.pixel(screen, 1, 5));
		assertEquals(8, page.linkCount);
		// The selected link is drawn in pure red.
		assertTrue(count(screen, 0xff0000) > 0);
	}

	@Test
	public void linksAreFollowedAndPreviousGoesBack() {
		PageCanvas page = Phone.view();
		Phone.follow(4);
		assertEquals("History", Phone.title());
		assertTrue(Phone.offers(page, "previous"));
		Phone.screen();
		Phone.gameKey(Canvas.RIGHT);
		// RIGHT moves the start of the shown lines forward at the current depth, and LEFT returns
		// it to 0.
		assertTrue(page.lineStarts[page.depth] > 0);
		Phone.gameKey(Canvas.LEFT);
		assertEquals(0, page.lineStarts[page.depth]);
		Phone.press("previous");
		assertEquals("MainMenu", Phone.title());
		Phone.open("Plain", "no links here ");
		Phone.open("Start", "Animals Plain ");
		// follow(1) selects the second word, Plain, and opens it. FIRE on a page with no links
		// keeps it.
		Phone.follow(1);
		Phone.gameKey(Canvas.FIRE);
		assertEquals("Plain", Phone.title());
	}

	@Test
	public void searchListsMatchesAndOpensThePageAtTheTerm() {
		Phone.view();
		// Key '7' opens the search form.
		Phone.key('7');
		Form form = Phone.form();
		((TextField) form.get(0)).setString("harbour");
		PageCanvas results = Phone.newPage(() -> Phone.press("Search"));
		assertEquals("harbour", Phone.title());
		assertEquals(2, results.linkCount);
		Phone.follow(1);
		assertEquals("History", Phone.title());
		String text = FileBrowser.database.getText(FileBrowser.database.findPage("History"));
		// The stored text marks line breaks with a backslash, so the page must open at the last
		// backslash before the first "harbour".
		assertEquals(text.lastIndexOf('\\', text.indexOf("harbour")),
				results.lineStarts[results.depth]);
	}

	@Test
	public void backOnAPageOpensTheSearchForm() {
		Phone.view();
		Phone.press("Back");
		assertEquals("Knowledge Base", Phone.form().getTitle());
	}

	@Test
	public void mainOnAPageOpensMainMenu() {
		Phone.view();
		Phone.gameKey(Canvas.FIRE);
		assertEquals("Animals", Phone.title());
		Phone.newPage(() -> Phone.press("main"));
		assertEquals("MainMenu", Phone.title());
	}

	@Test
	public void exitOnTheSearchFormEndsTheProgram() {
		Phone.view();
		FileBrowser browser = Phone.browser();
		Phone.key('7');
		Phone.form();
		Phone.press("Exit");
		// Exit ends the program, so the current program stops being this browser.
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != browser);
	}

	@Test
	public void poundSwitchesBetweenMainMenuAndTheBasePage() {
		Phone.view();
		Phone.newPage(() -> Phone.key('#'));
		// '#' shows page 0, whose title is the base's name.
		assertEquals(FileBrowser.database.getTitle(0), Phone.title());
		Phone.newPage(() -> Phone.key('#'));
		assertEquals("MainMenu", Phone.title());
	}

	@Test
	public void nineTogglesFullScreenAndStarTurnsThePage() {
		PageCanvas page = Phone.view();
		Phone.key('9');
		Image full = Phone.screen();
		assertNotEquals(250, Phone.pixel(full, 1, 5));
		Phone.key('9');
		Phone.key('*');
		Image turned = Phone.screen();
		// '*' turns the page, so the header is read at the right edge instead of the left.
		assertEquals(250, Phone.pixel(turned, page.getWidth() - 3, 5));
		assertNotEquals(250, Phone.pixel(turned, 1, 5));
		Phone.key('*');
		assertEquals(250, Phone.pixel(Phone.screen(), 1, 5));
	}

	@Test
	public void fireOnANumberHandsATelLinkToThePhone() {
		List<String> requests = Phone.platformRequests();
		Phone.view();
		Phone.follow(3);
		assertEquals("Contact", Phone.title());
		Phone.follow(0);
		Phone.waitFor(() -> requests.contains("tel:0612345678"));
	}

	@Test
	public void aSquareImageStandsBelowTheTextBeforeIt() {
		PageCanvas page = Phone.view();
		Phone.follow(2);
		assertEquals("Gallery", Phone.title());
		Image screen = Phone.screen();
		int top = 0;
		// Scans the middle column downward for the first pixel of the image colour. It must come
		// at least three lines from the top, below the text.
		while (Phone.pixel(screen, page.getWidth() / 2, top) != 0xc0c0c0) {
			top++;
		}
		assertTrue(top >= 3 * page.lineHeight);
	}

	@Test
	public void thePubLinkLeadsToAPageWhoseBannerTakesThePlaceOfTheHeader() {
		Phone.view();
		Phone.follow(6);
		assertEquals("News", Phone.title());
		Phone.follow(0);
		assertEquals("Sponsor", Phone.title());
		assertEquals(0xc0c0c0, Phone.pixel(Phone.screen(), 1, 5));
		FileBrowser.database.addArticle("Board", "admin", "200803151230", "Animals ",
				"pub[Web] ban[none.png]");
		Phone.open("Notice", "Board ");
		Phone.follow(0);
		assertTrue(count(Phone.screen(), 100) > 0);
		FileBrowser.database.addArticle("Shop", "admin", "200803151230", "Kiosk ",
				"pub[http://localhost/a-rather-long-address]");
		FileBrowser.database.addArticle("Kiosk", "admin", "200803151230", "Animals ", "pub[Web]");
		PageCanvas page = Phone.open("Mall", "Shop ");
		Phone.follow(0);
		// An address too long for the banner scrolls, so marqueeOffset keeps growing.
		Phone.waitFor(() -> page.marqueeOffset > 3);
		Phone.follow(1);
		assertEquals(250, Phone.pixel(Phone.screen(), 1, 5));
	}

	@Test
	public void fireOnAThumbnailShowsTheImageScaledToTheScreenAndFireReturns() {
		PageCanvas page = Phone.view();
		Phone.follow(2);
		Phone.follow(1);
		assertEquals(1, page.showingImage);
		Image screen = Phone.screen();
		int height = 100 * page.getWidth() / 300;
		// The shown image sits on the bottom edge at the thumbnail's reduced height, with white
		// just above it.
		assertEquals(0xc0c0c0, Phone.pixel(screen, page.getWidth() - 5, page.getHeight() - height));
		assertEquals(0xffffff, Phone.pixel(screen, page.getWidth() - 5, page.getHeight() - height - 1));
		Phone.gameKey(Canvas.FIRE);
		assertEquals(0, page.showingImage);
		Phone.open("Broken", "[img|none.png] ");
		Phone.gameKey(Canvas.FIRE);
		Phone.press("Back");
		// Back from a page whose image could not be loaded opens the search form.
		assertEquals("Knowledge Base", Phone.form().getTitle());
	}

	@Test
	public void categoryShowsTheLinksOfAnArticleAndOpensThem() {
		Phone.view();
		Phone.browser().showCategory("MainMenu");
		Form form = Phone.form();
		StringItem animals = (StringItem) form.get(0);
		assertEquals("Animals", animals.getLabel());
		// createItems gives HYPERLINK where the target is an article, and the overriding
		// getAppearanceMode reports that mode back. Item 7 is plain.
		assertEquals(Item.HYPERLINK, animals.getAppearanceMode());
		assertEquals(Item.PLAIN, ((StringItem) form.get(7)).getAppearanceMode());
		// Invokes the item's listener with its default command, as the device does on selection.
		Phone.select(animals);
		Phone.waitFor(() -> Phone.current() != form);
		assertEquals("Gallery", ((Form) Phone.current()).get(0).getLabel());
	}
}
