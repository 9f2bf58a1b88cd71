package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility class for drawing modular font.
 */
public class BitmapFont {
	/**
	 * Order defines glyph order in the bitmap: index i sits at cell i, row-major.
	 */
	static final String charset = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_";
	/**
	 * Maps a char code to its charset index, or -1 for no glyph; lowercase letters share the
	 * uppercase entry. Char codes above 255 would index past the end.
	 */
	final static byte[] charIndex = new byte[256];
  	private static Image[] table = new Image[16];
	/**
	 * Two entries per font id: [id*2] width, [id*2+1] height; 16 fonts fill 32 entries.
	 */
	private static byte[] cellSizes = new byte[32];
	private static byte[] cellSpacing = new byte[32];
	private static short[][] glyph = new short[16][];
    private static final Object lock;
    
    // Initialize charset
    static
    {
    	for(int i = 0; i < charIndex.length; i++)
    	{
    		charIndex[i] = -1;
    	}
    	for(int i = 0; i < charset.length(); i++)
    	{
    		char chr = charset.charAt(i);
    		charIndex[chr] = (byte)i;
    	    
    		if ((chr >= 'A') && (chr <= 'Z'))
    		{
    			charIndex[chr + 32] = (byte)i;
    		}
    	}
	}

    static {
        lock = new Object();
    }

    private BitmapFont() {
    }

	/**
	 * Add new bitmap font
	 * 
	 * @param bitmap The bitmap source
	 * @return Font ID
	 */
    public static int addFont(Image bitmap) throws IOException {
		synchronized (lock) {
			int id = -1;
			for (int i = 0; i < table.length; i++) {
				if (table[i] == null) {
					id = i;
					break;
				}
			}

			if (id == -1)
				throw new IOException();

			table[id] = bitmap;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int charCount = charset.length();

			int charWidth = width >> 3;

			int charXcnt = width / charWidth;

			// Rows needed, rounded up: 56 chars at 8 per row need 7 rows, so a 70-px-high image
			// gives 10-px cells.
			int charHeight = (charCount + (charXcnt - 1)) / charXcnt;
			charHeight = height / charHeight;


			cellSizes[id * 2] = (byte)charWidth;
			cellSizes[id * 2 + 1] = (byte)charHeight;

			cellSpacing[id * 2] = 0;
			cellSpacing[id * 2 + 1] = 0;


			glyph[id] = new short[charCount * 2];

			for (int i = 0; i < charCount; i++) {
				// Stores each glyph's top-left pixel in the bitmap as an x, y pair.
				glyph[id][i * 2] = (short) (i % (width / charWidth) * charWidth);
				glyph[id][i * 2 + 1] = (short) (i / (width / charWidth) * charHeight);
			}

			return id;
		}//synchronized
	}

	/**
	 * Character spacing for font gluphs
	 * @param font font ID
	 * @param widthSpacing number of additional horizontal pixels. Even negative value is valid
	 * @param heightSpacing number of additional vertical pixels. Even negative value is valid
	 */
	public static void setSpacing(int font, int widthSpacing, int heightSpacing)
	{
		// Stored as bytes, so values outside -128..127 wrap.
		cellSpacing[font * 2] = (byte)widthSpacing;
		cellSpacing[font * 2 + 1] = (byte)heightSpacing;
	}
    
	/**
	 * Get width in pixels of string
	 * @param font font ID
	 * @param s string
	 * @return width in pixels
	 */
	public static int getStringWidth(int font, String s) {
		return getSubstringWidth(font, s, 0, s.length());
	}

	/**
	 * Get width in pixels of substring
	 * @param font font ID
	 * @param str string
	 * @param offset starting char
	 * @param length number of chars
	 * @return width in pixels
	 */
	public static int getSubstringWidth(int font, String str, int offset, int length) {
		// Assumes a fixed-width font: spacing counts only between chars, so length 0 gives minus
		// one spacing.
		return length * cellSizes[(font << 1) + 0 ] + (length - 1) * cellSpacing[font << 1];
	}

