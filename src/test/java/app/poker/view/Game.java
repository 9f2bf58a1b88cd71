package app.poker.view;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts PokerMidlet in MicroEmulator's headless host, in this JVM, the way the emulator starts
 * it from the JAD, and presses the game's keys.
 */
public class Game {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -20, HELP = -21;

	/**
	 * The emulator starts once per JVM; later calls only wait for the canvas to show.
	 */
	private static boolean started;

	/** Starts the game; extra emulator arguments go first (e.g. "--rms", "file"). */
	public static synchronized PokerCanvas start(String... args) throws Exception {
		if (!started) {
			started = true;
			// The extra arguments come first; the class loader flag and the midlet class go last.
			String[] all = java.util.Arrays.copyOf(args, args.length + 2);
			all[args.length] = "--usesystemclassloader";
			all[args.length + 1] = "com.ralvidor.poker.PokerMidlet";
			Headless.main(all);
		}
		waitFor(() -> PokerCanvas.getInstance().isShown(), 20000);
		return PokerCanvas.getInstance();
	}

	/** Presses and releases a key, then lets the menu's action thread finish. */
	public static void press(int keyCode) throws Exception {
		PokerCanvas canvas = PokerCanvas.getInstance();
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		// This gives the menu's action thread time to start, so that the wait does not see it idle
		// before the action begins.
		Thread.sleep(150);
		waitFor(() -> !(Boolean) get(canvas, "connecting") && menuIdle(), 20000);
	}

