/*
 * Loads a bitmap font from numbered resource pairs (baseName0.dat and baseName0.pak, then 1, 2 and
 * so on until an index file is missing), each index giving every glyph's character, x/y offset and
 * advance width plus a line height, and each pak holding one image per glyph. The constructor
 * merges all pairs, keeps the space only as an advance width, and sorts the glyph arrays together
 * by character so indexOfChar can binary-search them. measureWidth and drawText walk a string
 * adding advances and skip characters that have no glyph; both use the platform default font
 * instead while useSystemFont is set. format fills {n} placeholders and wrapText splits text into
 * lines that fit a pixel width.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private static boolean fontsLoaded = false;
	
	/**
	 * chars, glyphImages and glyphMetrics are parallel arrays: index i in each refers to the same
	 * glyph, in ascending character order once the constructor finishes.
	 */
	private char[] chars; // chars
	private int spaceWidth; // space width

	private Image[] glyphImages; // chars image  
	/**
	 * The bytes are signed, so x and y offsets can be negative.
	 */
	private byte[][] glyphMetrics; // 0 - x, 1 - y, 2 - width
	private int lineHeight; // char height;

	public boolean useSystemFont = false; // use system font instead
	private static boolean debugEnabled = false;
	
	public BitmapFont(String baseName, int firstChar, int lastChar) {
		Vector glyphImageList = new Vector();
		Vector glyphMetricList = new Vector();
		String charsText = "";

		// Selects which .dat/.pak pair is read; the loop ends at the first index that has no .dat
		// resource.
		int fontIdx = 0; // font index;

		boolean done = false;
		while(!done) {
			String idxFileName = new StringBuffer().append(baseName).append(fontIdx).append(".dat").toString();
			InputStream input = Main.getResourceStream(idxFileName);
			if(input == null) {
				done = true;
				continue;
			}

			DataInputStream idx = new DataInputStream(input);

			int count;
			char[] chars;
			byte[][] metrics;
			try {
				// Masked so the glyph count reads as 0 to 255.
				count = idx.readByte()&0xff;

				chars = new char[count];
				metrics = new byte[count][3];

				for(int i = 0; i < count; i++) {
					chars[i] = idx.readChar();
					metrics[i][0] = idx.readByte();
					metrics[i][1] = idx.readByte();
					metrics[i][2] = idx.readByte();
				}

				// Each file overwrites this, so the last file read sets the font's line height.
				lineHeight = idx.readByte();

				idx.close();
			}
			catch(Exception ex) {
				System.out.println(new StringBuffer().append("Font file ").append(baseName).append(fontIdx).append(".dat is corrupted.").toString());
				ex.printStackTrace();
				return;
			}

			String glpFileName = new StringBuffer().append(baseName).append(fontIdx).append(".pak").toString();
			InputStream file = Main.getResourceStream(glpFileName);
			PakFile glp = new PakFile(file);

			for(int i = 0; i < count; i++) {
				// The space gets no image; its advance goes to spaceWidth, which a later file
				// containing a space overwrites.
				if(chars[i] != ' ') {
					charsText = new StringBuffer().append(charsText).append(chars[i]).toString();
					glyphMetricList.addElement(metrics[i]);
					// The glyph image is named by its position i within this file's list, as a
					// decimal string.
					glyphImageList.addElement(glp.loadImage(String.valueOf(i), "0", false));
				} else {
					spaceWidth = metrics[i][2];
				}
			}

			fontIdx++;
		}
		
		int size = charsText.length();
		chars = new char[size];
		charsText.getChars(0, size, chars, 0);

		glyphImages = new Image[size];
		glyphImageList.copyInto(glyphImages);

		glyphMetrics = new byte[size][];
		glyphMetricList.copyInto(glyphMetrics);

		// sort chars
		for(int i = 0; i < size; i++) {
			// Selection sort: find the smallest character from i onward, then swap it into slot i
			// in all three arrays at once so they stay aligned.
			char ch = chars[i];
			int index = i;
			for(int j = i+1; j < size; j++) {
				if(ch > chars[j]) {
					ch = chars[j];
					index = j;
				}
			}
			if(i != index) {
				char schar = chars[i];
				Image simage = glyphImages[i];
				byte[] smetrics = glyphMetrics[i];

				chars[i] = chars[index];
				glyphImages[i] = glyphImages[index];
				glyphMetrics[i] = glyphMetrics[index];

				chars[index] = schar;
				glyphImages[index] = simage;
				glyphMetrics[index] = smetrics;
			}
		}
	}
	final int getHeight() {
		if(useSystemFont)
			return Font.getDefaultFont().getHeight();
		return lineHeight;
	}
	/**
	 * Binary search over the sorted chars; returns -1 when absent. Example with "ABC" and 'C':
	 * l=0, r=2, idx=1 finds 'B' < 'C' so l=2, then idx=2 matches.
	 */
	private int indexOfChar(char ch) {
		int l = 0; // left
		int r = chars.length-1; // right
		int idx;
		do {
			idx = (l + r)>>1;
			char midChar = chars[idx];
			if(midChar > ch) r = idx - 1;
			else if(midChar < ch) l = idx+1;
			else return idx;
		} while(l <= r);
		return -1;
	}
	/**
	 * Spaces add spaceWidth, characters without a glyph add nothing, all others add their advance
	 * byte.
	 */
	final int measureWidth(String text) {
		if(useSystemFont) {
			return Font.getDefaultFont().stringWidth(text);
		}
		int width = 0;
		for(int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if(ch == ' ') width += spaceWidth;
			else {
				int idx = indexOfChar(ch);
				if(idx != -1) width += glyphMetrics[idx][2];
			}
		}
		return width;
	}
	final void drawText(Graphics g, String text, int x, int y, int anchor) {
		if(useSystemFont) {
			try {
				g.drawString(text, x, y, anchor);
			} catch(Exception ex) {
				return;
			}
			return;
		}
		else {
			// HCENTER moves x left by half the text width, RIGHT by the full width; with neither,
			// x is the left edge.
			if((anchor&Graphics.HCENTER) == Graphics.HCENTER) {
				x -= measureWidth(text)>>1;
			}
			if((anchor&Graphics.RIGHT) == Graphics.RIGHT) {
				x -= measureWidth(text);
			}
			// the baseline anchor centers the text vertically
			if((anchor&Graphics.BASELINE) == Graphics.BASELINE) {
				y -= getHeight()>>1;
			}
			// BOTTOM moves y up a full line height, so glyph offsets are applied from the top of
			// the line.
			if((anchor&Graphics.BOTTOM) == Graphics.BOTTOM) {
				y -= getHeight();
			}
			
			int penX = x;
			for(int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if(ch == ' ') penX += spaceWidth;
				else {
					int idx = indexOfChar(ch);
					if(idx != -1) {
						// Each glyph is placed at pen plus its x/y offset, and the pen advances by
						// the metric width, not the image width.
						g.drawImage(glyphImages[idx], penX+glyphMetrics[idx][0], y+glyphMetrics[idx][1], Graphics.TOP|Graphics.LEFT);
						penX += glyphMetrics[idx][2];
					}
				}
			}
		}
	}

	/**
	 * A '{' is copied literally when another '{' comes before the next '}'; otherwise the text up
	 * to the '}' is parsed as an index and replaced by values[index], or by nothing when the index
	 * is too large. Example: "{0} of {1}" with {"3","5"} gives "3 of 5"; "{{0}" gives "{" followed
	 * by values[0].
	 */
	public static String format(String text, Object[] values) {
		boolean key = false;
		StringBuffer buf = new StringBuffer();
		int len = text.length();
		for(int i = 0; i < len; i++) {
			if(key) {
				key = false;
				int idx = text.indexOf('}', i);
				if(idx > -1) {
					try {
						int keyIdx = Integer.parseInt(text.substring(i, idx));
						if(keyIdx < values.length) {
							buf.append(values[keyIdx]);
						}
						i = idx;
					}
					catch(Exception ex) {
						// A non-number or a negative index lands here: the '{' and the current
						// character are output and scanning continues after that character.
						buf.append('{').append(text.charAt(i));
					}
				}
				else {
					buf.append('{').append(text.charAt(i));
				}
			}
			else if(text.charAt(i) == '{') {
				int idx = text.indexOf('{', i+1);
				if(idx > -1 && idx < text.indexOf('}', i)) {
					buf.append(text.charAt(i));
				}
				else {
					key = true;
				}
			}
			else {
				buf.append(text.charAt(i));
			}
		}
		
		return buf.toString();
	}

	/**
	 * Splits at spaces and at '^', which forces a break; newLine tracks the delimiter ending the
	 * current line, and the next line starts just after it, so delimiters are not kept in the
	 * output.
	 */
	public final Vector wrapText(String text, int maxWidth) {
		int newLine = -1;
		Vector lines = new Vector();
		do {
			int lastLine = newLine+1;
			boolean wordWrapped = false;
			int idx;
			int jdx;
			do {
				idx = text.indexOf(" ", newLine+1);
				if(idx == -1) idx = text.length();
				jdx = text.indexOf("^", newLine+1);
				if(jdx == -1) jdx = text.length();
				// The nearer of the next space and the next '^' ends the word being tried.
				if(jdx < idx) idx = jdx;
				
				int width = measureWidth(text.substring(lastLine, idx));
				if(width > maxWidth) {
					// Only true for the first word of a line: a single word wider than maxWidth is
					// cut by characters. Example: if k characters fit, newLine ends at
					// lastLine+k-1 and lineEnd adds one back, giving k characters; if none fit,
					// one character is still taken, so each line advances.
					if(newLine < lastLine) {
						newLine = lastLine+1;
						while(measureWidth(text.substring(lastLine, newLine))<=maxWidth) newLine++;
						if(newLine > lastLine + 1) newLine--;
						newLine--;
						wordWrapped = true;
					}
					break;
				}
				
				newLine = idx;
			} while(newLine != jdx && newLine != text.length());
			
			int lineEnd = newLine;
			if(wordWrapped) lineEnd++;
			
			// After a character cut, the next line starts at the first character not yet output
			// rather than skipping a delimiter.
			lines.addElement(text.substring(lastLine, lineEnd));
		} while(newLine < text.length());
		
		return lines;
	}
}
