/*
 * Checks the start form, its logo scaled to the form width, and opening a base from the name typed
 * there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

	@Test
	public void startShowsTheFormWithTheScaledLogoAndView() throws Exception {
		Phone.start();
		Form form = (Form) Phone.current();
		assertEquals("Getting Knowledge Base", form.getTitle());
		assertEquals(form.getWidth(), ((ImageItem) form.get(0)).getImage().getWidth());
		assertTrue(Phone.offers(form, "view"));
		PageCanvas page = Phone.newPage(() -> Phone.press("view"));
		// After pauseApp then startApp, the program must still show the same page.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(page, Phone.current());
	}

	@Test
	public void okOpensABaseNamedWmbAndItsThreadListsEveryArticle() {
		Phone.start();
		Form form = Phone.form();
		TextField name = (TextField) form.get(1);
		name.setString("notes.txt");
		Phone.press("Ok");
		// A name not ending in .wmb leaves the form shown.
		assertEquals(form, Phone.current());
		name.setString("notes.wmb");
		Phone.newPage(() -> Phone.press("Ok"));
		assertEquals("MainMenu", Phone.title());
		PageCanvas all = Phone.newPage(() -> Phone.key('#'));
		// The base's thread runs search(""): no title equals "", and every text contains "". So
		// page 0 is titled "" and lists all 9 articles.
		assertEquals("", Phone.title());
		assertEquals(9, all.linkCount);
	}
}