	/**
	 * True unless a menu action thread is running an action (it idles in act while the table
	 * shows); a second game in the JVM (TableExtrasTest) has one more such thread.
	 */
	private static boolean menuIdle() {
		// For each thread running the canvas's EventHandler, its topmost frame outside java.*
		// decides whether it is busy: only run, or act while the thread sleeps, counts as idle.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().endsWith("PokerCanvas$EventHandler")) {
					for (StackTraceElement own : stack) {
						if (!own.getClassName().startsWith("java.")) {
							if (!own.getMethodName().equals("run")
									&& !(own.getMethodName().equals("act") && stack[0].getMethodName().startsWith("sleep"))) {
								return false;
							}
							// Only the topmost non-java frame is looked at.
							break;
						}
					}
					break;
				}
			}
		}
		return true;
	}

	/** Moves the cursor down to this row. */
	public static void select(int row) throws Exception {
		// Gives up after 21 presses, so a row that cannot be reached fails the test instead of
		// looping.
		for (int i = 0, at; (at = (Integer) get(PokerCanvas.getInstance(), "selected")) != row; i++) {
			if (i > 20) {
				throw new AssertionError("row " + row + " not reached on screen " + screen());
			}
			press(at < row ? DOWN : UP);
		}
	}

	/** Moves the cursor down to the row with this label and selects it. */
	public static void choose(String label) throws Exception {
		String[] rows = (String[]) get(PokerCanvas.getInstance(), "labels");
		for (int i = 0; i < rows.length; i++) {
			// Labels are padded and some rows are null, hence the trim and the null check.
			if (rows[i] != null && rows[i].trim().equals(label)) {
				int at;
				// Unlike select, this loop has no press limit.
				while ((at = (Integer) get(PokerCanvas.getInstance(), "selected")) != i) {
					press(at < i ? DOWN : UP);
				}
				press(FIRE);
				return;
			}
		}
		throw new AssertionError("no row " + label + " on screen " + screen());
	}

	/**
	 * Chooses these rows, buys in with the default amount, and at the player's first turn leaves
	 * the table for the menu.
	 */
	public static void buyInAndLeave(String... rows) throws Exception {
		for (String row : rows) {
			choose(row);
		}
		// FIRE accepts the buy-in slider's default amount.
		press(FIRE);
		play(Game::myTurn, null);
		tableKey(BACK);
		waitFor(PokerCanvas.getInstance()::isShown, 20000);
	}

	/** Goes back to the main menu. */
	public static void home() throws Exception {
		backTo(0);
	}

	/** Presses Back until this screen shows. */
	public static void backTo(int screen) throws Exception {
		while (screen() != screen) {
			press(BACK);
		}
	}

	/** The player's money in the menus. */
	public static long cash() {
		return (Long) get(PokerCanvas.getInstance(), "cash");
	}

	public static int screen() {
		byte[] stack = (byte[]) get(PokerCanvas.getInstance(), "stack");
		// The current screen is the entry at the top of the screen stack.
		return stack[(Integer) get(PokerCanvas.getInstance(), "stackTop")];
	}

	/** The rows the screen shows: those not disabled. */
	public static java.util.List<String> rows() {
		String[] labels = (String[]) get(PokerCanvas.getInstance(), "labels");
		boolean[] enabled = (boolean[]) get(PokerCanvas.getInstance(), "enabled");
		java.util.List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < labels.length; i++) {
			// Labels past the end of the enabled array count as enabled.
			if (i >= enabled.length || enabled[i]) {
				rows.add(labels[i].trim());
			}
		}
		return rows;
	}

	public static String status() {
		return (String) get(PokerCanvas.getInstance(), "statusText");
	}

	/**
	 * The index is the digit key, and the position in the group is one less than the number of
	 * taps; for example, 'c' is third in "abc2", so key 2 is pressed three times.
	 */
	private static final String[] KEYPAD = " 0|.-,1@_|abc2|def3|ghi4|jkl5|mno6|pqrs7|tuv8|wxyz9".split("\\|");

	/** Selects the field in this row, types the text with multi-tap keys and leaves the field. */
	public static void type(int row, String text) throws Exception {
		select(row);
		press(FIRE);
		multiTap(PokerCanvas.getInstance(), text);
		press(FIRE);
	}

	/** Types the text on the screen's keypad, waiting between two letters on one key. */
	public static void multiTap(app.ui2.BaseScreen screen, String text) throws Exception {
		int last = -1;
		for (char c : text.toCharArray()) {
			int key = 0;
			while (KEYPAD[key].indexOf(c) < 0) {
				key++;
			}
			if (key == last) {
				// Waits long enough for the pending letter to be taken before the same key is
				// pressed again for the next letter.
				Thread.sleep(1100);
			}
			for (int i = KEYPAD[key].indexOf(c); i >= 0; i--) {
				screen.keyPressed('0' + key);
			}
			last = key;
		}
	}

	/** Types into the number field in this row: there each key is one digit. */
	public static void digits(int row, String text) throws Exception {
		select(row);
		press(FIRE);
		for (char c : text.toCharArray()) {
			// Each character is passed as its own key code.
			PokerCanvas.getInstance().keyPressed(c);
		}
		press(FIRE);
	}

	/** From anywhere in the menus: Multiplayer > Login > Create Account, as name with password pw. */
	public static void createAccount(String name) throws Exception {
		home();
		choose("Multiplayer");
		choose("Login");
		choose("Create Account");
		clear(0);
		type(0, name);
		clear(1);
		type(1, "pw");
		type(2, name + "@x");
		choose("Create Account");
	}

	/** Deletes the text of the field in this row. */
	public static void clear(int row) throws Exception {
		select(row);
		press(FIRE);
		// Each LEFT is expected to remove one character; the loop ends only when the field is
		// empty.
		while (((app.ui.MultiTapTextField[]) get(PokerCanvas.getInstance(), "actionButtons"))[row].getText().length() > 0) {
			press(LEFT);
		}
		press(FIRE);
	}

	public static TableView table() {
		return TableView.getInstance();
	}

	public static com.ralvidor.poker.PokerDealer dealer() {
		return com.ralvidor.poker.PokerDealer.getInstance();
	}

	/** F1 at the table: the table menu. */
	public static void toMenu() throws Exception {
		tableKey(BACK);
		waitFor(() -> PokerCanvas.getInstance().isShown() && screen() == 18, 10000);
	}

	/** The stand-in's table where this player sits, or null. */
	public static Object tableOf(Object server, String name) {
		synchronized (server) {
			for (Object table : (java.util.List<?>) get(server, "tables")) {
				for (Object seat : (Object[]) get(table, "seats")) {
					if (seat != null && name.equals(get(seat, "name"))) {
						return table;
					}
				}
			}
		}
		return null;
	}

	/** Presses and releases a key on the table. */
	public static void tableKey(int keyCode) throws Exception {
		table().keyPressed(keyCode);
		table().keyReleased(keyCode);
		// No menu thread is involved here, so a short pause is enough.
		Thread.sleep(50);
	}

	/** True while the dealer's thread waits in awaitAction for the player's key. */
	public static boolean myTurn() {
		Thread worker = (Thread) get(dealer(), "worker");
		// An untimed wait; the dealer's pauses, such as at a showdown, are timed waits and do not
		// count.
		if (worker == null || worker.getState() != Thread.State.WAITING) {
			return false;
		}
		// The first frame outside java.* is the method the thread waits in.
		for (StackTraceElement e : worker.getStackTrace()) {
			if (!e.getClassName().startsWith("java.")) {
				return e.getMethodName().equals("awaitAction");
			}
		}
		return false;
	}

	/**
	 * Plays until the condition holds (checked while the table's monitor is held), pressing FIRE
	 * to pass the table's pauses and running turn, if any, on each of the player's turns.
	 */
	public static void play(Condition until, Condition turn) throws Exception {
		TableView table = table();
		// The whole loop times out after 60 seconds and polls every 5 ms.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			synchronized (table) {
				if (until.met()) {
					return;
				}
				if (!myTurn()) {
					// at an online table FIRE while others act would choose an action ahead
					if (!(Boolean) get(table, "canAct")) {
						table.keyReleased(FIRE);
					}
					continue;
				}
			}
			// With a null turn, the player's turns pass with nothing pressed, and the loop only
			// waits for the condition.
			if (turn != null) {
				turn.met();
			}
		}
		throw new AssertionError("timed out");
	}

	/** Left to fold (Check when there is nothing to call), then act. */
	public static boolean fold() throws Exception {
		// Always returns true, so that it can end a turn callback.
		table().keyPressed(LEFT);
		table().keyReleased(FIRE);
		return true;
	}

	public static String message(int line) {
		return ((String[]) get(table(), "messageLines"))[line];
	}

	public static void set(Object target, String name, Object value) {
		try {
			// Looks only at fields declared by the target's own class; any failure is rethrown
			// unchecked.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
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
		// The condition is always checked at least once, even when millis is zero.
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
