import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTheFormWithTheScaledLogoAndView() {
		Phone.start();
		Form form = (Form) Phone.current();
		assertEquals("Getting Knowledge Base", form.getTitle());
		assertEquals(form.getWidth(), ((ImageItem) form.get(0)).getImage().getWidth());
		assertTrue(Phone.offers(form, "view"));
	}
}
