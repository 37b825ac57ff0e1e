/*
 * Draws one map marker in one of two modes: types 1 to 3 draw a line diamond coloured from
 * PALETTES, while any other type draws a frame of the asset looked up by objectType. update
 * advances the matching timing state, a palette step every 100 ms or an animation frame paced by
 * the asset's duration and Sprite.speedScale, and draw reads that state. hp limits how many
 * animation loops play. The Entity methods report tileId as the id and type as the kind.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NodeMarker implements Entity {
    
    public byte type = 0;
    public short tileId = 0;
    public short x = 0;
    public short y = 0;
    public short objectType = 0;
    public short variant = 0;
    public short sheet = 0;
    public short sheetIndex = 0;
    /**
     * Negative values never count down, so the animation repeats; a positive value drops by one
     * per completed loop, and zero stops both animating and drawing.
     */
    public short hp = -1;
    /**
     * Frame within the current animation sequence, wrapped at the sequence's frame count.
     */
    private int frameCounter = 0;
    private long lastTick = 0;
    /**
     * Counts frame advances and wraps to 0 on reaching 32767, staying within short range.
     */
    public short tick = 0;
    public boolean visible = true;
    /**
     * One row of six colours per diamond type; each row's last two entries repeat its third and
     * second, so cycling runs there and back.
     */
    public static final int[][] PALETTES = new int[][]{{627967, 4501247, 10868991, 14479615, 10868991, 4501247},
                             {16722988, 16670816, 16627897, 16575724, 16627897, 16670816},
                             {16438042, 16506715, 16643009, 16777215, 16643009, 16506715}};
    private int animFrame = 0;

    /**
     * Stores position and asset fields; the remaining fields keep their initial values.
     */
    public NodeMarker(byte type, short tileId, short x, short y, short objectType, short variant, short sheetIndex, short sheet, short hp) {
        this.x = x;
        this.y = y;
        this.objectType = objectType;
        this.variant = variant;
        this.sheetIndex = sheetIndex;
        this.sheet = sheet;
        this.tileId = tileId;
        this.type = type;
    }

    public final void update() {
        long now = System.currentTimeMillis();
        int idx;

        if (this.type > 0 && this.type < 4) {
            idx = this.type - 1;
            // One colour step per 100 ms, wrapping after the sixth; only type 1 draws with
            // animFrame.
            if (now - this.lastTick >= 100L) {
                ++this.animFrame;
                if (this.animFrame >= PALETTES[idx].length) {
                    this.animFrame = 0;
                }
                lastTick = System.currentTimeMillis();
            }
        } else {
            Asset asset = Asset.get(this.objectType);
            if (asset instanceof Animation && hp != 0) {
                Animation animation = (Animation) asset;
                int duration = animation.duration;
                int frameCount = animation.getFrameCount(sheetIndex);

                // Frame interval is duration scaled by speedScale / 16: a duration of 80 gives 80
                // ms at the default 16 and 120 ms at 24.
                if ((long) (duration * Sprite.speedScale / 16) <= now - this.lastTick) {
                    ++frameCounter;
                    this.lastTick = now;
                    // A completed loop restarts at frame 0 and spends one hp when hp is positive.
                    if (frameCounter >= frameCount) {
                        frameCounter = 0;
                        if (hp > 0) {
                            --hp;
                        }
                    }
                    ++this.tick;
                    if (this.tick == 32767) {
                        this.tick = 0;
                    }
                }
            }
        }
    }
    
    public final void draw(Graphics g, int cameraX, int cameraY) {
        if (!visible) {
            return;
        }

        if (type > 0 && type < 4) {
            int paletteIndex = type - 1;

            if (type == 1) {
                g.setColor(PALETTES[paletteIndex][animFrame]);
            } else {
                g.setColor(PALETTES[paletteIndex][0]);
            }

            // The diamond is 26 wide and 10 tall, centred 13 right and 6 below the marker's screen
            // position.
            int centerX = x - cameraX + 13;
            int centerY = y - cameraY + 6;

            // Diamond outline
            g.drawLine(centerX - 13, centerY, centerX, centerY - 5);
            g.drawLine(centerX, centerY - 5, centerX + 13, centerY);
            g.drawLine(centerX + 13, centerY, centerX, centerY + 5);
            g.drawLine(centerX, centerY + 5, centerX - 13, centerY);

            // Type 3 also draws both diagonals through the centre.
            if (type == 3) {
                g.drawLine(centerX - 13, centerY, centerX + 13, centerY);
                g.drawLine(centerX, centerY - 5, centerX, centerY + 5);
            }

            // Black lines below the lower edges and inside the upper edges.
            g.setColor(0);
            g.drawLine(centerX - 14, centerY + 1, centerX, centerY + 7);
            g.drawLine(centerX, centerY + 7, centerX + 14, centerY + 1);

            g.drawLine(centerX - 10, centerY, centerX, centerY - 4);
            g.drawLine(centerX, centerY - 4, centerX + 10, centerY);
        } else {
            Asset asset = Asset.get(this.objectType);
            // Screen bounds come from the sprite's offsets and size, so off-screen markers are
            // culled before drawing.
            int left = this.x - Asset.getSpriteOffsetX(this.objectType, this.sheetIndex);
            int top = this.y - Asset.getSpriteOffsetY(this.objectType, this.sheetIndex);
            int width = Asset.getSpriteWidth(this.objectType, this.sheetIndex);
            int height = Asset.getSpriteHeight(this.objectType, this.sheetIndex);

            if (Asset.isVisible(cameraX, cameraY, left, top, width, height) && hp != 0) {
                asset.draw(g, this.x - cameraX, this.y - cameraY, this.sheet, this.sheetIndex, this.frameCounter, this.variant);
            }
        }
    }
    
    public final short getId() {
        return this.tileId;
    }
    
    public final byte getKind() {
        return this.type;
    }
    
    public final boolean isAlive() {
        return true;
    }
}
