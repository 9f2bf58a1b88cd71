package app.poker.view;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts PokerMidlet in MicroEmulator's headless host, in this JVM, the way the emulator starts
 * it from the JAD, and presses the game's keys.
 */
public class Game {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -20, HELP = -21;

	private static boolean started;

	public static synchronized PokerCanvas start() throws Exception {
		if (!started) {
			started = true;
			Headless.main(new String[] {"--usesystemclassloader", "com.ralvidor.poker.PokerMidlet"});
		}
		waitFor(() -> PokerCanvas.getInstance().isShown(), 20000);
		return PokerCanvas.getInstance();
	}

	/** Presses and releases a key, then lets the menu's action thread finish. */
	public static void press(int keyCode) throws Exception {
		PokerCanvas canvas = PokerCanvas.getInstance();
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		Thread.sleep(150);
		waitFor(() -> !(Boolean) get(canvas, "connecting"), 20000);
	}

	/** Moves the cursor down to the row with this label and selects it. */
	public static void choose(String label) throws Exception {
		String[] rows = (String[]) get(PokerCanvas.getInstance(), "labels");
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null && rows[i].trim().equals(label)) {
				while ((Integer) get(PokerCanvas.getInstance(), "selected") != i) {
					press(DOWN);
				}
				press(FIRE);
				return;
			}
		}
		throw new AssertionError("no row " + label + " on screen " + screen());
	}

	public static int screen() {
		byte[] stack = (byte[]) get(PokerCanvas.getInstance(), "stack");
		return stack[(Integer) get(PokerCanvas.getInstance(), "stackTop")];
	}

	/** The rows the screen shows: those not disabled. */
	public static java.util.List<String> rows() {
		String[] labels = (String[]) get(PokerCanvas.getInstance(), "labels");
		boolean[] enabled = (boolean[]) get(PokerCanvas.getInstance(), "enabled");
		java.util.List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < labels.length; i++) {
			if (i >= enabled.length || enabled[i]) {
				rows.add(labels[i].trim());
			}
		}
		return rows;
	}

	public static String status() {
		return (String) get(PokerCanvas.getInstance(), "statusText");
	}

	public static Object get(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean met() throws Exception;
	}

	public static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
