package app.poker.view;

import app.ui.BitmapFont;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A labelled amount between a minimum and a maximum, moved by a step with the arrow keys.
 */
public class BetSlider {

	public int value;

	public int minValue;

	public int maxValue;

	private int step = 1;

	private int font;

	private String label = "";

	private Canvas canvas;

	// The arrow key held down, drawn highlighted until it is released.
	private int heldAction;

	private StringBuffer text = new StringBuffer();

	public BetSlider(Canvas canvas, int font) {
		this.canvas = canvas;
		this.font = font;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Sets the range and the value; a step below 1 lets the slider pick one, the minimum or 1.
	 */
	public void setRange(int min, int max, int step, int value) {
		minValue = min;
		// A maximum below the minimum collapses the range to the minimum alone.
		maxValue = max < min ? min : max;
		if (step < 1) {
			// A minimum of 50, for example, gives a step of 50; a minimum of 0 gives a step of 1.
			step = min > 0 ? min : 1;
		}
		this.step = step;
		setValue(value);
	}

	public void setValue(int value) {
		this.value = value < minValue ? minValue : value > maxValue ? maxValue : value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Up and Right raise the value by the step, Down and Left lower it, within the range.
	 */
	public void keyPressed(int action) {
		if (action == Canvas.UP || action == Canvas.RIGHT) {
			// Right and Left are stored as Up and Down, the two arrows paint can highlight.
			heldAction = Canvas.UP;
			// Compared before adding so the sum cannot pass the maximum or overflow: max 1000,
			// step 300, value 800 gives 1000.
			setValue(value > maxValue - step ? maxValue : value + step);
		} else if (action == Canvas.DOWN || action == Canvas.LEFT) {
			heldAction = Canvas.DOWN;
			setValue(value < minValue + step ? minValue : value - step);
		}
		canvas.repaint();
	}

	public void keyReleased(int action) {
		heldAction = 0;
		canvas.repaint();
	}

	public int getWidth() {
		// Sized by the maximum so the width stays put as the value moves; the 10 pixels hold the
		// 7-pixel arrow column at the right edge.
		return BitmapFont.getStringWidth(font, format(maxValue)) + 10;
	}

	public int getHeight() {
		int height = BitmapFont.getFontHeight(font);
		// At least 12 pixels, the height the two arrows span.
		return height < 12 ? 12 : height;
	}

	public void paint(Graphics g, int x, int y, int anchor) {
		int width = getWidth();
		// Only the horizontal anchor is applied; y is always the top.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		BitmapFont.drawString(g, font, format(value), x, y, Graphics.TOP | Graphics.LEFT);
		// arrows at the right edge: up while the value can rise, down while it can fall
		int ax = x + width - 7;
		if (value < maxValue) {
			g.setColor(heldAction == Canvas.UP ? 0x00FFFF00 : 0x00FFFFFF);
			g.fillTriangle(ax, y + 5, ax + 6, y + 5, ax + 3, y);
		}
		if (value > minValue) {
			g.setColor(heldAction == Canvas.DOWN ? 0x00FFFF00 : 0x00FFFFFF);
			g.fillTriangle(ax, y + 7, ax + 6, y + 7, ax + 3, y + 12);
		}
	}

	private String format(int amount) {
		text.setLength(0);
		text.append(label);
		ImageUtil.appendNumber(text, amount);
		return text.toString();
	}
}
