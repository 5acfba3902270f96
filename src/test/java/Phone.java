import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless phone in this JVM, as the README's
 * start does, sends keys the way the phone does and reads the canvas's fields.
 */
final class Phone {

	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

	/** The walk that fills the first board from its start cell, one free cell a key. */
	static final int[] FILL_FIRST_BOARD = { LEFT, DOWN, RIGHT, DOWN, LEFT, DOWN, RIGHT, DOWN, LEFT, DOWN, RIGHT };

	final Object midlet;
	final Object canvas;

	Phone() throws Exception {
		this("--rms", "memory");
	}

	/** Starts the game with these host options before its own; a folder in --appclasspath comes first. */
	Phone(String... options) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(options));
		args.addAll(Arrays.asList("--appclasspath", System.getProperty("game.classes"), "Main", "--propertiesjad",
				System.getProperty("game.jad")));
		Headless.main(args.toArray(new String[0]));
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = midlet.getClass().getField("game").get(null);
	}

	/** Starts the game and skips the intro to the main menu. */
	static Phone atMenu() throws Exception {
		return new Phone().toMenu();
	}

	/** Skips the intro to the main menu. */
	Phone toMenu() throws Exception {
		waitFor("state", 1);
		press(FIRE);
		waitFor("sceneState", 1);
		return this;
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
		display.keyPressed(code);
		steps(2);
		display.keyReleased(code);
		delivered(display);
		if (i("state") != -1)
			waitFor("keyUp", false);
	}

	/** Keys held in turn, each taken by the next step of the loop: moves with no rest between. */
	void roll(int... codes) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int code : codes) {
			int filled = i("filledCount");
			display.keyPressed(code);
			waitFor("filledCount", filled + 1);
		}
		for (int code : codes)
			display.keyReleased(code);
		delivered(display);
		waitFor("keyUp", false);
	}

	/** Waits until the host's event thread has handed the canvas every key sent so far. */
	private static void delivered(DisplayAccess display) throws InterruptedException {
		CountDownLatch latch = new CountDownLatch(1);
		display.getDisplay().callSerially(latch::countDown);
		latch.await(10, TimeUnit.SECONDS);
	}

	/** Waits up to ten seconds for the field to hold the value, then for the loop to finish its step. */
	void waitFor(String name, Object value) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!value.equals(get(name))) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(name + " stayed " + get(name) + ", expected " + value);
			Thread.sleep(2);
		}
		steps(1);
	}

	/** Waits for the game to quit: its loop ends and hands the MIDlet back to the host. */
	void waitForQuit() throws Exception {
		waitFor("state", -1);
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("MIDletThread"))
				thread.join(10000);
	}

	/** Lets the loop run the given number of steps, or end. */
	void steps(int count) throws Exception {
		int frame = i("frameCount");
		while (i("frameCount") - frame < count && i("frameCount") >= frame && i("state") != -1)
			Thread.sleep(5);
	}
}
