/*
 * Opens Options and presses Fire once on each of the first four rows, then checks both the new row
 * labels and the four matching TableView fields. Next it picks a card back on the Switch Cards
 * screen and checks the table's cardBack and the pixels of its emptyCard image. Last it opens
 * Credits.
 */
package app.poker.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The toggles' persistence across a restart is checked by SavedGameTest. */
public class OptionsTest {

	@Test
	public void optionsToggleTheirRowsAndTheTableSettings() throws Exception {
		Game.start();
		TableView table = Game.table();
		Game.choose("Options");
		// Each Fire flips one setting, so animations, turbo, avatar download and small images each
		// change exactly once.
		for (int row = 0; row < 4; row++) {
			Game.select(row);
			Game.press(Game.FIRE);
		}
		assertEquals(Arrays.asList("Animations Off", "Turbo On", "Default Avatars", "Colour Cards On", "Switch Cards",
				"Credits"), Game.rows());
		assertEquals(Arrays.asList(false, true, false, true),
				Arrays.asList(table.animations, table.turbo, table.downloadAvatars, table.useSmallImages));
		Game.choose("Switch Cards");
		assertEquals(29, Game.screen());
		// Right, Right, Left is two steps forward and one back, a net one step from the starting
		// back; the test expects back 11.
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		assertEquals(2, Game.screen());
		assertEquals(11, table.cardBack);
		// Comparing pixel arrays makes the check hold whether or not emptyCard is the same Image
		// object that loadImage returns.
		assertArrayEquals(pixels(ImageUtil.loadImage(11)), pixels((Image) Game.get(table, "emptyCard")));
		Game.choose("Credits");
		assertEquals(3, Game.screen());
		assertTrue(Game.status().startsWith("Texas Hold'em"));
	}

	/**
	 * The scanlength equals the width, so rows pack without gaps; a 10 x 20 image gives 200
	 * values.
	 */
	private static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
}