	/**
	 * Get width in pixels of character
	 * @param font font ID
	 * @param c character
	 * @return width in pixels
	 */
	public static int getCharWidth(int font, char c) {
		// Includes spacing, so this is the advance per char rather than the glyph width.
		return cellSizes[(font << 1) + 0 ] + cellSpacing[font << 1];
	}
	
	/**
	 * Get width in pixels of char array
	 * @param font font ID
	 * @param data char array
	 * @param offset starting char
	 * @param length number of chars
	 * @return width in pixels
	 */
	public static int getCharsWidth(int font, char[] data, int offset, int length) {
		return length * cellSizes[(font << 1) + 0 ] + (length - 1) * cellSpacing[font << 1];
	}

	/**
	 * Get character height
	 * @param font font ID
   	 * @return height in pixels
	 */
	public static int getFontHeight(int font) {
		// Includes vertical spacing, matching the line advance used by drawChars.
		return cellSizes[(font << 1) + 1] + cellSpacing[(font << 1) + 1];
	}
    
    
    /**
     * Draws a string with a justification relative to the X,Y position.
     */
    public static void drawString(Graphics g, int font, String s, int x, int y, int anchor) {
        drawSubstring(g, font, s, 0, s.length(), x, y, anchor);
    }

	/**
     * Draws a char array with a justification relative to the X,Y position.
     * @param g LCDUI Graphics context
     * @param font font ID
     * @param s char array
     * @param offset starting char
     * @param length number of chars
     * @param x the x coordinate
     * @param y the y coordinate
     * @param anchor the anchor
     */
    public static void drawChars(Graphics g, int font, char[] s, int offset, int length, int x, int y, int anchor) {
		Image img = table[font];
		short[] origins = glyph[font];
		int dx = cellSizes[(font << 1) + 0] + cellSpacing[(font << 1) + 0];
		int dy = cellSizes[(font << 1) + 1] + cellSpacing[(font << 1) + 1];

		if ((anchor & Graphics.BOTTOM) != 0) {
			y = y - dy;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x = x - getCharsWidth(font, s, offset, length);
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x = x - (getCharsWidth(font, s, offset, length) >> 1);
		}

		// Saved so each glyph can be clipped to its cell and the caller's clip restored
		// afterwards.
		int rx = g.getClipX();
		int ry = g.getClipY();
		int rw = g.getClipWidth();
		int rh = g.getClipHeight();

        int charWidth = cellSizes[(font << 1) + 0];
        int charHeight = cellSizes[(font << 1) + 1];

		for (int i = 0; i < length; i++) {
			char c = s[offset + i];
			// Chars without a glyph draw nothing but still advance x, leaving a gap.
			if (charIndex[c] != -1) {
				g.clipRect(x, y, charWidth, charHeight);
				// Offsets the whole bitmap so the wanted cell lands at x, y inside the clip.
				g.drawImage(img, x - origins[(charIndex[c] << 1)], y - origins[(charIndex[c] << 1) + 1], Graphics.TOP | Graphics.LEFT);
				g.setClip(rx, ry, rw, rh);
			}
			x += dx;
		}
    }

    /**
     * Draws a substring with a justification relative to the X,Y position.
     * @param g LCDUI Graphics context
     * @param font font ID
     * @param str string
     * @param offset starting char
     * @param length number of chars
     * @param x the x coordinate
     * @param y the y coordinate
     * @param anchor the anchor
     */
    public static void drawSubstring(Graphics g, int font, String str, int offset, int length, int x, int y, int anchor) {
		Image img = table[font];
		short[] origins = glyph[font];
		int dx = cellSizes[(font << 1) + 0 ] + cellSpacing[(font << 1) + 0];
		int dy = cellSizes[(font << 1) + 1 ] + cellSpacing[(font << 1) + 1];

		if ((anchor & Graphics.BOTTOM) != 0) {
			y = y - dy;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x = x - getSubstringWidth(font, str, offset, length);
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x = x - (getSubstringWidth(font, str, offset, length) >> 1);
		}

		int rx = g.getClipX();
		int ry = g.getClipY();
		int rw = g.getClipWidth();
		int rh = g.getClipHeight();

        int charWidth = cellSizes[(font << 1) + 0];
        int charHeight = cellSizes[(font << 1) + 1];

		for (int i = 0; i < length; i++) {
			char c = str.charAt(offset + i);
			if (charIndex[c] != -1) {
				g.clipRect(x, y, charWidth, charHeight);
				g.drawImage(img, x - origins[(charIndex[c] << 1)], y - origins[(charIndex[c] << 1) + 1], Graphics.TOP | Graphics.LEFT);
				g.setClip(rx, ry, rw, rh);
			}
			x += dx;
		}
    }

