/*
 * Drives the main menu through the headless phone, checking that the selection wraps both ways and
 * that choosing an entry shows text 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

	@Test
	public void arrowsWrapAtBothEndsAndFireOpensTheLine() throws Exception {
		Phone phone = Phone.atMenu();
		assertEquals(0, phone.i("menuIndex"));
		phone.press(Phone.UP);
		assertEquals(5, phone.i("menuIndex"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.i("menuIndex"));
		// Three ups from index 0 go 5, 4, 3.
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 4);
		// Text 0's line breaks become spaces so it matches the shown lines joined by spaces.
		assertEquals(Phone.text(0).replace('\n', ' '), String.join(" ", phone.texts("textLines")));
	}
}
