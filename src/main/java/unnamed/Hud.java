/*
 * Static drawing helpers for a MIDP Graphics canvas covering a 320×240 screen: falling background
 * items, fixed-width character-grid text with outlines and coloured runs, scroll arrows and
 * sliders, bevels, tiled and gradient fills, bitmap number fonts, a timer icon, a progress meter,
 * screen transitions and alpha fades. All state lives in public static fields shared between
 * calls, and images and sprites are loaded lazily on first use. Time-driven effects compare
 * System.currentTimeMillis() with a stored start time. So the matching start call (initResources,
 * startStepTimer, setTransition, setFade, resetProgressOffset) has to run before the per-frame
 * draw or step method is polled.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no instance state. Every member is static, so all screens that call it share the same
 * timers, caches and transition settings.
 */
public final class Hud {

    // Falling background items
    public static Frame sheet;
    /**
     * One start time per item, in milliseconds. A value of 0 marks a slot that drawFallingItems
     * will respawn on its next call.
     */
    public static long[] fallStartTimes;
    /**
     * Horizontal speed per item in pixels per second, stored negative so items move towards the
     * left edge.
     */
    public static short[] fallSpeeds;
    /**
     * Two entries per item: index 2*i holds the spawn x and 2*i+1 the y. The array is therefore
     * twice the length of fallSpeeds.
     */
    public static short[] fallPositions;

    // Step timer used for clipped characters
    public static long stepStartTime = 0L;
    /**
     * Width and height of the clip rectangle that drawClippedChar uses; advanceStep sets them.
     */
    public static int stepX = 0;
    public static int stepY = 0;

    // Text animation
    public static int textFrameCount;
    /**
     * Zero until isAnimating first runs; it only starts the timer when this is 0.
     */
    public static long textAnimStartTime;

    // Scroll arrows
    public static final short[] ARROW_SPRITE_IDS = {280, 281, 283, 284};
    /**
     * Built on the first drawArrows call in ARROW_SPRITE_IDS order. Entries 0 and 1 are placed one
     * above the other, and entries 2 and 3 side by side.
     */
    public static Sprite[] arrowSprites = null;

    // Cached tiled background
    public static Image cachedTile;

    // Number font images, frame sizes and sign/frame indices
    public static Image[] numberImages = null;
    /**
     * Per font slot: glyph width at [0] and glyph height at [1].
     */
    public static int[][] numberSizes = null;
    /**
     * Per font slot: the cell index of the plus glyph, the minus glyph and the single glyph drawn
     * by drawNumberFrame.
     */
    public static short[][] numberFrames = null;

    /**
     * Loaded on the first drawYesIcon or drawNoIcon call and shared by both.
     */
    public static Image yesNoImage = null;

    // Screen transitions
    public static byte transitionType = 0;
    /**
     * Reference time for drawTransition; setTransition sets it.
     */
    public static long transitionStartTime = 0L;
    /**
     * Milliseconds per unit of transition progress; a larger value gives a slower transition.
     */
    public static long transitionSpeed = 5L;
    /**
     * Cell width, cell height, column count and row count for the active transition.
     */
    public static short[] transitionGrid;
    /**
     * True draws black cells growing over the screen; false draws full black cells shrinking away.
     */
    public static boolean transitionIn = false;
    /**
     * Progress units that each successive diagonal of cells waits before it starts.
     */
    public static int transitionDelay = 0;

    /**
     * Packed RGB start colour for drawDefaultGradient; drawProgressMeter passes the same value
     * literally.
     */
    public static int gradientTopColor = 3844058;
    /**
     * Packed RGB end colour for drawDefaultGradient; drawProgressMeter also uses it for the bar
     * end and the label colour.
     */
    public static int gradientBottomColor = 11138808;

    // Timer icon
    public static Image timerImage;
    /**
     * Strip of 12 equal-width cells; drawTimer picks one cell by index.
     */
    public static Image timerDigits;
    public static int timerDigitWidth;
    public static int timerDigitHeight;
    /**
     * Cycles 0 to 8, one step per drawTimer call, and selects which of two icon poses is drawn.
     */
    public static int timerTick = 0;

    /**
     * Grows by 4 on each drawProgressMeter call; resetProgressOffset sets it back to 0.
     */
    public static long progressOffset;

    // Fading
    public static int[] fadeRgb;
    public static Image fadeImage;
    public static long fadeStartTime;
    public static boolean fadingIn;
    /**
     * Current opacity used by drawFaded, kept between 1 and 255 by setFade and stepFade.
     */
    public static int fadeAlpha;

    /**
     * Returns start + v*t + a*t²/2 with t in elapsed milliseconds, clamped only on the iFinal
     * side. With iStart 0, iFinal 100, velocity 1 and no acceleration: at 40 ms it returns 40, and
     * at 150 ms the raw 150 is clamped to 100. Movement away from iFinal is not clamped.
     */
    public static final int ease(int iStart, int iFinal, long startTimeMillis, long velocityPPS, long accelerationPPS) {
        long elapsed = System.currentTimeMillis() - startTimeMillis;
        // Elapsed time is in milliseconds, so velocity and acceleration are applied per
        // millisecond here.
        int pos = (int)(iStart + (velocityPPS * elapsed + accelerationPPS * elapsed * elapsed / 2L));

        if (iStart < iFinal) {
            pos = pos > iFinal ? iFinal : pos;
        } else {
            pos = pos < iFinal ? iFinal : pos;
        }

        return pos;
    }

    /**
     * Must run before drawFallingItems, which reads these arrays without a null check. Three item
     * slots are created.
     */
    public static final void initResources() {
        sheet = null;
        // Each reference is dropped before the new allocation, so the old object is no longer
        // reachable while its replacement is created.
        sheet = ResourceCache.loadImageResource(29);

        fallStartTimes = null;
        fallStartTimes = new long[3];
        fallSpeeds = null;
        fallSpeeds = new short[3];

        fallPositions = null;
        fallPositions = new short[6];
    }