	/**
	 * Compute line breaks for a string drawn with the given bitmap font
	 */
	public static int[] getLineBreaks(String str, int fontId, int lineWidth, boolean greedy)
	{
		return computeLineBreaks(str.toCharArray(), null, fontId, lineWidth, greedy);
	}

	/**
	 * Compute line breaks for a string
	 * @return array with indices, breakIndices[i] is the start of line i, breakIndices[i + 1] is the end
	 */
	private static int[] computeLineBreaks(char[] buffer, Font font, int fontId, int lineWidth, boolean greedy)
	{
		int bufferLen = buffer.length;
		int[] lineBreaks = new int[10];
		int breakIdx = 0;
		int lastSpace = -1;
		int lineLen = 0;
		boolean doBreak = false;
		int availPxLen = 0;
		int i = 0;
		// Zero means not cached yet, so zero-width chars are measured again each time. Chars above
		// 255 would overflow this array.
		byte[] charWidths = new byte[256]; // Cache char widths for faster computing
		
		lineBreaks[breakIdx++] = 0;
		
		for(;i < bufferLen;i++)
		{
			char c = buffer[i];
			if (charWidths[c] == 0)
			{
				charWidths[c] = (byte)((font != null) ? font.charWidth(c) : BitmapFont.getCharWidth(fontId, c));
			}
			lineLen += charWidths[c];

			// Control chars count as spaces; a newline forces a break unless it is the last char.
			if (c <= ' ')
			{
				lastSpace = i;
				if ((c == '\n') && ((i + 1) < bufferLen))
				{
					doBreak = true;
				}
			}
			else if (lineLen > lineWidth)
			{
				doBreak = true;
			}
			
			if(doBreak)
			{
				boolean breakExec = false;

				if (breakIdx >= lineBreaks.length)
				{
					int[] temp = new int[lineBreaks.length + 10];
					System.arraycopy(lineBreaks, 0, temp, 0, lineBreaks.length);
					lineBreaks = temp;
				}
				
				// Breaks after the last space on the current line; greedy mode without a space
				// lets the line overrun until one appears.
				if(lastSpace >= lineBreaks[breakIdx - 1])
				{
					lineBreaks[breakIdx] = lastSpace + 1;
					breakExec = true;
				}
				else if(!greedy)
				{
					// No space on the current line, split at the current char
					lineBreaks[breakIdx] = i;
					breakExec = true;
				}

				if(breakExec)
				{
					// Rescans from the new line start, since the loop's i++ moves to
					// lineBreaks[breakIdx].
					i = lineBreaks[breakIdx] - 1;
					breakIdx++;
					lineLen = 0;
					doBreak = false;
				}

			}
		}

		// First entry is always 0; each further entry starts a line, and the last line runs to the
		// end of the text.
		int[] tlineBreaks = new int[breakIdx];
		System.arraycopy(lineBreaks, 0, tlineBreaks, 0, breakIdx);

		return tlineBreaks;
	}

	/**
	 * Util method to split a line array into a String array
	 * @param line String to be splitted
	 * @param lineBreaks array computed by computeLineBreaks
	 * @return splitted line array
	 */
	public static String[] splitLines(String line, int[] lineBreaks)
	{
		// Fewer than two entries means a single line, returned untrimmed.
		if(lineBreaks == null || lineBreaks.length < 2)
		{
			return new String[]{line};
		}

		String[] lines = new String[lineBreaks.length];
		int i = 0;
		
		for(;i < lineBreaks.length - 1;i++)
		{
			lines[i] = line.substring(lineBreaks[i], lineBreaks[i + 1]).trim();
		}
		lines[lines.length - 1] = line.substring(lineBreaks[i]).trim();

		return lines;
	}
}
