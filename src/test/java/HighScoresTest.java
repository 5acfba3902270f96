/*
 * Opens the second menu line on a fresh in-memory store. It checks the whole table, which
 * alternates score and name values: five entries and a zeroed sixth pair.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class HighScoresTest {

	@Test
	public void theFirstRunTableIsShownAndFireReturns() throws Exception {
		Phone phone = Phone.atMenu();
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 9);
		assertArrayEquals(new int[] { 50000, 0x2d2d2d, 40000, 0x2d2d2d, 30000, 0x2d2d2d, 20000, 0x2d2d2d, 10000,
				0x2d2d2d, 0, 0 }, (int[]) phone.get("highScores"));
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 1);
	}
}
