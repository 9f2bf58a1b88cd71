/*
 * A single-line keypad text field drawn with BitmapFont. Text lives in a buffer of _maxLength
 * chars, of which the first _multiTapTextLength are in use; keyPressed edits that buffer and paint
 * draws its tail. Repeats of one digit key within a second cycle the last char through that key's
 * row, while game actions step the last char through the font charset, append or delete. Flag bits
 * select numeric-only input (2), right (8) or centered (0x10) alignment, and no background fill
 * (0x100).
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MultiTapTextField {
	protected char[] _multiTapText;
	protected int _multiTapTextLength;
	protected int _multiTapX;
	protected int _multiTapY;
	protected int _multiTapWidth;
	protected int _multiTapHeight;
	protected int _multiTapFont;
	protected int _multiTapFlags;
	protected int _multiTapBackground;
	protected int _maxLength;
	protected int _borderColor;
	protected boolean _bordered;
	private int _lastKey = -1;
	private int _keyPos;
	private long _lastKeyTime = 0;
	/**
	 * Row n holds the chars for digit key n in cycle order, so pressing 2 three times within a
	 * second yields 'a', then 'b', then 'c', and a fifth press wraps to 'a'.
	 */
	private static final char[][] _charsMultitap = { { ' ', '0' }, { '.', '-', ',', '1', '@', '_' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' },
			{ 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' } };
	private static final char[][] _charsNum = { { '0' }, { '1' }, { '2' }, { '3' }, { '4' }, { '5' }, { '6' }, { '7' }, { '8' }, { '9' } };
	private char[][] _availableChars = _charsMultitap;

	public MultiTapTextField(String text, int maxSize, int x, int y, int width, int height, int font, int flags) {
		_maxLength = maxSize;
		_multiTapX = x;
		_multiTapY = y;
		_multiTapWidth = width;
		_multiTapHeight = height;
		_multiTapFont = font;
		_multiTapFlags = flags;
		// Flag 2: numeric-only input
		if ((flags & 2) != 0)
			_availableChars = _charsNum;
		setText(text);
	}

	public String getText() {
		return new String(_multiTapText, 0, _multiTapTextLength);
	}

	/**
	 * Each call allocates a new buffer of _maxLength chars and copies text into it; text longer
	 * than _maxLength throws IllegalArgumentException.
	 */
	public void setText(String text) {
		if (text == null) {
			_multiTapText = new char[_maxLength];
		} else {
			_multiTapText = new char[_maxLength];

			if (text.length() > _maxLength)
				throw new IllegalArgumentException("String is larger than maxSize");

			text.getChars(0, text.length(), _multiTapText, 0);
			_multiTapTextLength = text.length();
		}
	}

	public void setBackground(int color) {
		_multiTapBackground = color;
	}

	public void setBorderColor(int color) {
		_borderColor = color;
	}

	public void setBordered(boolean bord) {
		_bordered = bord;
	}

	public void setPosition(int x, int y) {
		_multiTapX = x;
		_multiTapY = y;
	}

	public int getHeight() {
		return _multiTapHeight;
	}

	public void paint(Graphics g) {
		int txtX = _multiTapX;
		int txtY = _multiTapY;

		// Flag 0x100: no background fill
		if ((_multiTapFlags & 0x100) == 0) {
			g.setColor(_multiTapBackground);
			g.fillRect(txtX, txtY, _multiTapWidth, _multiTapHeight);
		}
		if (_bordered) {
			g.setColor(_borderColor);
			g.drawRect(txtX - 1, txtY - 1, _multiTapWidth, _multiTapHeight);
		}

		int vtxtX = txtX;
		int texOffset = 0;
		int anchor = Graphics.TOP;

		// Flag 8: right aligned, flag 0x10: centered
		if ((_multiTapFlags & 8) != 0) {
			anchor |= Graphics.RIGHT;
			vtxtX += _multiTapWidth;
		} else if ((_multiTapFlags & 0x10) != 0) {
			anchor |= Graphics.HCENTER;
			vtxtX += _multiTapWidth >> 1;
		} else {
			anchor |= Graphics.LEFT;
		}

		// All BitmapFont chars share one advance width, so the field fits width / advance chars,
		// less one. With width 60 and advance 6 that is 9, and a 12-char text starts drawing at
		// offset 3 so its last 9 chars show.
		int maxchrw = BitmapFont.getCharWidth(_multiTapFont, 'A');
		int maxchrs = _multiTapWidth / maxchrw;
		maxchrs -= 1;

		texOffset = _multiTapTextLength - maxchrs;

		if (texOffset < 0)
			texOffset = 0;

		int len = 0;

		if (_multiTapTextLength < maxchrs)
			len = _multiTapTextLength;
		else
			len = maxchrs;

		if (len + texOffset >= _multiTapText.length)
			len = _multiTapText.length - texOffset;

		// Text is inset 2 px and centered vertically: height 20 with font height 8 gives a y
		// offset of (20 - 8) >> 1 = 6.
		BitmapFont.drawChars(g, _multiTapFont, _multiTapText, texOffset, len, vtxtX + 2, txtY + (_multiTapHeight - BitmapFont.getFontHeight(_multiTapFont) >> 1), anchor);
	}

	public void keyPressed(int gameAction, int keyCode) {
		int n = keyToDigit(keyCode);
		if (n == -1) // Non numeric key
		{
			_lastKey = -1;
			// On an empty field any action except LEFT only inserts a starter char, 'A' or '0' in
			// numeric mode, so UP and DOWN then have a last char to change.
			if ((_multiTapTextLength == 0) && (gameAction != Canvas.LEFT)) {
				_multiTapText[0] = (_multiTapFlags & 2) == 0 ? 'A' : '0';
				_multiTapTextLength++;
			} else {

				char chr;
				switch (gameAction) {
				case Canvas.UP:
					chr = _multiTapText[_multiTapTextLength - 1];
					if ((_multiTapFlags & 2) != 0) {
						int chrIdx = chr - '0';
						chrIdx++;
						if (chrIdx > 9)
							chrIdx = 0;
						_multiTapText[_multiTapTextLength - 1] = (char) (chrIdx + '0');
					} else {
						// charIndex maps lower-case letters to their upper-case slot, so UP turns
						// a multi-tap 'b' into 'C'; past the charset end the index wraps to '0'.
						int chrIdx = BitmapFont.charIndex[chr];
						chrIdx++;
						if (chrIdx >= BitmapFont.charset.length())
							chrIdx = 0;
						_multiTapText[_multiTapTextLength - 1] = BitmapFont.charset.charAt(chrIdx);
					}
					break;

				case Canvas.DOWN:
					chr = _multiTapText[_multiTapTextLength - 1];
					if ((_multiTapFlags & 2) != 0) {
						int chrIdx = chr - '0';
						chrIdx--;
						if (chrIdx < 0)
							chrIdx = 9;
						_multiTapText[_multiTapTextLength - 1] = (char) (chrIdx + '0');
					} else {
						int chrIdx = BitmapFont.charIndex[chr];
						chrIdx--;
						if (chrIdx < 0)
							chrIdx = BitmapFont.charset.length() - 1;
						_multiTapText[_multiTapTextLength - 1] = BitmapFont.charset.charAt(chrIdx);
					}
					break;
				// RIGHT appends a starter char only while the buffer has room; LEFT just shortens
				// the used length.
				case Canvas.RIGHT:
					if (_multiTapTextLength < _maxLength)
						_multiTapText[_multiTapTextLength++] = (_multiTapFlags & 2) == 0 ? 'A' : '0';
					break;
				case Canvas.LEFT:
					if (_multiTapTextLength > 0)
						_multiTapTextLength--;
					break;
				}
			}
		} else // Numeric key
		{
			// A pause of 1000 ms or more, or numeric-only mode, ends the current cycle, so this
			// press starts a new char.
			if (((System.currentTimeMillis() - _lastKeyTime) >= 1000) || (_multiTapFlags & 2) != 0) {
				_lastKey = -1;
			}
			if ((_lastKey == -1) || (_lastKey != n)) {
				_lastKey = n;
				_keyPos = 0;
				_lastKeyTime = System.currentTimeMillis();
				// On a full field the press adds nothing, so no cycle starts that would replace the
				// last char.
				if (_multiTapTextLength < _maxLength)
					_multiTapText[_multiTapTextLength++] = _availableChars[_lastKey][_keyPos];
				else
					_lastKey = -1;
			} else {
				// Same key within the timeout advances through the key's row, wrapping to its
				// start, and overwrites the last char; pressing 7 six times gives p, q, r, s, 7,
				// then p.
				if (_lastKey == n) {
					_keyPos++;
					if (_keyPos >= _availableChars[_lastKey].length) {
						_keyPos = 0;
					}
					if (_multiTapTextLength == 0)
						_multiTapTextLength++;
					_lastKeyTime = System.currentTimeMillis();
					// The cycled char is the last one, also when it fills the field.
					if (_multiTapTextLength <= _maxLength)
						_multiTapText[_multiTapTextLength - 1] = _availableChars[_lastKey][_keyPos];
				}

			}
		}
	}

	/**
	 * Maps KEY_NUM0 to KEY_NUM9 to 0-9 and every other code to -1, which keyPressed treats as an
	 * editing action.
	 */
	private static int keyToDigit(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return 0;
		case Canvas.KEY_NUM1:
			return 1;
		case Canvas.KEY_NUM2:
			return 2;
		case Canvas.KEY_NUM3:
			return 3;
		case Canvas.KEY_NUM4:
			return 4;
		case Canvas.KEY_NUM5:
			return 5;
		case Canvas.KEY_NUM6:
			return 6;
		case Canvas.KEY_NUM7:
			return 7;
		case Canvas.KEY_NUM8:
			return 8;
		case Canvas.KEY_NUM9:
			return 9;
		default:
			return -1;
		}

	}

}
