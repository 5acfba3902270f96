/*
 * Fills every free cell of the first board with one rolled walk and confirms with fire. It then
 * checks that the ending text leads on fire to the second board.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoardCompleteTest {

	@Test
	public void theLastCellCompletesTheBoardAndFireLeadsThroughTheEndingToTheNext() throws Exception {
		Phone phone = Phone.playing();
		phone.roll(Phone.FILL_FIRST_BOARD);
		phone.waitFor("subState", 4);
		phone.press(Phone.FIRE);
		phone.waitFor("state", 5);
		phone.waitFor("endingState", 4);
		assertEquals(Phone.text(37), String.join(" ", phone.texts("textLines")));
		phone.press(Phone.FIRE);
		phone.waitFor("state", 4);
		assertEquals(1, phone.i("levelIndex"));
		assertEquals(1, phone.i("subState"));
		// The first board also starts with nine attempts, so the next board gets the full count
		// again.
		assertEquals(9, phone.i("attemptsLeft"));
	}
}
