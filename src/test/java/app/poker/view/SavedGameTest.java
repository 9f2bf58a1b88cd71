package app.poker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.crypto.ArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quit saves and closes; a second start, in a new JVM on the same record files, resumes; a
 * tournament saved there is still kept by a third start.
 */
public class SavedGameTest {

	/**
	 * This one method runs in three ways. With no property it plays and quits, then restarts
	 * itself with poker.chips. That run resumes, quits a tournament and restarts with
	 * poker.playersLeft for the last check.
	 */
	@Test
	public void quitSavesAndTheNextStartResumesTheGame() throws Exception {
		if (System.getProperty("poker.chips") != null) {
			resume();
			return;
		}
		if (System.getProperty("poker.playersLeft") != null) {
			// the tournament record outlives the start, and Continue shows its players left
			Game.start("--rms", "file");
			// Opening with create false throws if local_game is gone, so this proves the
			// tournament record outlived the start.
			RecordStore.openRecordStore("local_game", false).closeRecordStore();
			Game.choose("Continue");
			assertEquals(Integer.getInteger("poker.playersLeft"), Game.get(Game.table(), "playersLeft"));
			assertEquals(0, Game.get(Game.table(), "messageCount"));
			return;
		}
		// A fresh user.home keeps the file-backed record stores apart from other runs and is
		// passed to each restart.
		String home = Files.createTempDirectory("poker").toString();
		System.setProperty("user.home", home);
		PokerCanvas canvas = Game.start("--rms", "file");
		Game.choose("Options");
		Game.choose("Turbo Off");
		Game.choose("Switch Cards");
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.press(Game.BACK);
		Game.choose("Single Player");
		Game.choose("Casino Floor");
		Game.choose("$200-$1000");
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.play(Game::myTurn, null);
		Game.tableKey(Game.BACK);
		Game.waitFor(canvas::isShown, 20000);
		// the game record: version 4, the rest encrypted, the cash first
		RecordStore store = RecordStore.openRecordStore("local_game", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		assertEquals(4, in.readInt());
		// The record is decrypted in place after the 4-byte version. The input stream reads that
		// same array, so the next readLong sees plain bytes.
		ArrayUtil.decrypt(null, record, 4, record.length - 4);
		assertEquals(100L, in.readLong());
		// Both stores are deleted before Quit, so the restart reads only what Quit writes.
		RecordStore.deleteRecordStore("local_game");
		RecordStore.deleteRecordStore("settings");
		Game.choose("Quit");
		assertNull(MIDletBridge.getMIDletContext((MIDlet) Game.get(canvas, "midlet")));
		restart(home, "-Dpoker.chips=" + Game.dealer().getChips());
	}

	/** Starts the game again in a new JVM on the same record files; the property says what it resumes. */
	private void restart(String home, String property) throws Exception {
		Process restart = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				property, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"org.junit.runner.JUnitCore", getClass().getName()).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream stream = restart.getInputStream();
		// The output is drained before waitFor so that a full pipe cannot stall the child.
		for (int b; (b = stream.read()) != -1;) {
			output.write(b);
		}
		// JUnitCore exits non-zero when the child's test fails; its output becomes the failure
		// message.
		assertEquals(output.toString(), 0, restart.waitFor());
	}

	private void resume() throws Exception {
		PokerCanvas canvas = Game.start("--rms", "file");
		// 100 is the cash the first run left after its buy-in, as read from the record.
		assertEquals(100L, Game.get(canvas, "cash"));
		assertTrue(Game.table().turbo);
		assertEquals(11, Game.table().cardBack);
		Game.choose("Continue");
		Game.play(Game::myTurn, null);
		assertEquals((int) Integer.getInteger("poker.chips"), Game.dealer().getChips());
		assertTrue(Game.table().isShown());
		// a 15 tables tournament, saved by Quit in turn
		Game.tableKey(Game.BACK);
		Game.waitFor(canvas::isShown, 20000);
		Game.set(canvas, "cash", 20000L);
		Game.buyInAndLeave("Single Player", "Casino Floor", "Tournaments", "15 Tables", "Yes");
		Game.choose("Quit");
		restart(System.getProperty("user.home"), "-Dpoker.playersLeft=" + Game.get(Game.table(), "playersLeft"));
	}
}
