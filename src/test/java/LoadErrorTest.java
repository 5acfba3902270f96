/*
 * Puts a three-byte menu.png ahead of the game's own classes so that the image fails to load. It
 * then captures standard output and checks that the failure is reported and fire quits.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class LoadErrorTest {

	@Test
	public void anImageThatCannotBeLoadedIsReportedAndFireQuits() throws Exception {
		Path broken = Files.createTempDirectory("game");
		Files.write(broken.resolve("menu.png"), new byte[] { 1, 2, 3 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Phone phone = new Phone("--rms", "memory", "--appclasspath", broken.toString());
			phone.waitFor("state", 1);
			phone.press(Phone.FIRE);
			phone.waitFor("state", 7);
			phone.press(Phone.FIRE);
			phone.waitForQuit();
		} finally {
			// Restored in finally, so a failed wait does not leave later output going into the
			// buffer.
			System.setOut(console);
		}
		assertTrue(out.toString(), out.toString().contains("Load error: menu (7)"));
	}
}
