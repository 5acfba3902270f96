/*
 * Uses file storage under a fresh temporary home folder and opens the quit dialog from the last
 * menu line. Its first choice returns to the menu; after the top score is changed, the other
 * choice quits. A second start then reads the changed score back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class QuitTest {

	@Test
	public void noReturnsYesQuitsAndTheTableIsReadBackAtTheNextStart() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Phone phone = new Phone("--rms", "file").toMenu();
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 5);
		assertArrayEquals(new String[] { Phone.text(11), "#", Phone.text(12), Phone.text(13) }, phone.texts("menuItems"));
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 1);
		assertEquals(5, phone.i("menuIndex"));
		((int[]) phone.get("highScores"))[0] = 77777;
		phone.press(Phone.FIRE);
		phone.waitFor("sceneState", 5);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitForQuit();

		Phone next = new Phone("--rms", "file");
		assertEquals(77777, ((int[]) next.get("highScores"))[0]);
	}
}
