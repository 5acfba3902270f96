/*
 * Captures standard output while index 4 is fired, reached by two ups from 0. It checks that the
 * host printed its message about opening an address.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MoreGamesTest {

	@Test
	public void moreGamesAsksThePhoneToOpenTheWapLink() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Phone phone = Phone.atMenu();
			phone.press(Phone.UP);
			phone.press(Phone.UP);
			phone.press(Phone.FIRE);
			// Two loop steps give the request time to reach the host before output is restored.
			phone.steps(2);
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString(), out.toString().contains("the following URL: http://localhost/"));
	}
}
