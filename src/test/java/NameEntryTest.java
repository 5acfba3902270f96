/*
 * Sets a score during play and leaves through the pause menu by down then fire. That leads to name
 * entry, where a three-letter name is stored with the score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {

	@Test
	public void aScoreBetweenTwoEntriesTakesTheLowerSlotUnderTheEnteredName() throws Exception {
		Phone phone = Phone.playing();
		phone.set("score", 25000);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 10);
		// 25000 lies between the 30000 and 20000 entries, so it takes slot 3 and the lower entries
		// move down one.
		assertEquals(3, phone.i("insertIndex"));
		phone.press(Phone.DOWN);
		// Down steps A to B, and two ups go B, A, then wrap to Z.
		assertEquals('B', phone.i("letterCode"));
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		assertEquals('Z', phone.i("letterCode"));
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		assertEquals('A', phone.i("letterCode"));
		// The remaining fires confirm the other letters and close the entry.
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 1);
		int[] table = (int[]) phone.get("highScores");
		assertArrayEquals(new int[] { 50000, 40000, 30000, 25000, 20000 },
				new int[] { table[0], table[2], table[4], table[6], table[8] });
		// The name is packed low byte first, Z in bits 0-7 and A in the next two bytes; the top
		// byte is masked off.
		assertEquals('Z' | 'A' << 8 | 'A' << 16, table[7] & 0xffffff);
		// The entry moved down to slot 4 keeps its name value.
		assertEquals(0x2d2d2d, table[9]);
	}
}
