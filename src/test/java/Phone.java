import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless phone in this JVM, as the README's
 * start does, sends keys the way the phone does and reads the canvas's fields.
 */
final class Phone {

	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

	final Object midlet;
	final Object canvas;

	Phone() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclasspath", System.getProperty("game.classes"),
				"Main", "--propertiesjad", System.getProperty("game.jad") });
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = midlet.getClass().getField("game").get(null);
	}

	/** Starts the game and skips the intro to the main menu. */
	static Phone atMenu() throws Exception {
		Phone phone = new Phone();
		phone.waitFor("state", 1);
		phone.press(FIRE);
		phone.waitFor("sceneState", 1);
		return phone;
	}

	/** Starts the game, skips the intro and starts the first board, ready for moves. */
	static Phone playing() throws Exception {
		Phone phone = atMenu();
		phone.press(FIRE);
		phone.waitFor("subState", 2);
		return phone;
	}

	Field field(String name) throws Exception {
		Field f = canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	String[] texts(String name) throws Exception {
		return (String[]) get(name);
	}

	static String text(int id) throws Exception {
		return ((String[]) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("TextLoader")
				.getField("textTable").get(null))[id];
	}

	/** A player's key: down for two steps of the loop, then up until the loop has taken it. */
	void press(int code) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		int frame = i("frameCount");
		display.keyPressed(code);
		while (i("frameCount") - frame < 2 && i("frameCount") >= frame)
			Thread.sleep(5);
		display.keyReleased(code);
		waitFor("keyUp", false);
	}

	/** Keys held in turn, each taken by the next step of the loop: moves with no rest between. */
	void roll(int... codes) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int code : codes) {
			int moves = i("moveCount");
			display.keyPressed(code);
			while (i("moveCount") == moves)
				Thread.sleep(2);
		}
		display.keyReleased(codes[codes.length - 1]);
		waitFor("keyUp", false);
	}

	/** Waits up to ten seconds for the field to hold the value. */
	void waitFor(String name, Object value) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!value.equals(get(name))) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(name + " stayed " + get(name) + ", expected " + value);
			Thread.sleep(10);
		}
	}

	/** Lets the loop run the given number of steps. */
	void steps(int count) throws Exception {
		int frame = i("frameCount");
		while (i("frameCount") - frame < count && i("frameCount") >= frame)
			Thread.sleep(10);
	}
}
