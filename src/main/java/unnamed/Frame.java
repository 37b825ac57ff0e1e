/*
 * Holds one sprite sheet and its frame rectangles, stored either as a single PNG image (mode 1) or
 * as palette-indexed pixels that can be recoloured. Both loaders read the same header of size and
 * frame table, then differ in the payload. The caller must use the loader that matches mode, since
 * draw picks the image by mode. Paletted images are expanded to RGB lazily, once per palette, and
 * kept in paletteImages. draw selects a frame rectangle, or the whole sheet for frame -1, and
 * passes it with the flip value to Asset.drawImageRegion.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frame extends Asset {

    public int[][] frames;
    public int width;
    public int height;
    public int mode;       // 1 = single image, otherwise palettes

    public Image image;
    public Image[] paletteImages;
    public byte paletteCount;
    public byte paletteSize;
    public int[] palette;
    public byte[] pixelIndices;  // maps each pixel to a palette color.

    public Frame(int type) {
        mode = type;
    }

    public final void loadImage(DataInputStream data) {
        try {
            width = data.readShort();
            height = data.readShort();
            loadFrames(data);

            // One byte between the frame table and the payload is skipped unread.
            data.readByte();

            byte[] imageData = new byte[data.readInt()];
            data.readFully(imageData);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The payload is wrapped in Asset.pngSignature and Asset.pngEnd before
            // Image.createImage decodes it. Any read or decode failure is only printed and leaves
            // image unset.
            output.write(Asset.pngSignature);
            output.write(imageData);
            output.write(Asset.pngEnd);

            image = Image.createImage(new ByteArrayInputStream(output.toByteArray()));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void loadPalettes(DataInputStream data) {
        try {
            width = data.readShort();
            height = data.readShort();
            loadFrames(data);

            data.readByte();
            byte[] paletteData = new byte[data.readInt()];
            data.readFully(paletteData);

            DataInputStream reader = new DataInputStream(new ByteArrayInputStream(paletteData));

            byte paletteCount = reader.readByte();
            // Colours per palette is read unsigned (up to 255), while the palette count is a
            // signed byte. Colours are stored palette after palette, e.g. two palettes of 16 give
            // 32 ints, with palette 1 starting at index 16.
            int colorsPerPalette = reader.readByte() & 0xff;
            int[] colorData = new int[paletteCount * colorsPerPalette];

            for (int i = 0; i < colorData.length; i++) {
                colorData[i] = reader.readInt();
            }

            // One index byte per pixel, which createRGBImage later consumes as width times height
            // pixels.
            byte[] maskData = new byte[reader.readInt()];
            for (int i = 0; i < maskData.length; i++) {
                maskData[i] = reader.readByte();
            }

            this.paletteCount = paletteCount;
            paletteSize = (byte) colorsPerPalette;
            palette = colorData;
            pixelIndices = maskData;
            // Slots start empty and are filled by getImage on demand.
            paletteImages = new Image[this.paletteCount];

            reader.close();
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final int getFrameCount() {
        return frames.length;
    }

    public final int[] getFrame(int frameIndex) {
        return frames[frameIndex];
    }

    public final void loadFrames(DataInputStream stream) throws IOException {
        // The frame count is one unsigned byte, so there are at most 255 frames. Each frame is
        // four shorts, x, y, width and height, in the order draw reads them.
        int frameCount = stream.read();
        frames = new int[frameCount][4];
        for (int i = 0; i < frameCount; i++) {
            frames[i][0] = stream.readShort();
            frames[i][1] = stream.readShort();
            frames[i][2] = stream.readShort();
            frames[i][3] = stream.readShort();
        }
    }

    public final Image getImage(int paletteIndex) {
        // Out-of-range indices are clamped to the first or last palette rather than failing.
        if (paletteIndex < 0) {
            paletteIndex = 0;
        }
        
        if (paletteIndex > paletteImages.length - 1) {
            paletteIndex = paletteImages.length - 1;
        }
        
        if (paletteImages[paletteIndex] == null) {
            int offset = paletteSize * paletteIndex;
            int[] pixels = new int[pixelIndices.length];

            for (int i = 0; i < pixels.length; i++) {
                // Each index byte is read unsigned and offset into the chosen palette, e.g.
                // palette 1 of 16 colours and byte 3 give palette[19]. Colours keep their alpha
                // because createRGBImage is called with processAlpha true.
                pixels[i] = palette[offset + (pixelIndices[i] & 0xFF)];
            }

            paletteImages[paletteIndex] = Image.createRGBImage(pixels, width, height, true);
        }
        
        return paletteImages[paletteIndex];
    }

    public final void draw(Graphics g, int x, int y, int paletteIndex, int frameIndex, int reserved, int flip) {
        int sx = 0;
        int sy = 0;
        int width = this.width;
        int height = this.height;

        // Frame -1 draws the full sheet.
        if (frameIndex != -1) {
            sx = frames[frameIndex][0];
            sy = frames[frameIndex][1];
            width = frames[frameIndex][2];
            height = frames[frameIndex][3];
        }

        Image img = mode == 1 ? image : getImage(paletteIndex);
        Asset.drawImageRegion(g, img, sx, sy, width, height, flip, x, y, 0);
    }
}
