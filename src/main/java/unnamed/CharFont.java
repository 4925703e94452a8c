/*
 * Measures character and string widths for a bitmap font. The constructor maps each glyph
 * character to its row in glyphData through a Hashtable, and charWidth and stringWidth read the
 * width from byte 1 of that row. When glyphSource is null, both fall back to the device's default
 * Font instead. Characters without a glyph count as 6 in charWidth but as spaceWidth in
 * stringWidth.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class CharFont extends Handle {
    protected Frame glyphSource = null;
    public short height = 0;
    public int spaceWidth;
    public int letterSpacing;
    byte[][] glyphData;
    private Hashtable charIndex;
    private Font systemFont;

        public CharFont(Frame glyphSource, char[] glyphIDs, byte[][] glyphData, int height)
	{
                super((byte) 1);
		this.height = (short)height;
		this.glyphSource = glyphSource;
		this.glyphData = glyphData;
		charIndex = new Hashtable(glyphIDs.length);

		for (int i = 0; i < glyphIDs.length; i++)
		{
			charIndex.put(new Character(glyphIDs[i]), new Integer(i));
		}
		letterSpacing = 0;
		// This must run after charIndex is filled, because charWidth looks the character up
		// through getIndex; with no glyph for ' ', spaceWidth becomes 6.
		spaceWidth = charWidth(' ');
	}

		public final int charWidth(char c)
	{
		if (glyphSource == null) return Font.getDefaultFont().charWidth(c);
		int index;
		if ((index = getIndex(c)) < 0) return 6;
			return glyphData[index][1];
	}
		public final int stringWidth(Text str)
	{
		if (glyphSource == null) return Font.getDefaultFont().stringWidth(str.getValue());
		int width = 0;
		int len = str.length();

		for (int i = 0; i < len; i++)
		{
			int index;
			if ((index = getIndex(str.charAt(i))) < 0)
			{
				width += spaceWidth;
			}
			else
			{
				width += glyphData[index][1];
			}
		}
		// Spacing is added only between characters, so 3 glyphs of width 5 with letterSpacing 1
		// give 15 + 2 = 17.
		return width + (len > 0 ? (len - 1) * letterSpacing : 0);
	}

		public final int getIndex(char c)
	{
		try
		{
			Integer index;
			// A character with no entry yields -1, which both width methods treat as unknown.
			if ((index = (Integer) charIndex.get(new Character(c))) == null) return -1;
			return index.intValue();
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
