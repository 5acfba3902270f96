/*
 * Plays the first board up to the point where it is full, then moves the board index and score
 * ahead so that confirming runs the closing sequence instead of the next board. It then steps
 * through two texts with fire and ends in name entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AllBoardsTest {

	@Test
	public void afterTheTwentiethBoardTheClosingTextThenNameEntry() throws Exception {
		Phone phone = Phone.playing();
		phone.roll(Phone.FILL_FIRST_BOARD);
		phone.waitFor("subState", 4);
		// Index 19 makes the finished board the last one. A score of 60000 is above every score in
		// the first-run table, so the name goes into slot 0.
		phone.set("levelIndex", 19);
		phone.set("score", 60000);
		phone.press(Phone.FIRE);
		phone.waitFor("endingState", 4);
		assertEquals(Phone.text(41), String.join(" ", phone.texts("textLines")));
		phone.press(Phone.FIRE);
		phone.waitFor("endingState", 5);
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 11);
		assertEquals(Phone.text(24).replace('\n', ' '), String.join(" ", phone.texts("textLines")));
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 10);
		assertEquals(0, phone.i("insertIndex"));
	}
}
