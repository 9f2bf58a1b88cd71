package app.poker.view;

import app.ui.BitmapFont;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the numbered images and fonts from the jar and formats amounts for display.
 */
public class ImageUtil {

	private ImageUtil() {
	}

	/**
	 * Loads image <code>id</code>; a number with no resource throws IOException.
	 */
	public static Image loadImage(int id) throws IOException {
		// Image 3, for example, is the resource /i3.png.
		return Image.createImage("/i" + id + ".png");
	}

	/**
	 * Adds font bitmap <code>resource</code> to BitmapFont with the given spacing.
	 * 
	 * @return the BitmapFont id
	 */
	public static int loadFont(int resource, int hSpacing, int vSpacing) throws IOException {
		int font = BitmapFont.addFont(Image.createImage("/f" + resource + ".png"));
		BitmapFont.setSpacing(font, hSpacing, vSpacing);
		return font;
	}

	/**
	 * Appends a number with a comma between each group of three digits.
	 */
	public static void appendNumber(StringBuffer buffer, long number) {
		if (number < 0) {
			buffer.append('-');
			number = -number;
		}
		String digits = Long.toString(number);
		for (int i = 0; i < digits.length(); i++) {
			// A comma goes before each digit that has a multiple of three digits after it: 1500
			// becomes 1,500 and 1234567 becomes 1,234,567.
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				buffer.append(',');
			}
			buffer.append(digits.charAt(i));
		}
	}

	/**
	 * Appends a dollar amount, such as $1,500.
	 */
	public static void appendAmount(StringBuffer buffer, long amount) {
		buffer.append('$');
		appendNumber(buffer, amount);
	}
}
