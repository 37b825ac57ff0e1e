package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 1 fields +--------------------------------------+
public final class TextLayout
{
    public static final Font font = Font.getFont(64, 0, 8);
	
    // Draws wrapped text, skipping the first skipLines lines; returns the line count.
    public static final int drawText(Graphics g, String text, int skipLines, int x, int y, int width, int height, int lineSpacing) {
        int i = x;
        int j = y;
        int m = 0;
        while (text.length() > 0) {
            int k = text.indexOf("\n") + 1;
            // characters that surely fit in the remaining width, measured with a wide glyph
            int i1 = (width - (i - x)) / font.charWidth('宽');

            if ((k > 0) && (k <= i1)) {
                i1 = k;
            }
			
            String str1 = text.substring(0, text.length() > i1 ? i1 : text.length());
            if (str1.endsWith("\n")) {
                str1 = str1.substring(0, str1.length() - 1);
                i = x;
                text = text.substring(i1);
                if (m >= skipLines) {
                    g.drawString(str1, x, j, 0);
                    j += font.getHeight() + lineSpacing;
                }
                m++;

                if (j + font.getHeight() >= y + height)
                    break;
            } else {
                i += font.stringWidth(str1);
                if (text.length() > i1) {
                    text = text.substring(i1);
                    while ((i + font.charWidth(text.charAt(0))) < (x + width)){
						if (text.charAt(0) == '\n')
							break;

                        i += font.charWidth(text.charAt(0));
                        str1 = new StringBuffer().append(str1).append(text.charAt(0)).toString();		
                        if (text.length() <= 1) {
                            text = "";
                            break;
                        }
                        else
                            text = text.substring(1);
                    }
                    if (m >= skipLines) {
                        g.drawString(str1, x, j, 0);
                        j += font.getHeight() + lineSpacing;
                    }
                    m++;
                    if (text.length() > 0) {
                        i = x;
                    }

                    if (j + font.getHeight() >= y + height) 
                        break;
                } 
				else	//for last line
				{
                    if (m >= skipLines)
                        g.drawString(str1, x, j, 0);
                    m++;
                    break;
                }	
            }
        }
        return m;
    }
    // Draws colored text segments wrapped one after another, skipping the first skipLines lines.
    public static final int drawRichText(Graphics g, ColoredText[] segments, int skipLines, int x, int y, int width, int height, int lineSpacing) {
        int i = x;
        int j = y;
        int k = 0;
        ColoredText segment = null;
		String str1 = null;
		int i1;
		int i2,i3, i4;
		
        segments:
        for (int m = 0; m < segments.length; m++) {
            g.setColor(segments[m].color);
            str1 = segments[m].label;
			
			while (str1.length() > 0) {
				i1 = str1.indexOf("\n") + 1;
				i2 = (width - (i - x)) / font.charWidth('宽');
      
				if ((i1 > 0) && (i1 <= i2)) {
				i2 = i1;
				}
				i3 = str1.length();
				String str2 = str1.substring(0, i3 > i2 ? i2 : i3);
    
				i4 = i;
				if (str2.endsWith("\n")) {
				str2 = str2.substring(0,  str2.length() - 1);
				i = x;
				str1 = str1.substring(i2);
				if (k >= skipLines) {
					g.drawString(str2, i4, j, 0);
					j += font.getHeight() + lineSpacing;
				}
				k++;
				if (j + font.getHeight() >= y + height)
					break segments;
				} else {
				i += font.stringWidth(str2);
				if (str1.length() > i2) {
					str1 = str1.substring(i2);
					while ((i + font.charWidth(str1.charAt(0))) < (x + width)){
						if (str1.charAt(0) == '\n')
							break;

						i += font.charWidth(str1.charAt(0));
						str2 = new StringBuffer().append(str2).append(str1.charAt(0)).toString();
						if (str1.length() <= 1) {
							str1 = "";
							break;
						}
						else
							str1 = str1.substring(1);
					}

					if (k >= skipLines) {
						g.drawString(str2, i4, j, 0);
					}

					if (str1.length() > 0) {
						i = x;
						if (k >= skipLines) {
							j += font.getHeight() + lineSpacing;
						}
					}

					if (str1.length() > 0) {
						k++;
					}

					if (j + font.getHeight() >= y + height)
						break segments;
				} else {
					if (k >= skipLines) {
						g.drawString(str2, i4, j, 0);
					}

					break;
				}
				}
			}
		}

        return k;
    }
}
