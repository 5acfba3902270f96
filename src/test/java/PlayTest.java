/*
 * Starts the first board and checks its setup values. It then checks that a blocked up key changes
 * nothing, while down fills the next cell, pays 10 and moves the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

	@Test
	public void theFirstBoardLoadsAndAMoveFillsAFreeCell() throws Exception {
		Phone phone = Phone.atMenu();
		phone.press(Phone.FIRE);
		phone.waitFor("subState", 1);
		assertEquals(0, phone.i("levelIndex"));
		assertEquals(9, phone.i("attemptsLeft"));
		assertEquals(11, phone.i("totalTargets"));
		phone.waitFor("subState", 2);
		byte[] cells = (byte[]) phone.get("boardCells");
		// Folds the cursor into one index, x plus 13 times y. The later checks compare positions
		// and look up the cell in boardCells with this index.
		int start = phone.i("cursorX") + phone.i("cursorY") * 13;
		phone.press(Phone.UP);
		assertEquals(0, phone.i("score"));
		assertEquals(0, phone.i("filledCount"));
		phone.press(Phone.DOWN);
		assertEquals(10, phone.i("score"));
		assertEquals(2, cells[start + 1]);
		assertEquals(start + 1, phone.i("cursorX") + phone.i("cursorY") * 13);
		// The clock has started once a move has been made.
		assertTrue(phone.i("elapsedTime") > 0);
	}
}
