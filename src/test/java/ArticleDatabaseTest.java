/*
 * Checks ArticleDatabase in two ways: a small base built in memory, with no browser, tests search,
 * dates, page lookup and path resolution. Image loading instead runs on the started program's
 * base, because loadImage sizes each image from the display's current screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class ArticleDatabaseTest {

	/**
	 * Page 0 is created by the constructor and titled "vide", so the three articles added here are
	 * numbers 1 to 3, and Boats is 2.
	 */
	private static ArticleDatabase base() {
		ArticleDatabase base = new ArticleDatabase(null, "vide");
		base.addArticle("MainMenu", "admin", "200803151230", "See [[Boats]].", " ");
		base.addArticle("Boats", "admin", "200803151230", "Boats sail from the harbour.", " ");
		base.addArticle("Harbour", "admin", "200803151230", "Quays.", " ");
		return base;
	}

	@Test
	public void searchAnswersAnExactTitleIgnoringCase() {
		ArticleDatabase base = base();
		// "boats" equals Boats' lowercased title, so search returns 2 before writing page 0, and
		// page 0 keeps the base name.
		assertEquals(2, base.search("boats"));
		assertEquals("vide", base.getTitle(0));
	}

	@Test
	public void searchListsTitleAndTextMatchesOnPageZero() {
		ArticleDatabase base = base();
		// "harb" is found in Boats' text and in the title Harbour, but not in MainMenu. Both links
		// are listed in article order, and the query is stored as typed.
		assertEquals(0, base.search("HARB"));
		assertEquals("HARB", base.getTitle(0));
		assertEquals("[[Boats]]\\n[[Harbour]]\\n", base.getText(0));
		// A query with no match still rewrites page 0, and its text becomes empty.
		assertEquals(0, base.search("nothing"));
		assertEquals("", base.getText(0));
	}

	@Test
	public void anArticleKeepsItsOwnDateUntilALastDateIsSet() {
		ArticleDatabase base = base();
		assertEquals("200803151230", base.getDate(2));
		base.addDate("Boats", "200904201015");
		assertEquals("200904201015", base.getDate(2));
		// Page 0's date comes from the clock at construction, so only its length is fixed.
		assertEquals(12, base.getDate(0).length());
		assertEquals(0, base.findPage("Nowhere"));
	}

	@Test
	public void filesGoUnderTheBaseUnlessTheyHoldAPath() {
		ArticleDatabase base = base();
		assertEquals("vide/song.mp3", base.resolvePath("song.mp3"));
		assertEquals("media/song.mp3", base.resolvePath("media/song.mp3"));
		assertEquals("http://localhost/a.mp3", base.resolvePath("http://localhost/a.mp3"));
	}

	@Test
	public void thumbnailsAreReducedToTheScreenAndTurned() throws Exception {
		PageCanvas page = Phone.view();
		Image wide = FileBrowser.database.loadImage("wide.png", 0);
		assertEquals(page.getWidth(), wide.getWidth());
		// The width reduction sets height to height * screenWidth / width; the expected value
		// takes wide.png as 300 by 100.
		assertEquals(100 * page.getWidth() / 300, wide.getHeight());
		Image turned = FileBrowser.database.loadImage("wide.png", Sprite.TRANS_ROT90);
		// A quarter turn swaps width and height.
		assertEquals(wide.getHeight(), turned.getWidth());
		assertEquals(40, FileBrowser.database.loadImage("square.png", 0).getWidth());
		try {
			FileBrowser.database.loadImage("song.mp3", 0);
			fail();
		} catch (java.io.IOException expected) {
		}
	}
}
