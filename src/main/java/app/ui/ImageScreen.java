/*
 * Shows one image full screen. Each paint fills the whole canvas with the white background, then
 * draws the image at the top-left corner.
 */
package app.ui;

import app.ui2.BaseScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageScreen extends BaseScreen {
	public Image image;
	private int background = 0xFFFFFF;

	public ImageScreen() {
		super();
	}

	public ImageScreen(Image image) {
		super();

		this.image = image;

		setFullScreenMode(true);
	}

	public void paint(Graphics g) {
		g.setColor(background);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

}
