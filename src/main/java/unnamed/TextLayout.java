/*
 * Wraps text into a box at character level with one small plain proportional font. Each line is
 * first cut by a width estimate taken from a wide glyph, then filled out one char at a time using
 * measured widths. drawText handles one string; drawRichText runs the same steps over colored
 * segments and carries the pen position across them, so several segments can share a line.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 1 fields +--------------------------------------+
public final class TextLayout
{
    /**
     * Font.getFont(FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL).
     */
    public static final Font font = Font.getFont(64, 0, 8);
	
    // Draws wrapped text, skipping the first skipLines lines; returns the line count.
    public static final int drawText(Graphics g, String text, int skipLines, int x, int y, int width, int height, int lineSpacing) {
        int curX = x;
        int curY = y;
        int lineCount = 0;
        while (text.length() > 0) {
            int lineEnd = text.indexOf("\n") + 1;
            // characters that surely fit in the remaining width, measured with a wide glyph
            int fitCount = (width - (curX - x)) / font.charWidth('宽');

            // Example: width 120 and a 12-pixel glyph give fitCount 10; a newline at index 4 makes
            // lineEnd 5, so the line is the first five chars, newline included.
            if ((lineEnd > 0) && (lineEnd <= fitCount)) {
                fitCount = lineEnd;
            }
			
            String line = text.substring(0, text.length() > fitCount ? fitCount : text.length());
            if (line.endsWith("\n")) {
                line = line.substring(0, line.length() - 1);
                curX = x;
                text = text.substring(fitCount);
                // Lines before skipLines are counted but neither drawn nor given vertical space,
                // so the first drawn line sits at y; anchor 0 means top-left.
                if (lineCount >= skipLines) {
                    g.drawString(line, x, curY, 0);
                    curY += font.getHeight() + lineSpacing;
                }
                lineCount++;

                // Stops once another line would reach the bottom edge y + height.
                if (curY + font.getHeight() >= y + height)
                    break;
            } else {
                curX += font.stringWidth(line);
                if (text.length() > fitCount) {
                    text = text.substring(fitCount);
                    // Appends following chars while each still ends left of x + width, stopping
                    // before a newline so the next pass handles it.
                    while ((curX + font.charWidth(text.charAt(0))) < (x + width)){
						if (text.charAt(0) == '\n')
							break;

                        curX += font.charWidth(text.charAt(0));
                        line = new StringBuffer().append(line).append(text.charAt(0)).toString();		
                        if (text.length() <= 1) {
                            text = "";
                            break;
                        }
                        else
                            text = text.substring(1);
                    }
                    if (lineCount >= skipLines) {
                        g.drawString(line, x, curY, 0);
                        curY += font.getHeight() + lineSpacing;
                    }
                    lineCount++;
                    if (text.length() > 0) {
                        curX = x;
                    }

                    if (curY + font.getHeight() >= y + height) 
                        break;
                } 
				else	//for last line
				{
                    // The remaining text fits the estimate, so it is drawn as the last line and
                    // the loop ends.
                    if (lineCount >= skipLines)
                        g.drawString(line, x, curY, 0);
                    lineCount++;
                    break;
                }	
            }
        }
        // Includes skipped lines but stops where the box filled.
        return lineCount;
    }
    // Draws colored text segments wrapped one after another, skipping the first skipLines lines.
    public static final int drawRichText(Graphics g, ColoredText[] segments, int skipLines, int x, int y, int width, int height, int lineSpacing) {
        int curX = x;
        int curY = y;
        int lineCount = 0;
		String rest = null;
		int lineEnd;
		int fitCount,restLength, lineX;
		
        segments:
        for (int m = 0; m < segments.length; m++) {
            // Each segment sets its own color; curX carries over, so the next segment starts at
            // lineX right after a segment that ended mid-line.
            g.setColor(segments[m].color);
            rest = segments[m].label;
			
			while (rest.length() > 0) {
				lineEnd = rest.indexOf("\n") + 1;
				fitCount = (width - (curX - x)) / font.charWidth('宽');
      
				if ((lineEnd > 0) && (lineEnd <= fitCount)) {
				fitCount = lineEnd;
				}
				restLength = rest.length();
				String line = rest.substring(0, restLength > fitCount ? fitCount : restLength);
    
				lineX = curX;
				if (line.endsWith("\n")) {
				line = line.substring(0,  line.length() - 1);
				curX = x;
				rest = rest.substring(fitCount);
				if (lineCount >= skipLines) {
					g.drawString(line, lineX, curY, 0);
					curY += font.getHeight() + lineSpacing;
				}
				lineCount++;
				// The labeled break leaves all later segments undrawn once the box is full.
				if (curY + font.getHeight() >= y + height)
					break segments;
				} else {
				curX += font.stringWidth(line);
				if (rest.length() > fitCount) {
					rest = rest.substring(fitCount);
					while ((curX + font.charWidth(rest.charAt(0))) < (x + width)){
						if (rest.charAt(0) == '\n')
							break;

						curX += font.charWidth(rest.charAt(0));
						line = new StringBuffer().append(line).append(rest.charAt(0)).toString();
						if (rest.length() <= 1) {
							rest = "";
							break;
						}
						else
							rest = rest.substring(1);
					}

					if (lineCount >= skipLines) {
						g.drawString(line, lineX, curY, 0);
					}

					// A line ends here only if this segment still has text left: the pen returns
					// to x, curY advances and the line is counted. A segment used up by the greedy
					// fill keeps curX for the next segment.
					if (rest.length() > 0) {
						curX = x;
						if (lineCount >= skipLines) {
							curY += font.getHeight() + lineSpacing;
						}
					}

					if (rest.length() > 0) {
						lineCount++;
					}

					if (curY + font.getHeight() >= y + height)
						break segments;
				} else {
					// A tail that fits is drawn without counting a line. Example, with skipLines
					// 0: "Hi " in red then "there" in blue draw as one line, "there" at x plus the
					// width of "Hi ", and the method returns 0.
					if (lineCount >= skipLines) {
						g.drawString(line, lineX, curY, 0);
					}

					break;
				}
				}
			}
		}

        return lineCount;
    }
}
