/*
 * Pauses with fire, waits 1.5 s and continues. It checks that the level start time moved forward
 * by at least the pause, so paused time is not charged. It then covers the canvas with another
 * screen, checks that the game pauses by itself, and leaves to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

	@Test
	public void continueDoesNotChargeThePauseAndLeavingTheScreenPausesToo() throws Exception {
		Phone phone = Phone.playing();
		long paused = System.currentTimeMillis();
		phone.press(Phone.FIRE);
		phone.waitFor("subState", 7);
		assertArrayEquals(new String[] { Phone.text(14), "#", Phone.text(16), Phone.text(17) }, phone.texts("menuItems"));
		long start = (Long) phone.get("levelStartTime");
		Thread.sleep(1500);
		phone.press(Phone.FIRE);
		phone.waitFor("subState", 2);
		long shift = (Long) phone.get("levelStartTime") - start;
		// The upper bound is the wall time since just before pausing, so the shift cannot be
		// larger than the real pause.
		assertTrue(shift + " ms", shift >= 1500 && shift <= System.currentTimeMillis() - paused);

		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.setCurrent(new Form(""));
		phone.waitFor("subState", 7);
		display.setCurrent((Displayable) phone.canvas);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor("state", 2);
		phone.waitFor("sceneState", 1);
	}
}
