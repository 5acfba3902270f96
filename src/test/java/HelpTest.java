/*
 * Opens the third menu line and compares its text with text 1, counting line breaks as spaces. It
 * then checks that up and down move the scroll offset by one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

	@Test
	public void helpScrollsAndFireReturnsToTheSameLine() throws Exception {
		Phone phone = Phone.atMenu();
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 3);
		assertEquals(Phone.text(1).replace('\n', ' '), String.join(" ", phone.texts("textLines")));
		// Up at offset zero leaves the offset unchanged.
		phone.press(Phone.UP);
		assertEquals(0, phone.i("scrollOffset"));
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		assertEquals(2, phone.i("scrollOffset"));
		phone.press(Phone.UP);
		assertEquals(1, phone.i("scrollOffset"));
		// The menu cursor comes back on index 2, the line that was opened.
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 1);
		assertEquals(2, phone.i("menuIndex"));
	}
}
