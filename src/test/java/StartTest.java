/*
 * Starts the game and waits for the intro's animFrame to reach 1. It then fires and checks the six
 * main menu lines against their text ids.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void introPlaysAndFireBringsTheMainMenu() throws Exception {
		Phone phone = new Phone();
		phone.waitFor("state", 1);
		phone.waitFor("animFrame", 1);
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 1);
		assertArrayEquals(new String[] { Phone.text(2), Phone.text(43), Phone.text(4), Phone.text(5), Phone.text(47),
				Phone.text(6) }, phone.texts("menuItems"));
	}
}
