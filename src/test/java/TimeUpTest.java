/*
 * Makes one move, then backdates the level start by 99 × 1500 = 148500 ms so the countdown
 * expires. Fire restarts the board with one attempt fewer and no filled cells.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUpTest {

	@Test
	public void theCountdownAtZeroShowsTimeUpAndFireRestartsWithOneAttemptFewer() throws Exception {
		Phone phone = Phone.playing();
		phone.roll(Phone.LEFT);
		phone.set("levelStartTime", System.currentTimeMillis() - 99 * 1500);
		phone.waitFor("subState", 10);
		phone.press(Phone.FIRE);
		phone.waitFor("subState", 2);
		assertEquals(8, phone.i("attemptsLeft"));
		assertEquals(0, phone.i("filledCount"));
	}
}
