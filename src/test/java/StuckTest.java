/*
 * Rolls down, left, up from the start so the figure is stuck. That costs an attempt and restores
 * the starting cells and cursor. With one attempt left, the same walk ends the game and fire
 * returns to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StuckTest {

	@Test
	public void aStuckFigureRestartsTheBoardAndTheLastAttemptEndsTheGame() throws Exception {
		Phone phone = Phone.playing();
		int start = phone.i("cursorX") + phone.i("cursorY") * 13;
		phone.roll(Phone.DOWN, Phone.LEFT, Phone.UP);
		phone.waitFor("animating", true);
		phone.waitFor("attemptsLeft", 8);
		assertArrayEquals((byte[]) phone.get("initialCells"), (byte[]) phone.get("boardCells"));
		assertEquals(start, phone.i("cursorX") + phone.i("cursorY") * 13);
		assertEquals(2, phone.i("subState"));

		// Setting one attempt makes the next stuck walk the last.
		phone.set("attemptsLeft", 1);
		phone.roll(Phone.DOWN, Phone.LEFT, Phone.UP);
		phone.waitFor("subState", 6);
		phone.press(Phone.FIRE);
		phone.waitFor("state", 2);
		phone.waitFor("sceneState", 1);
	}
}
