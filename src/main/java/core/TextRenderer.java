/*
 * Lays out and draws tagged text through one shared instance, in up to four blocks of at most 30
 * lines each. parseTags strips angle-bracket tags and records each tag's position in the stripped
 * text and its type. layoutText wraps that stripped text into lines and stores their text, length,
 * width and height. drawText draws block 0's visible lines centered. Every measuring pass replays
 * the tags from the first one up to its start, so font, color and tag stack are shared state that
 * each pass rewrites.
 */
package core;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

	private Font font;
	/**
	 * Created on first use by getInstance and not replaced afterwards.
	 */
	private static TextRenderer instance;

	/** Static rendering settings * */
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	/**
	 * Maps a tag value to an Object[] whose slots 1, 2 and 3 hold the drawable characters, their
	 * widths and an image; read only when context bit 0x10 is set.
	 */
	private static Hashtable imageTable = new Hashtable();

	/**
	 * The active tag value: its low 24 bits are the drawing color, and the whole value is the
	 * imageTable key.
	 */
	private static Integer currentColor;
	/**
	 * Name used for the first entry of every parsed text and for any tag with no registered value.
	 */
	public static String defaultTagName;

	private int[][] lineWidths;
	/**
	 * Characters each line consumed from the stripped text; their running sum gives a line's start
	 * position for tag lookup.
	 */
	private int[][] lineLengths;
	private String[][] lineTexts;
	public int[] lineCounts;
	private int[][] lineHeights;

	/**
	 * Maps the full tag text, brackets included, such as "<1x>", to its value.
	 */
	private Hashtable tagIndexes;
	/**
	 * Per block and tag slot: bits 0-23 hold the position in the stripped text, bits 24-26 the
	 * type flags 1, 2 and 4.
	 */
	public int[][] tagInfo;
	private StringBuffer[][] tagNames;
	/**
	 * One stack of active tag values per block; closing tags pop back to the previous style.
	 */
	private Vector[] tagStacks;
	private int[] scrollOffsets;
	private int scrollTimer;
	private byte mode;
	private byte scrollPending;

	private static boolean debug = false;

	private TextRenderer() {
		font = Font.getFont(Font.FONT_STATIC_TEXT);

		tagIndexes = new Hashtable();
		lineWidths = new int[4][30];
		lineLengths = new int[4][30];
		lineTexts = new String[4][30];
		lineCounts = new int[4];
		lineHeights = new int[4][30];

		tagInfo = new int[4][30];
		tagNames = new StringBuffer[4][30];
		tagStacks = new Vector[4];

		for (int i = 0; i < 4; i++)
			tagStacks[i] = new Vector();

		scrollOffsets = new int[4];
		scrollTimer = 0;

		mode = 0;
		scrollPending = 0;
	}

	public static TextRenderer getInstance() {
		if (instance == null)
			instance = new TextRenderer();

		return instance;
	}

	/**
	 * Empties every block's lines and scroll position; GameState calls it on each state change.
	 */
	public final void clearText() {
		for (int i = 0; i < 4; i++) {
			scrollOffsets[i] = 0;
			lineCounts[i] = 0;
			for (int j = 0; j < 30/* max lines */; j++)
				lineTexts[i][j] = "";
		}
	}

	/**
	 * Reads block 0 whatever block is passed. text is replaced by each stored line, and each line
	 * is placed from x 0, centered in viewWidth.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int viewWidth, int viewHeight, int context, byte block) {
		tagStacks[0].removeAllElements();

		String[] lines = lineTexts[0];
		int lineCount = lineCounts[0];
		int currentTagIndex = 0; // to keep track of the current tags

		int characterIndex = 0; // to keep track of the character index

		int totalHeight = 0;
		int mask = 4744;

		int visibleLineCount = 0; // number of lines that fit into the view

		if (scrollPending == 0
				&& (mask & 1) == 1) {
			int lastLineIndex = lineCounts[0] - 1; // index of the last
			// line

			if (scrollOffsets[0] <= lastLineIndex
					&& scrollOffsets[0] >= 0)
				scrollOffsets[0] = scrollOffsets[0];
			else if (scrollOffsets[0] > lastLineIndex)
				scrollOffsets[0] = lastLineIndex;
			else if (scrollOffsets[0] < 0)
				scrollOffsets[0] = 0;

			scrollTimer = 0;
		}

		// count the lines, starting at the scroll offset, that fit into viewHeight
		for (int i = scrollOffsets[0]; i < lineCount; i++) {
			totalHeight += lineHeights[0][i];
			visibleLineCount++;
			// The overflowing line is not counted: for heights 12, 12, 12 and viewHeight 30 the
			// total reaches 36 on the third line, so two lines are drawn.
			if (totalHeight > viewHeight) {
				visibleLineCount--;
				break;
			}

		}
		currentTagIndex = 0;
		characterIndex = 0;
		int lineY = y;
		for (int i = scrollOffsets[0]; i < lineCount && i < visibleLineCount + scrollOffsets[0] && i < lineCount; i++) {
			text = lines[i];
			int lineHeight = lineHeights[0][i];
			int charX = 0; // keeps track of line X offset

			characterIndex = 0;
			// The line's start in the stripped text, needed to match tag positions.
			for (int k = 0; k < i; k++)
				characterIndex += lineLengths[0][k];

			// the line is centered horizontally; measuring replays the line's tags, so the font,
			// color and tag stack are put back to the line's start before drawing
			Font lineFont = font;
			Integer lineColor = currentColor;
			int stackSize = tagStacks[0].size();
			// For viewWidth 120 and a 50-pixel line, drawing starts at 60 - 25 = 35.
			charX = 0 + (viewWidth >> 1)
					- (measureWidth(text, characterIndex, /* context */4744, (byte) 0) >> 1);
			font = lineFont;
			currentColor = lineColor;
			tagStacks[0].setSize(stackSize);

			for (int l = 0; l < text.length(); l++) {

				// currentTagIndex is not reset per line, so on the first drawn line this applies
				// every earlier tag at once, and later lines continue from there.
				while (currentTagIndex < 30
						&& characterIndex >= (tagInfo[0][currentTagIndex] & 0xFFFFFF)) {

					handleTag(tagInfo[0][currentTagIndex],
							tagNames[0][currentTagIndex], /* context */4744, /* block */
							(byte) 0);

					currentTagIndex++;
				}

				characterIndex++;

				g.setFont(font);
				// ignore the alpha channel
				g.setColor(currentColor.intValue() & 0x00FFFFFF);
				char ch = text.charAt(l);

				// don't draw the first character
				// if it is an empty space
				if (l == 0 && ch == ' ') {
				} else {
					// Characters are anchored at their bottom, so each line's bottom edge is lineY
					// plus its own height.
					g.drawChar(ch, charX, lineY + lineHeight,
							Graphics.BOTTOM | Graphics.LEFT);
					charX += charWidth(ch, /* context */4744);
				}
			}

			lineY += (lineHeight);
		}

	}

	private void handleTag(int info, StringBuffer tagName, int context,
			byte block) {
		// Only type-1 entries change the style; entries of other types have no effect.
		if (((info >> 24) & 1) == 1) {
			if (tagName != null) {
				// Index 2 follows the type digit, so "<1/...>" closes, and so does the end entry
				// "<//".
				if (tagName.charAt(2) != '/') { // regular opening tag
					Integer tagContext = null;
					if ((tagContext = (Integer) tagIndexes.get(tagName
							.toString())) != null) {

						// When context bit 0x10 is set, a value with no imageTable entry falls
						// back to the default tag.
						if ((context & 0x10) == 0x10) {
							if (!imageTable.containsKey(tagContext)) {
								tagContext = (Integer) tagIndexes
										.get(defaultTagName);
							}
						}
					} else
						tagContext = (Integer) tagIndexes.get(defaultTagName);

					tagStacks[block].addElement(tagContext);
					applyFontStyle(tagContext, context);
				} else { // closing tag, restores the previous style

					// The bottom element is never popped, so extra closing tags keep the outermost
					// style.
					if (tagStacks != null
							&& tagStacks[block].size() > 1) {
						tagStacks[block].removeElementAt(tagStacks[block].size()
								- 1);
					}

					Integer tagContext = null;
					if ((tagContext = (Integer) tagStacks[block].lastElement()) != null) {
						applyFontStyle(tagContext, context);
					}

				}

			}

		} else if (((info >> 24) & 2) != 2) {
			// an unrecognised tag index
		}
	}

	/**
	 * Splits stripped text into lines no wider than contextWidth. It breaks at explicit newlines
	 * and otherwise after the last space that fits. totalLength tracks each line's start in the
	 * stripped text, so tags apply at the right characters.
	 */
	public final void layoutText(String text, int contextWidth, int context,
			byte block) {

		int textWidth = 0;
		int lineLength = 0;

		int totalLength = 0;
		int indexOfLine = 0;
		int chunkStart = 0;

		while (chunkStart < text.length()) {
			String screenLine;
			String chunkAsString = wrapText(text.substring(chunkStart),
					contextWidth, totalLength, context, block);
			lineLength = chunkAsString.length();

			int nextLineEndIndex;
			// an explicit line break ends the line early
			while ((nextLineEndIndex = chunkAsString
					.indexOf('\n')) != -1) {
				// The break character is kept as a space; a "\r\n" break keeps one space for both
				// characters, so the stored length counts the consumed characters, not the text's.
				String chunkUntilNextLine = chunkAsString.substring(
						0, nextLineEndIndex + 1).replace('\n', ' ');
				int carriageReturnIndex = chunkUntilNextLine
						.indexOf('\r');

				if (carriageReturnIndex != -1)
					chunkUntilNextLine = chunkUntilNextLine.substring(
							0, carriageReturnIndex + 1).replace('\r', ' ');

				textWidth = measureWidth(chunkUntilNextLine, totalLength,
						context, block);
				lineWidths[block][indexOfLine] = textWidth;

				// used to measure the cumulative line length
				lineLengths[block][indexOfLine] = nextLineEndIndex + 1;
				lineTexts[block][indexOfLine] = chunkUntilNextLine;

				lineHeights[block][indexOfLine] = measureHeight(
						chunkUntilNextLine, totalLength, context, block);

				totalLength += lineLengths[block][indexOfLine];

				// next line of text, plus 1 for the line break character
				chunkStart += nextLineEndIndex + 1;

				chunkAsString = wrapText(text.substring(chunkStart),
						contextWidth, totalLength, context, block);
				lineLength = chunkAsString.length();

				indexOfLine++;

			}

			int lastSpaceIndex = chunkAsString
					.lastIndexOf(' ');

			if (chunkStart + lineLength > text.length()) {
				break;

			} else if (chunkStart + lineLength == text.length()) {
				lastSpaceIndex = -1;
			}

			// Breaking after the last space keeps words whole; a chunk without a space is cut
			// wherever wrapText stopped.
			if (lastSpaceIndex != -1) {
				screenLine = chunkAsString.substring(
						0, lastSpaceIndex + 1).replace('\n', ' ');
				screenLine = chunkAsString.substring(0,
						lastSpaceIndex + 1).replace('\r', ' ');

			} else {
				screenLine = chunkAsString.substring(0,
						chunkAsString.length());
			}

			textWidth = measureWidth(screenLine, totalLength, context, block);

			lineWidths[block][indexOfLine] = textWidth;
			lineLengths[block][indexOfLine] = screenLine.length();
			lineTexts[block][indexOfLine] = screenLine;

			lineHeights[block][indexOfLine] = measureHeight(screenLine,
					totalLength, context, block);

			totalLength += lineLengths[block][indexOfLine];

			// The line keeps its trailing space, so the next chunk starts after it.
			chunkStart += screenLine.length(); 

			indexOfLine++;

		}
		// drawText reads only lines below this count.
		lineCounts[block] = indexOfLine;

	}

	/**
	 * The key must match the whole tag text as written, because handleTag looks up the full tag
	 * name.
	 */
	public final void registerTag(String key, Integer value) {
		tagIndexes.put(key, value);
	}

	/**
	 * Only raises scrollPending and resets the timer; block is not read.
	 */
	public final void startScroll(byte block) {
		scrollTimer = 0;
		scrollPending = 1;
	}

	/** TAG Formatting and Organizing Methods **/
	public static Integer makeColor(int a, int r, int rgb) {

		return new Integer(0 | rgb & 0x00FFFFFF);
	}

	private void applyFontStyle(Integer tagContext, int context) {

		// The tag value becomes the current color and image key before any style work.
		currentColor = tagContext;

		if ((context & 8) == 8) {
			// bits 24-27 select the font style, bits 28-31 the font size
			int style = (tagContext.intValue() & 0x0F000000) >> 24;
			int size = (tagContext.intValue() & 0xF0000000) >> 28;

			// Style values outside 0 to 3 and size values outside 0 to 2 are passed to
			// Font.getFont unchanged.
			switch (style) {
			case 0x00:
				style = Font.STYLE_PLAIN;
				break;
			case 0x01:
				style = Font.STYLE_BOLD;
				break;
			case 0x02:
				style = Font.STYLE_ITALIC;
				break;
			case 0x03:
				style = Font.STYLE_UNDERLINED;
				break;
			}

			switch (size) {
			case 0x00:
				size = Font.SIZE_SMALL;
				break;
			case 0x01:
				size = Font.SIZE_MEDIUM;
				break;
			case 0x02:
				size = Font.SIZE_LARGE;
				break;

			}

			font = Font.getFont(Font.FACE_SYSTEM, style, size);
		}

	}

	/**
	 * Sums the character widths of a chunk starting at startIndex in the stripped text, applying
	 * tags as it goes, so a style change mid-line changes the width of later characters; font,
	 * color and tag stack are left changed.
	 */
	private int measureWidth(String chunkOfContent, int startIndex,
			final int context, final byte block) {

		int horizontalSpace = 0;

		int currentTagIndex = 0;

		int characterIndex = startIndex;

		for (int charOffset = 0; charOffset < chunkOfContent.length(); charOffset++) {

			while (currentTagIndex < 30
					&& characterIndex >= (tagInfo[block][currentTagIndex] & 0xFFFFFF)) {
				// encountered a valid tag
				handleTag(tagInfo[block][currentTagIndex],
						tagNames[block][currentTagIndex], context, block);
				currentTagIndex++;

			}

			characterIndex++;
			final char c = chunkOfContent.charAt(charOffset);

			horizontalSpace += charWidth(c, context);

		}

		return horizontalSpace;
	}

	/**
	 * Returns the tallest font or image height in force at any character of the chunk, and 0 for
	 * an empty chunk or when neither bit 8 nor 0x10 is set.
	 */
	private int measureHeight(String chunkOfContent, int startIndex,
			final int context, final byte block) {

		int maxHeight = 0;

		int fontHeight = 0;

		int currentTagIndex = 0;

		int characterIndex = startIndex;

		for (int charOffset = 0; charOffset < chunkOfContent.length(); charOffset++) {

			while (currentTagIndex < 30
					&& characterIndex >= (tagInfo[block][currentTagIndex] & 0xFFFFFF)) {
				// encountered a valid tag
				handleTag(tagInfo[block][currentTagIndex],
						tagNames[block][currentTagIndex], context, block);
				currentTagIndex++;

			}

			characterIndex++;

			if ((context & 0x10) == 0x10) {
				// Slot 3 holds the image whose height stands for every character drawn under that
				// tag.
				Image image = (Image) ((Object[]) imageTable.get(currentColor))[3];
				if (image != null)
					fontHeight = image.getHeight();
				else
					fontHeight = 0;
			} else if ((context & 8) == 8)
				fontHeight = font.getHeight();
			else
				fontHeight = 0;

			if (fontHeight > maxHeight)
				maxHeight = fontHeight;

		}

		return maxHeight;
	}

	private int charWidth(char c, int context) {
		// returns the width of the character with respect to the context

		int pos = 0;

		if ((context & 0x10) == 0x10) {

			String imageChars = (String) ((Object[]) imageTable.get(currentColor))[1];
			// Characters missing from the tag's character set take no width.
			if ((pos = imageChars.indexOf(c)) < 0)
				return 0;

			byte[] imageWidths = (byte[]) ((Object[]) imageTable
					.get(currentColor))[2];
			return imageWidths[pos];

		} else if ((context & 8) == 8) {

			return font.charWidth(c);
		}

		return 0;
	}

	public static void log(String str) {
	}

	// returns the longest start of the text whose character widths fit
	// into contextWidth, applying the tags from lineStart onwards

	private String wrapText(String text, int contextWidth, int lineStart,
			int context, byte block) {
		int textWidth = 0;
		int lineLength = 0;
		int characterIndex = 0;
		int currentTagIndex = 0;

		while (characterIndex < text.length()) {

			// lineStart shifts positions, so tags placed before this text's start are replayed
			// first.
			while (currentTagIndex < 30
					&& characterIndex + lineStart >= (tagInfo[block][currentTagIndex] & 0xFFFFFF)) {
				// encountered a valid tag
				handleTag(tagInfo[block][currentTagIndex],
						tagNames[block][currentTagIndex], context, block);
				currentTagIndex++;

			}

			characterIndex++;

			char c = text.charAt(characterIndex - 1);
			textWidth += charWidth(c, context);
			lineLength++;
			// The overflowing character is given back: with widths of 5 and contextWidth 12 the
			// third character reaches 15, so two characters are returned.
			if (textWidth > contextWidth) {
				c = text.charAt(characterIndex - 1);
				lineLength--;
				break;

			}
		}
		return text.substring(0, lineLength);
	}

	/**
	 * Returns text with every <...> tag removed and fills the block's tagInfo and tagNames. Entry
	 * 0 is the default tag at position 0, and the last entry is an end tag at the stripped length,
	 * both type 1. Each pass copies the plain text up to the next '<' or consumes one whole tag.
	 */
	public final String parseTags(String text, byte block) {

		String remaining = text;

		StringBuffer stripped = new StringBuffer();
		int boundaryIndex;

		int currentTag = 0;
		int tagLength = 0;
		int strippedPosition = 0; // position in the text without tags

		int pass = 0;

		tagInfo[block][0] = 0x1000000;

		tagInfo[block][currentTag] |= (tagLength + strippedPosition)
				& 0xFFFFFF;
		tagNames[block][currentTag] = new StringBuffer(defaultTagName);
		currentTag++;

		while (pass <= 200 && (remaining == null
				|| remaining.length() > 0)) {
			char c = remaining.charAt(0);
			boolean found = true;

			// A tag's position is the stripped length so far, so it applies from the next visible
			// character on.
			if (c == '<')
				tagInfo[block][currentTag] = strippedPosition & 0xFFFFFF;
			else
				found = false;

			if (!found) {

				if ((boundaryIndex = remaining
						.indexOf('<')) >= 0) {
					stripped.append(remaining.substring(
							0, boundaryIndex));
					remaining = remaining.substring(boundaryIndex);
					strippedPosition += boundaryIndex;// keeps own offset

				} else {

					// this is a regular stream without tags
					stripped.append(remaining
							.substring(0));
					break;// no more tags
				}
			} else {

				tagNames[block][currentTag] = new StringBuffer();
				int markerIndex = 0;

				while (true) {
					c = remaining.charAt(markerIndex);
					tagNames[block][currentTag].append(c);

					if (c == '>') {
						// markerIndex is the end of the tag
						break;
					} else
						markerIndex++;

				}

				// The digit after '<' sets the type flag; any other character leaves the flag bits
				// clear, so handleTag skips the entry.
				if (Character.digit(
						tagNames[block][currentTag]
								.charAt(1),
						10) == 1) {
					tagInfo[block][currentTag] |= 0x1000000;

				} else if (Character.digit(
						tagNames[block][currentTag]
								.charAt(1),
						10) == 2) {
					tagInfo[block][currentTag] |= 0x2000000;

				} else if (Character.digit(
						tagNames[block][currentTag]
								.charAt(1),
						10) == 4) {

					tagInfo[block][currentTag] |= 0x4000000;

				} else{
					// an unrecognised tag index
				}
				currentTag++;
				// strippedPosition does not move past tags, so tags take no space. For "ab<1x>cd" the tag
				// sits at 2, the text is "abcd" and the end entry is at 4.
				tagLength = markerIndex + 1;
				remaining = remaining.substring(tagLength);

			}
			pass++;
		}

		// Once the pass counter exceeds 200, null is returned instead of the text.
		if (pass > 200) {
			return null;
		}

		// The end entry closes whatever tag is still open when the text ends.
		tagInfo[block][currentTag] = 0x1000000;
		tagInfo[block][currentTag] |= (stripped.toString().length())
				& 0xFFFFFF;
		tagNames[block][currentTag] = new StringBuffer("<//");

		return stripped.toString();
	}

}