    /**
     * Each slot is respawned independently. A slot with start time 0 gets a new speed and y and
     * starts at x 320, the right edge. Its x is then spawnX + speed × elapsed ms / 1000. For
     * example, speed -80 after 2500 ms gives an offset of -200, so the item is drawn at x 120.
     */
    public static final void drawFallingItems(Graphics g) {
        // The loop bound comes from fallSpeeds, so fallStartTimes must be at least as long and
        // fallPositions twice as long.
        for (int i = 0; i < fallSpeeds.length; i++) {
            if (fallStartTimes[i] == 0L) {
                fallStartTimes[i] = System.currentTimeMillis();
                // Yields a negative speed whose magnitude is at least 50 pixels per second.
                fallSpeeds[i] = (short)-(50 + GameMain.randomInt(50));
                fallPositions[i * 2] = 320;
                fallPositions[(i * 2) + 1] = (short)GameMain.randomInt(240);
            }

            int x = (int)((fallSpeeds[i] * (System.currentTimeMillis() - fallStartTimes[i])) / 1000L);

            // The item has moved fully past the left edge. Clearing its start time makes the next
            // call respawn it, while this call still draws it once more.
            if (fallPositions[i * 2] + x < -sheet.width) {
                fallStartTimes[i] = 0L;
            }

            sheet.draw(g, fallPositions[i * 2] + x, fallPositions[(i * 2) + 1], -1, -1, 0, 0);
        }
    }

    public static final void startStepTimer() {
        stepStartTime = System.currentTimeMillis();
        stepX = 0;
        stepY = 0;
    }

    /**
     * Sets stepX and stepY from the time since startStepTimer. Returns true while either is below
     * its maximum and false once both are reached.
     */
    public static final boolean advanceStep(int maxX, int maxY) {
        long elapsed = System.currentTimeMillis() - stepStartTime;

        // Elapsed time is capped at 1 ms, so the reveal jumps to full size one millisecond after
        // the timer starts. A call in the same millisecond yields 0×0.
        if (elapsed > 1L) {
            elapsed = 1L;
        }

        stepX = (int)((maxX * elapsed) / 1L);
        stepX = stepX > maxX ? maxX : stepX;
        stepY = (int)((maxY * elapsed) / 1L);
        stepY = stepY > maxY ? maxY : stepY;

        return !(stepX == maxX && stepY == maxY);
    }

    /**
     * Draws one character limited to the stepX × stepY rectangle at (x, y), then restores the
     * caller's clip. setClip replaces the clip rather than intersecting it, so the previous clip
     * does not limit this character.
     */
    public static final void drawClippedChar(Graphics g, char c, int x, int y) {
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();

        g.setClip(x, y, stepX, stepY);
        g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    /**
     * Draws the text four times in borderColor, shifted one pixel left, right, up and down, then
     * once in textColor on top. Only the final pass applies the effect runs, and only its end
     * position is returned.
     */
    public static final int[] drawOutlinedText(Graphics g, String text, int startPos, int endPos, int letterWidth, int letterHeight, int lineSpace, int textColor, int borderColor, int x, int y, int wrappedAreaWidth, int[] effect) {
        drawTextLayout(g, text, startPos, endPos, letterWidth, letterHeight, lineSpace, borderColor, x - 1, y, wrappedAreaWidth, null);
        drawTextLayout(g, text, startPos, endPos, letterWidth, letterHeight, lineSpace, borderColor, x + 1, y, wrappedAreaWidth, null);
        drawTextLayout(g, text, startPos, endPos, letterWidth, letterHeight, lineSpace, borderColor, x, y - 1, wrappedAreaWidth, null);
        drawTextLayout(g, text, startPos, endPos, letterWidth, letterHeight, lineSpace, borderColor, x, y + 1, wrappedAreaWidth, null);
        return drawTextLayout(g, text, startPos, endPos, letterWidth, letterHeight, lineSpace, textColor, x, y, wrappedAreaWidth, effect);
    }

    public static final int[] drawTextBlock(Graphics g, String text, int startPos, int endPos, int letterWidth, int letterHeight, int lineSpace, int textColor, int x, int y, int wrappedAreaWidth) {
        return drawTextLayout(g, text, startPos, endPos, letterWidth, letterHeight, lineSpace, textColor, x, y, wrappedAreaWidth, null);
    }

    /**
     * Lays text out on a fixed grid of letterWidth × (letterHeight + lineSpace) cells. It wraps
     * every wrappedAreaWidth / letterWidth characters with no word breaks, and returns the pen
     * position after the last character drawn. Invalid arguments draw nothing and return {x, y}.
     * It sets the colour and restores the caller's colour before returning.
     */
    public static final int[] drawTextLayout(Graphics g, String text, int startPos, int endPos, int letterWidth, int letterHeight, int lineSpace, int textColor, int x, int y, int wrappedAreaWidth, int[] effect) {
        if (text != null && letterWidth <= wrappedAreaWidth && startPos >= 0 && endPos <= text.length() && startPos < endPos) {
            int prevColor = g.getColor();
            g.setColor(textColor);

            char[] textArray = text.toCharArray();
            int startX = x;
            int startY = y;
            // Integer division, so any leftover width narrower than one letter stays unused. The
            // guard above makes this at least 1 for a positive letterWidth.
            int lettersPerLine = wrappedAreaWidth / letterWidth;
            // Counts only the completely filled lines. With 11 characters and 5 per line this
            // gives 2, and the third, partial line is handled below.
            int numLines = (endPos - startPos) / lettersPerLine;

            for (int i = 0; i < numLines; i++) {
                int startOffset = startPos + (i * lettersPerLine);
                int printLength = lettersPerLine;
                int curX = x;
                int curY = y + i * (letterHeight + lineSpace);

                drawCharRun(g, textArray, startOffset, printLength, curX, curY, letterWidth);
                startX = x;
                // After a full line, the pen position moves to the start of the next line. If the
                // text ends exactly at a line end, that is the position returned.
                startY = curY + letterHeight + lineSpace;
            }

            if (numLines * lettersPerLine < endPos - startPos) {
                int startOffset = startPos + numLines * lettersPerLine;
                int printLength = endPos - startPos - numLines * lettersPerLine;
                int curX = x;
                int curY = y + numLines * (letterHeight + lineSpace);

                drawCharRun(g, textArray, startOffset, printLength, curX, curY, letterWidth);
                startX = x + (endPos - startPos - (numLines * lettersPerLine)) * letterWidth;
                startY = curY;
            }

            // Effect entries are triples: start index, length, colour
            if (effect != null) {
                // Each triple redraws part of the text in another colour over the already-drawn
                // characters. Only runs whose start index lies within [startPos, endPos) are
                // applied.
                for (int i = 0; i < effect.length; i += 3) {
                    if (effect[i] >= startPos && effect[i] < endPos) {
                        // Shortens the run so it stops at endPos. A run at index 8 with length 5
                        // and endPos 11 prints 3 characters.
                        int printLength = endPos - effect[i] >= effect[i + 1] ? effect[i + 1] : endPos - effect[i];
                        g.setColor(effect[i + 2]);

                        for (int j = effect[i]; j < effect[i] + printLength; j++) {
                            // Reuses the grid formula from the main pass, so recoloured characters
                            // land exactly on the originals.
                            int curX = x + ((j - startPos) % lettersPerLine * letterWidth);
                            int curY = y + ((j - startPos) / lettersPerLine * (letterHeight + lineSpace));

                            g.drawChar(textArray[j], curX, curY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }

            g.setColor(prevColor);
            return new int[]{startX, startY};
        }

        return new int[]{x, y};
    }

    /**
     * Draws characters left to right, letterWidth apart, starting at the given offset. charCount
     * is reduced so the loop never reads past the end of the array.
     */
    public static final void drawCharRun(Graphics g, char[] text, int startPos, int charCount, int x, int y, int letterWidth) {
        if (text != null) {
            if (charCount + startPos > text.length) {
                charCount = text.length - startPos;
            }

            for (int i = 0; i < charCount; i++) {
                g.drawChar(text[startPos + i], x, y, Graphics.LEFT | Graphics.TOP);
                x += letterWidth;
            }
        }
    }

    /**
     * Counts 100 ms frames from the first call and returns true until textFrameCount frames have
     * passed. With textFrameCount 5 it returns true for the first 500 ms. The timer starts only
     * while textAnimStartTime is 0.
     */
    public static final boolean isAnimating(String text) {
        if (textAnimStartTime == 0L) {
            textAnimStartTime = System.currentTimeMillis();
        }

        int numFrames = textFrameCount;
        int curFrame = (int)((System.currentTimeMillis() - textAnimStartTime) / 100L);

        curFrame = curFrame > numFrames ? numFrames : curFrame;
        return !(curFrame == numFrames);
    }

    /**
     * Shows an arrow only where more rows exist beyond the visible window. With startOffset 0, 4
     * visible rows and 10 rows, only the trailing arrow is drawn. Type 0 places the pair
     * horizontally, length apart; any other type places them vertically. update is called on every
     * draw, so each sprite advances only while it is shown.
     */
    public static final void drawArrows(Graphics g, int x, int y, int length, byte type, int startOffset, int numVisibleRows, int numRows) {
        if (arrowSprites == null) {
            arrowSprites = new Sprite[4];

            for (int i = 0; i < arrowSprites.length; i++) {
                arrowSprites[i] = new Sprite(ARROW_SPRITE_IDS[i], 0, 0);
                arrowSprites[i].play(0, -1);
            }
        }

        if (type == 0) {
            if (startOffset > 0) {
                arrowSprites[2].setPosition(x, y);
                arrowSprites[2].update();
                arrowSprites[2].draw(g, 0);
            }

            if (startOffset + numVisibleRows < numRows) {
                arrowSprites[3].setPosition(x + length, y);
                arrowSprites[3].update();
                arrowSprites[3].draw(g, 0);
            }
        } else {
            if (startOffset > 0) {
                arrowSprites[0].setPosition(x, y);
                arrowSprites[0].update();
                arrowSprites[0].draw(g, 0);
            }

            if (startOffset + numVisibleRows < numRows) {
                arrowSprites[1].setPosition(x, y + length);
                arrowSprites[1].update();
                arrowSprites[1].draw(g, 0);
            }
        }
    }

    /**
     * Draws the track in color2 and the thumb in color1, inset by one pixel. The thumb divides the
     * height into numRows − numVisibleRows + 1 positions. For height 60, 10 rows and 4 visible
     * there are 7 positions, the thumb is 60/7 = 8 pixels tall, and at startOffset 3 its top is at
     * y + 180/7 = y + 25.
     */
    public static final void drawSlider(Graphics g, int x, int y, int length, int height, int startOffset, int numRows, int numVisibleRows, int color1, int color2) {
        startOffset = startOffset < 0 ? 0 : startOffset;

        // When every row fits, the thumb fills the whole track; this branch also avoids a zero or
        // negative divisor.
        if (numVisibleRows >= numRows) {
            drawBevel(g, x, y, length, height, color2, false);
            drawBevel(g, x + 1, y, length - 3, height, color1, true);
        } else {
            drawBevel(g, x, y, length, height, color2, false);
            drawBevel(g, x + 1, y + startOffset * height / (numRows - numVisibleRows + 1), length - 3, height / (numRows - numVisibleRows + 1), color1, true);
        }
    }

    /**
     * Draws a one-pixel frame: white on the top and left with black on the bottom and right when
     * isPressed, and the reverse otherwise. The inside is filled with color, and the caller's
     * colour is restored afterwards.
     */
    public static final void drawBevel(Graphics g, int x, int y, int width, int height, int color, boolean isPressed) {
        int prevColor = g.getColor();
        int leftTop = isPressed ? 0xffffff : 0;
        int rightBottom = isPressed ? 0 : 0xffffff;

        g.setColor(leftTop);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(rightBottom);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x, y + height - 1, x + width, y + height - 1);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(prevColor);
    }

    public static final void drawTiled(Graphics g, short imageIndex, int x, int y, int width, int height) {
        drawTiledSheet(g, imageIndex, x, y, width, height, false);
    }

    /**
     * With cache set, the first call renders the tiles into an off-screen image of width × height
     * and later calls only blit it. The cached image is reused whatever imageIndex or size is
     * passed, until clearCachedImage runs.
     */
    public static final void drawTiledSheet(Graphics g, short imageIndex, int x, int y, int width, int height, boolean cache) {
        if (cache == true) {
            if (cachedTile == null) {
                cachedTile = Image.createImage(width, height);
                drawTiled(cachedTile.getGraphics(), imageIndex, 0, 0, width, height);
            }

            g.drawImage(cachedTile, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            Frame imgFrame = ResourceCache.loadImageResource(imageIndex);
            int w = imgFrame.width;
            int h = imgFrame.height;
            Image image = imgFrame.image;
            int[] prevClip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};

            g.setClip(x, y, width, height);

            // Rounds up so partial tiles cover the right and bottom edges; the clip set above
            // trims them. A width of 100 with 32-pixel tiles needs 4 columns, and the last shows 4
            // pixels.
            int numHoriz = width / w + (width % w != 0 ? 1 : 0);
            int numVert = height / h + (height % h != 0 ? 1 : 0);

            for (int vert = 0; vert < numVert; vert++) {
                for (int horiz = 0; horiz < numHoriz; horiz++) {
                    g.drawImage(image, x + horiz * w, y + vert * h, Graphics.LEFT | Graphics.TOP);
                }
            }

            // Restores the clip saved before tiling, so callers keep their own clip.
            g.setClip(prevClip[0], prevClip[1], prevClip[2], prevClip[3]);
        }
    }

    public static final void clearCachedImage() {
        cachedTile = null;
    }

    /**
     * Fills eight font slots once; the null check makes repeated calls return at once. Slots 0–3
     * use images from resource 523, slots 4–6 from resource 524, and slot 7 uses the plain image
     * of resource 522.
     */
    public static final void loadNumberImages() {
        if (numberImages != null) {
            return;
        }

        numberImages = new Image[8];
        numberSizes = new int[8][2];
        numberFrames = new short[8][3];

        numberImages[0] = ResourceCache.loadImageResource(523, false).getImage(3);
        // The sheet holds 12 equal glyph cells, so the glyph width is the sheet width / 12.
        numberSizes[0][0] = ResourceCache.loadImageResource(523, false).width / 12;
        numberSizes[0][1] = ResourceCache.loadImageResource(523, false).height;
        numberFrames[0][0] = 11;
        numberFrames[0][1] = 12;
        numberFrames[0][2] = 10;
        numberImages[1] = ResourceCache.loadImageResource(523, false).getImage(0);
        // Slots 1–3 share the same size and frame arrays as slot 0, so writing to one changes all
        // four.
        numberSizes[1] = numberSizes[0];
        numberFrames[1] = numberFrames[0];
        numberImages[2] = ResourceCache.loadImageResource(523, false).getImage(1);
        numberSizes[2] = numberSizes[0];
        numberFrames[2] = numberFrames[0];
        numberImages[3] = ResourceCache.loadImageResource(523, false).getImage(2);
        numberSizes[3] = numberSizes[0];
        numberFrames[3] = numberFrames[0];
        numberImages[4] = ResourceCache.loadImageResource(524, false).getImage(2);
        numberSizes[4][0] = ResourceCache.loadImageResource(524, false).width / 12;
        numberSizes[4][1] = ResourceCache.loadImageResource(524, false).height;
        numberFrames[4][0] = 10;
        numberFrames[4][1] = 11;
        numberFrames[4][2] = 10;
        numberImages[5] = ResourceCache.loadImageResource(524, false).getImage(1);
        numberSizes[5] = numberSizes[4];
        numberFrames[5] = numberFrames[4];
        numberImages[6] = ResourceCache.loadImageResource(524, false).getImage(0);
        numberSizes[6] = numberSizes[4];
        numberFrames[6] = numberFrames[4];
        // Slot 7 gets no frame indices, so its three entries stay 0 from the allocation above.
        numberImages[7] = ResourceCache.loadImageResource(522, false).image;
        // This sheet is divided into 10 cells instead of 12.
        numberSizes[7][0] = ResourceCache.loadImageResource(522, false).width / 10;
        numberSizes[7][1] = ResourceCache.loadImageResource(522, false).height;
    }

    /**
     * Returns {width, height} for drawNumber's output. The width counts every character of the
     * decimal string, including a minus sign, plus one glyph when showPlus is set and number > 0.
     * With glyph width 8, 250 with showPlus measures 32 pixels.
     */
    public static final int[] getNumberSize(int number, int colour, boolean showPlus) {
        if (numberSizes == null) {
            loadNumberImages();
        }

        int[] pos = new int[2];

        pos[0] = numberSizes[colour][0] * (String.valueOf(number).length() + (number > 0 && showPlus ? 1 : 0));
        pos[1] = numberSizes[colour][1];
        return pos;
    }

    /**
     * Draws a number as glyphs from a font slot and returns an x advance that depends on
     * alignment. TOP|LEFT, 0 and BOTTOM|LEFT return the string width, HCENTER returns half the
     * width, BOTTOM|RIGHT returns the negative width, and other alignments return 0. An
     * out-of-range colour draws nothing and returns 0.
     */
    public static final int drawNumber(Graphics g, int number, int x, int y, int colour, boolean showPlus, int alignment) {
        if (numberImages == null) {
            loadNumberImages();
        }

        if (colour < 0 || colour >= numberImages.length) {
            return 0;
        }

        // The length is taken before the sign is stripped, so for -42 it is 3 and the minus counts
        // towards the alignment width.
        String numberStr = String.valueOf(number);
        int returnx = 0;
        int xOffset;

        switch (alignment) {
            case 0:
            case Graphics.TOP | Graphics.LEFT:
                xOffset = 0;
                returnx = numberSizes[colour][0] * numberStr.length();
                break;

            case Graphics.TOP | Graphics.HCENTER:
                xOffset = -numberSizes[colour][0] * numberStr.length() / 2;
                returnx = -xOffset;
                break;

            case Graphics.BOTTOM | Graphics.LEFT:
                xOffset = 0;
                // BOTTOM alignments move the drawing up by one glyph height so y marks the bottom
                // edge.
                y -= numberSizes[colour][1];
                returnx = numberSizes[colour][0] * numberStr.length();
                break;

            case Graphics.BOTTOM | Graphics.RIGHT:
                xOffset = -numberSizes[colour][0] * numberStr.length();
                y -= numberSizes[colour][1];
                returnx = xOffset;
                break;

            default:
                xOffset = 0;
                break;
        }

        if (number < 0) {
            // Negative numbers get the minus glyph first; the digits of the absolute value then
            // follow one glyph to the right. With glyph width 8, -42 at TOP|LEFT draws '-' at x,
            // '4' at x+8 and '2' at x+16, and returns 24.
            Asset.drawImageRegion(g, numberImages[colour], numberFrames[colour][1] * numberSizes[colour][0], 0, numberSizes[colour][0], numberSizes[colour][1], 0, x + xOffset, y, 0);
            xOffset += numberSizes[colour][0];
            numberStr = String.valueOf(-number);
        } else if (showPlus) {
            Asset.drawImageRegion(g, numberImages[colour], numberFrames[colour][0] * numberSizes[colour][0], 0, numberSizes[colour][0], numberSizes[colour][1], 0, x + xOffset, y, 0);
            xOffset += numberSizes[colour][0];
            // The plus glyph's width is added to a positive advance; a negative (right-aligned)
            // advance is left unchanged.
            returnx = returnx < 0 ? returnx : returnx + numberSizes[colour][0];
        }

        char[] n = numberStr.toCharArray();

        for (int i = 0; i < n.length; i++) {
            int frame;

            if (n[i] == '+') {
                frame = 0;
            } else if (n[i] == '-') {
                frame = 1;
            } else {
                // Digits map to cells 0–9 by subtracting the character code of '0'.
                frame = n[i] - 48;
            }

            Asset.drawImageRegion(g, numberImages[colour], frame * numberSizes[colour][0], 0, numberSizes[colour][0], numberSizes[colour][1], 0, x + xOffset, y, 0);
            xOffset += numberSizes[colour][0];
        }

        return returnx;
    }

    /**
     * Draws the single glyph at numberFrames[colour][2] with the same alignment handling as
     * drawNumber, and returns its advance. Unlike drawNumber, TOP|LEFT returns 0 here.
     */
    public static final int drawNumberFrame(Graphics g, int colour, int x, int y, int alignment) {
        if (numberImages == null) {
            loadNumberImages();
        }

        if (colour < 0 || colour >= numberImages.length) {
            return 0;
        }

        int returnx = 0;
        int xOffset;

        switch (alignment) {
            case Graphics.TOP | Graphics.HCENTER:
                xOffset = -numberSizes[colour][0] / 2;
                returnx = -xOffset;
                break;

            case Graphics.TOP | Graphics.LEFT:
                xOffset = 0;
                break;

            case Graphics.BOTTOM | Graphics.LEFT:
                xOffset = 0;
                y -= numberSizes[colour][1];
                returnx = numberSizes[colour][0];
                break;

            case Graphics.BOTTOM | Graphics.RIGHT:
                xOffset = -numberSizes[colour][0];
                y -= numberSizes[colour][1];
                returnx = xOffset;
                break;

            default:
                xOffset = 0;
                break;
        }

        Asset.drawImageRegion(g, numberImages[colour], numberFrames[colour][2] * numberSizes[colour][0], 0, numberSizes[colour][0], numberSizes[colour][1], 0, x + xOffset, y, 0);

        return returnx;
    }

    /**
     * Loads the shared image on first use. If loading throws, the stack trace is printed, nothing
     * is drawn, and the next call tries again because the field stays null.
     */
    public static final void drawYesIcon(Graphics g, int x, int y, int alignment) {
        if (yesNoImage == null) {
            try {
                yesNoImage = Image.createImage("/yes_no.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (yesNoImage != null) {
            // The yes icon is the 18×15 region at the left of the image.
            Asset.drawImageRegion(g, yesNoImage, 0, 0, 18, 15, 0, x, y, alignment);
        }
    }

    public static final void drawNoIcon(Graphics g, int x, int y, int alignment) {
        if (yesNoImage == null) {
            try {
                yesNoImage = Image.createImage("/yes_no.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (yesNoImage != null) {
            // The no icon is the 15×15 region starting at x 19 in the same image.
            Asset.drawImageRegion(g, yesNoImage, 19, 0, 15, 15, 0, x, y, alignment);
        }
    }

    /**
     * Returns the {width, height} that drawTextLayout would cover for the whole string. Null text,
     * or an area narrower than one character, returns {0, 0}.
     */
    public static final int[] measureText(String text, int charWidth, int charHeight, int lineSpace, int wrappedAreaWidth) {
        int[] pos = new int[2];

        if (text == null || wrappedAreaWidth < charWidth) {
            return pos;
        }

        int length = text.length();
        int lettersPerLine;

        // Text that fits on one line measures its own width and one line height, including
        // lineSpace.
        if ((lettersPerLine = wrappedAreaWidth / charWidth) >= length) {
            pos[0] = charWidth * length;
            pos[1] = charHeight + lineSpace;
        } else {
            // Rounds the line count up. 11 characters at 5 per line give 3 lines, so the height is
            // 3 × (charHeight + lineSpace) and the width is the full wrappedAreaWidth.
            int numLines = length / lettersPerLine + (length % lettersPerLine != 0 ? 1 : 0);

            pos[0] = wrappedAreaWidth;
            pos[1] = (charHeight + lineSpace) * numLines;
        }

        return pos;
    }

    // Grid layout: cell width, cell height, columns, rows
    public static final void setTransition(byte inOrOutType, boolean inOrOut) {
        transitionType = inOrOutType;
        transitionIn = inOrOut;

        switch (transitionType) {
            case 0: {
                if (transitionGrid != null) {
                    transitionGrid = null;
                }

                transitionSpeed = 15L;
                transitionDelay = 4;
                transitionGrid = new short[]{35, 35, 10, 7};
                break;
            }

            case 1: {
                if (transitionGrid != null) {
                    transitionGrid = null;
                }

                transitionSpeed = 27L;
                transitionDelay = 2;
                transitionGrid = new short[]{320, 20, 1, 12};
                break;
            }

            case 2: {
                if (transitionGrid != null) {
                    transitionGrid = null;
                }

                transitionSpeed = 30L;
                transitionDelay = 2;
                transitionGrid = new short[]{20, 240, 16, 1};
                break;
            }

            default:
                break;
        }

        transitionStartTime = System.currentTimeMillis();
    }

    /**
     * Fills black rectangles cell by cell and returns true while the transition is still running.
     * Each cell's progress is pos minus its diagonal index × delay, so cells start in a diagonal
     * wave. For types 1 and 2 the per-cell size comes from tpos only through the cell height or
     * width respectively, giving bands instead of squares.
     */
    public static final boolean drawTransition(Graphics g) {
        boolean animating = true;
        // Progress unit count: elapsed milliseconds divided by the speed.
        int pos = (int)((System.currentTimeMillis() - transitionStartTime) / transitionSpeed);
        short[] grid = transitionGrid;
        int l = transitionDelay;

        // Sets the colour to black and does not restore it.
        g.setColor(0);

        switch (transitionType) {
            case 0: {
                if (transitionIn == true) {
                    for (int j = 0; j < grid[3]; j++) {
                        for (int k = 0; k < grid[2]; k++) {
                            // Entering starts from the top-left cell, diagonal 0, and grows each
                            // cell's rectangle from its centre until it fills the cell.
                            int tpos = pos - ((j + k) * l);

                            if (tpos > 0) {
                                int tWidth = tpos > grid[0] ? grid[0] : tpos;
                                int tHeight = tpos > grid[1] ? grid[1] : tpos;

                                g.fillRect(k * grid[0] + (grid[0] - tWidth) / 2, j * grid[1] + (grid[1] - tHeight) / 2, tWidth, tHeight);
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < grid[3]; j++) {
                        for (int k = 0; k < grid[2]; k++) {
                            // Leaving reverses the diagonal order, so the bottom-right cell, with
                            // index 0, starts first. Each full cell shrinks towards its centre.
                            int tpos = pos - (((grid[3] - j) + (grid[2] - k) - 2) * l);

                            if (tpos <= 0) {
                                g.fillRect(k * grid[0], j * grid[1], grid[0], grid[1]);
                            } else {
                                int tWidth = grid[0] - (tpos > grid[0] ? grid[0] : tpos);
                                int tHeight = grid[1] - (tpos > grid[1] ? grid[1] : tpos);

                                g.fillRect(k * grid[0] + (grid[0] - tWidth) / 2, j * grid[1] + (grid[1] - tHeight) / 2, tWidth, tHeight);
                            }
                        }
                    }
                }

                // Finished once the last diagonal (rows + cols − 2) has grown to a full cell. For
                // type 0: 15 × 4 + 35 = 95 units, and 95 × 15 ms is about 1.4 s.
                if (pos - ((grid[3] + grid[2] - 2) * l) >= grid[0] && pos - ((grid[3] + grid[2] - 2) * l) >= grid[1]) {
                    animating = false;
                }
                break;
            }

            case 1: {
                if (transitionIn == true) {
                    for (int j = 0; j < grid[3]; j++) {
                        for (int k = 0; k < grid[2]; k++) {
                            int tpos = pos - ((j + k) * l);

                            if (tpos > 0) {
                                int tWidth = grid[0];
                                int tHeight = tpos > grid[1] ? grid[1] : tpos;

                                g.fillRect(k * grid[0] + (grid[0] - tWidth) / 2, j * grid[1] + (grid[1] - tHeight) / 2, tWidth, tHeight);
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < grid[3]; j++) {
                        for (int k = 0; k < grid[2]; k++) {
                            int tpos = pos - (((grid[3] - j) + (grid[2] - k) - 2) * l);

                            if (tpos <= 0) {
                                g.fillRect(k * grid[0], j * grid[1], grid[0], grid[1]);
                            } else {
                                int tWidth = grid[0];
                                int tHeight = grid[1] - (tpos > grid[1] ? grid[1] : tpos);

                                g.fillRect(k * grid[0] + (grid[0] - tWidth) / 2, j * grid[1] + (grid[1] - tHeight) / 2, tWidth, tHeight);
                            }
                        }
                    }
                }

                if (pos - ((grid[3] + grid[2] - 2) * l) >= grid[1]) {
                    animating = false;
                }
                break;
            }

            case 2: {
                if (transitionIn == true) {
                    for (int j = 0; j < grid[3]; j++) {
                        for (int k = 0; k < grid[2]; k++) {
                            int tpos = pos - ((j + k) * l);

                            if (tpos > 0) {
                                int tWidth = tpos > grid[0] ? grid[0] : tpos;
                                int tHeight = grid[1];

                                g.fillRect(k * grid[0] + (grid[0] - tWidth) / 2, j * grid[1] + (grid[1] - tHeight) / 2, tWidth, tHeight);
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < grid[3]; j++) {
                        for (int k = 0; k < grid[2]; k++) {
                            int tpos = pos - (((grid[3] - j) + (grid[2] - k) - 2) * l);

                            if (tpos <= 0) {
                                g.fillRect(k * grid[0], j * grid[1], grid[0], grid[1]);
                            } else {
                                int tWidth = grid[0] - (tpos > grid[0] ? grid[0] : tpos);
                                int tHeight = grid[1];

                                g.fillRect(k * grid[0] + (grid[0] - tWidth) / 2, j * grid[1] + (grid[1] - tHeight) / 2, tWidth, tHeight);
                            }
                        }
                    }
                }

                if (pos - ((grid[3] + grid[2] - 2) * l) >= grid[0]) {
                    animating = false;
                }
                break;
            }

            default:
                break;
        }

        return animating;
    }

    /**
     * Vertical gradient between the two default colours in 20 bands.
     */
    public static final void drawDefaultGradient(Graphics g, int x, int y, int width, int height) {
        drawGradientRect(g, x, y, width, height, gradientTopColor, gradientBottomColor, 20, true);
    }

    /**
     * Splits the area into numDivs bands along one axis. Each band's colour steps by (to − from) /
     * numDivs per channel, clamped to 0–255. Equal colours take the plain-fill shortcut.
     */
    public static final void drawGradientRect(Graphics g, int x, int y, int width, int height, int fromRGB, int toRGB, int numDivs, boolean verticalGradient) {
        if (fromRGB == toRGB) {
            g.setColor(fromRGB);
            g.fillRect(x, y, width, height);
            return;
        }

        int stepSize = verticalGradient == true ? (height / numDivs) : (width / numDivs);
        int fromR = (fromRGB & 0xff0000) >> 16;
        int fromG = (fromRGB & 0xff00) >> 8;
        int fromB = (fromRGB & 0xff);
        int toR = (toRGB & 0xff0000) >> 16;
        int toG = (toRGB & 0xff00) >> 8;
        int toB = (toRGB & 0xff);
        // Integer division truncates the steps, so the last band can fall short of toRGB; the
        // leftover fill below ends on the exact colour.
        int incRed = (toR - fromR) / numDivs;
        int incGreen = (toG - fromG) / numDivs;
        int incBlue = (toB - fromB) / numDivs;

        for (int i = 0; i < numDivs; i++) {
            int curR = 0;
            int curG = 0;
            int curB = 0;

            g.setColor((curR = (fromR + (i * incRed))) > 0xff ? 0xff : curR < 0 ? 0 : curR, (curG = (fromG + (i * incGreen))) > 0xff ? 0xff : curG < 0 ? 0 : curG, (curB = (fromB + (i * incBlue))) > 0xff ? 0xff : curB < 0 ? 0 : curB);

            if (verticalGradient) {
                g.fillRect(x, y + i * stepSize, width, stepSize);
            } else {
                g.fillRect(x + i * stepSize, y, stepSize, height);
            }
        }

        if (verticalGradient) {
            // Fills pixels left over from the integer band size with toRGB. Height 50 with 20
            // bands gives 2-pixel bands covering 40 pixels, and the last 10 are filled here. When
            // the height is smaller than numDivs the band size is 0 and this fill covers
            // everything.
            if (numDivs * stepSize < height) {
                g.setColor(toRGB);
                g.fillRect(x, y + numDivs * stepSize, width, height - numDivs * stepSize);
            }
        } else {
            if (numDivs * stepSize < width) {
                g.setColor(toRGB);
                g.fillRect(x + numDivs * stepSize, y, width - numDivs * stepSize, height);
            }
        }
    }

    /**
     * Fills the rectangle, then adds markThickness-deep gradient strips outside it that run from
     * fadeColor at the outer edge to markColor at the rectangle. fadeType 0 puts them above and
     * below, and 1 puts them left and right; other values draw only the rectangle. fadeThickness
     * is used as the band count.
     */
    public static final void drawGradientEdges(Graphics g, int x, int y, int width, int height, int rectColor, int markColor, int fadeColor, int markThickness, int fadeThickness, int fadeType) {
        g.setColor(rectColor);
        g.fillRect(x, y, width, height);

        if (fadeType == 0) {
            drawGradientRect(g, x, y - markThickness, width, markThickness, fadeColor, markColor, fadeThickness, true);
            drawGradientRect(g, x, y + height, width, markThickness, markColor, fadeColor, fadeThickness, true);
        } else if (fadeType == 1) {
            drawGradientRect(g, x - markThickness, y, markThickness, height, fadeColor, markColor, fadeThickness, false);
            drawGradientRect(g, x + width, y, markThickness, height, markColor, fadeColor, fadeThickness, false);
        }
    }

    /**
     * Lazily loads the icon and the 12-cell digit strip, then draws the icon in one of two poses
     * with one digit cell over it.
     */
    public static final void drawTimer(Graphics g, int timeRemaining, int x, int y) {
        if (timerImage == null) {
            timerImage = ResourceCache.loadImageResource(519, false).image;
        }

        if (timerDigits == null) {
            timerDigits = ResourceCache.loadImageResource(520, false).image;
            timerDigitWidth = timerDigits.getWidth() / 12;
            timerDigitHeight = timerDigits.getHeight();
        }

        timerTick++;

        // timerTick runs 0 to 8. Ticks 0–3 use the first pose and ticks 4–8 the second, so the
        // second pose lasts five calls and the first four.
        if (timerTick > 8) {
            timerTick = 0;
        }

        int digit = 0;

        // Cell choice: -1 uses cell 1, -2 cell 0, 0 cell 11, and 1–9 use cell n+1. Any other
        // value, including 10 or more, falls back to cell 0.
        if (timeRemaining == -1) {
            digit = 1;
        } else if (timeRemaining == -2) {
            digit = 0;
        } else if (timeRemaining == 0) {
            digit = 11;
        } else if (timeRemaining < 10 && timeRemaining > 0) {
            digit = timeRemaining + 1;
        }

        if (timerTick / 4 == 0) {
            Asset.drawImageRegion(g, timerImage, 0, 0, 24, 18, 0, x, y, 0);
            Asset.drawImageRegion(g, timerDigits, digit * timerDigitWidth, 0, timerDigitWidth, timerDigitHeight, 0, x + 7, y + 2, 0);
        } else {
            Asset.drawImageRegion(g, timerImage, 24, 0, 24, 18, 0, x, y, 0);
            // In the second pose the digit is drawn 2 pixels lower.
            Asset.drawImageRegion(g, timerDigits, digit * timerDigitWidth, 0, timerDigitWidth, timerDigitHeight, 0, x + 7, y + 4, 0);
        }
    }

    public static final void resetProgressOffset() {
        progressOffset = 0L;
    }

    /**
     * Draws a 100×6 bar centred on (x, y) and fills it up to curValue percent with a horizontal
     * gradient, with a percentage label above it. Returns true once curValue reaches maxValue.
     */
    public static final boolean drawProgressMeter(Graphics g, int x, int y, int minValue, int maxValue) {
        boolean isComplete = false;
        int tx = x - 50;
        int ty = y - 3;

        g.setColor(0);
        g.fillRect(tx, ty, 100, 6);
        g.setColor(0xffffff);
        g.fillRect(tx + 1, ty + 1, 98, 4);
        progressOffset += 4L;

        int curValue = 0;

        // Progress is minValue plus the offset, which grows by 4 per call. From 0, 100 is reached
        // on the 25th call.
        curValue = (int)(minValue + (progressOffset / 1L));
        curValue = curValue > maxValue ? maxValue : curValue;

        // The fill is clipped to 98 × curValue / 100 pixels, so values are treated as percentages
        // of the inner width.
        g.setClip(tx + 1, ty + 1, ((98 * curValue) / 100), 4);
        drawGradientRect(g, tx + 1, ty + 1, 98, 4, 3844058, 11138808, 10, false);

        String percentString = new StringBuffer().append(curValue).append("%").toString();

        // Resets the clip to the full 320×240 screen, not to whatever the caller had set, so the
        // centred label is not clipped to the bar.
        g.setClip(0, 0, 320, 240);
        drawOutlinedText(g, new StringBuffer().append(curValue).append("%").toString(), 0, percentString.length(), GameMain.charWidth, GameMain.lineHeight, 0, 11138808, 0, x - percentString.length() * GameMain.charWidth / 2, y - 6 - GameMain.lineHeight, 320, null);

        if (curValue == maxValue) {
            isComplete = true;
        }

        return isComplete;
    }

    /**
     * Changes rgbData in place. Every pixel with non-zero alpha gets opacity as its new alpha,
     * while fully transparent pixels are left alone. The pixels are then drawn with alpha
     * processing. Opacity is expected to be 0–255; a pixel given opacity 0 is skipped by later
     * calls on the same array.
     */
    public static final void drawArgbArray(Graphics g, int[] rgbData, int width, int height, int x, int y, int opacity) {
        if (rgbData == null) {
            return;
        }

        // Replace the alpha of every visible pixel
        for (int i = 0; i < rgbData.length; i++) {
            int alpha = (rgbData[i] >> 24) & 0xff;

            if (alpha != 0) {
                rgbData[i] = (opacity << 24) | (rgbData[i] & 0x00ffffff);
            }
        }

        g.drawRGB(rgbData, 0, width, x, y, width, height, true);
    }

    public static final void drawImageWithAlpha(Graphics g, Image image, int x, int y, int opacity) {
        if (image == null) {
            return;
        }

        int w = image.getWidth();
        int h = image.getHeight();
        // Only one image's pixels are cached. Drawing a different image, compared by reference,
        // reloads them. Repeated calls on the same image reuse and rewrite the cached alpha.
        if (fadeRgb == null || fadeImage != image) {
            fadeImage = image;
            fadeRgb = new int[w * h];
            image.getRGB(fadeRgb, 0, w, 0, 0, w, h);
        }

        drawArgbArray(g, fadeRgb, w, h, x, y, opacity);
    }

    /**
     * Fade in starts at alpha 1 and fade out at 255. Neither bound is 0, so cached pixels keep a
     * non-zero alpha for the next drawArgbArray pass.
     */
    public static final void setFade(boolean fadeIn) {
        fadingIn = fadeIn;
        fadeStartTime = System.currentTimeMillis();
        fadeAlpha = fadingIn ? 1 : 255;
    }

    /**
     * Moves fadeAlpha by 1 every 2 ms. Returns true while the fade is still running and false once
     * the end alpha is reached. A fade in reaches 255 after about 508 ms, and after 200 ms the
     * alpha is 101.
     */
    public static final boolean stepFade() {
        boolean fadeComplete = true;
        int ellapsed = (int)((System.currentTimeMillis() - fadeStartTime) / 2L);

        if (fadingIn) {
            fadeAlpha = ellapsed + 1 > 255 ? 255 : ellapsed + 1;

            if (fadeAlpha == 255) {
                fadeComplete = false;
            }
        } else {
            fadeAlpha = (ellapsed >= 255) ? 1 : (255 - ellapsed);

            if (fadeAlpha == 1) {
                fadeComplete = false;
            }
        }

        return fadeComplete;
    }

    /**
     * Uses the alpha from the most recent stepFade or setFade call, so stepFade should run each
     * frame before this.
     */
    public static final void drawFaded(Graphics g, Image img, int x, int y) {
        drawImageWithAlpha(g, img, x, y, fadeAlpha);
    }
}
