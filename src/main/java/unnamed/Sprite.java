/*
 * Wraps a cached Animation with a position, per-frame motion and timed playback. Position is kept
 * in hundredths so velocities below one unit accumulate, and each update adds dx, dy to the
 * velocity and the velocity to the position before stepping the frame. play selects a sequence and
 * loop count, update advances frames by elapsed time and stops after the requested loops, and draw
 * renders the current frame when active and visible. The public constructor loads the animation
 * through ResourceCache and dispose removes that cache entry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    public Animation animation;
    public boolean visible;
    public boolean active;
    public boolean playing;
    public int x;
    public int y;
    public int frameWidth;
    public int frameHeight;
    public int velocityX;
    public int velocityY;
    public int dx;
    public int dy;
    /**
     * Position times 100 plus the carried fraction.
     */
    private int subX;
    private int subY;
    /**
     * Global frame-time scale in sixteenths shared with NodeMarker; 16 keeps the animation's
     * duration, larger values slow every animation.
     */
    public static int speedScale;
    public int frameIndex;
    public int sequence;
    private int loopCount;
    private int loopLimit;
    private int id;
    public long lastFrameTime;

    static {
        Sprite.speedScale = 16;
    }
    
    public Sprite(final int resourceId, final int x, final int y) {
        // The resource id is kept so dispose can remove the cache entry.
        this(ResourceCache.loadDataResource(resourceId, false), x, y);
        this.id = resourceId;
    }
    
    private Sprite(final Animation animation, final int x, final int y) {
        this.visible = true;
        this.active = true;
        this.playing = false;
        this.x = x;
        this.y = y;
        this.subX = 100 * this.x;
        this.subY = 100 * this.y;
        this.lastFrameTime = 0L;
        this.animation = animation;
        // Frame size is taken from sequence 0 only.
        this.frameWidth = animation.getWidth(0);
        this.frameHeight = animation.getHeight(0);
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
        this.subX = 100 * this.x;
        // The sub-unit fraction is discarded.
        this.subY = 100 * this.y;
    }
    
    /**
     * Out-of-range sequence or frame values leave the sprite unchanged; a valid call also stops
     * playback.
     */
    public final void setSequence(final int sequence, final int frame) {
        if (sequence < 0 || sequence >= this.animation.frames.size()) {
            return;
        }
        if (frame < 0 || frame >= ((Vector) this.animation.frames.elementAt(sequence)).size()) {
            return;
        }
        this.sequence = sequence;
        this.frameIndex = frame;
        this.playing = false;
    }
    
    // A positive loop count plays that many loops; zero or negative loops forever.
    public final boolean play(final int sequence, final int loops) {
        // Loop counting is reset on every call, even when the sequence keeps playing.
        if (loops > 0) {
            this.loopCount = 0;
            this.loopLimit = loops;
        }
        else {
            this.loopCount = -1;
        }
        // Restarts from frame 0 only for a new sequence or a stopped sprite; replaying the running
        // sequence keeps its frame.
        if (this.sequence != sequence || !this.playing) {
            this.frameIndex = 0;
            this.setSequence(sequence, this.frameIndex);
        }
        return this.playing = true;
    }
    
    public final void update() {
        if (this.active) {
            // Re-bases on x and y so direct changes to them are kept, retaining only the fraction:
            // x 10, subX 1080 and velocityX 30 give 80 + 1000 + 30 = 1110, so x becomes 11.
            this.subX = this.subX % 100 + this.x * 100;
            this.subY = this.subY % 100 + this.y * 100;
            this.velocityX += this.dx;
            this.velocityY += this.dy;
            this.subX += this.velocityX;
            this.subY += this.velocityY;
            this.x = this.subX / 100;
            this.y = this.subY / 100;
        }
        if (this.playing) {
            if (this.sequence >= this.animation.frames.size()) {
                this.sequence = 0;
            }
            final Vector vector = (Vector) this.animation.frames.elementAt(this.sequence);
            // At most one frame advances per update, once the scaled duration has passed.
            if (System.currentTimeMillis() - this.lastFrameTime > this.animation.duration * Sprite.speedScale / 16) {
                ++this.frameIndex;
                this.lastFrameTime = System.currentTimeMillis();
            }
            // Wrapping counts a loop when a limit was set, stopping playback once loopLimit loops
            // finish.
            if (this.frameIndex >= vector.size()) {
                this.frameIndex = 0;
                if (this.loopCount >= 0) {
                    ++this.loopCount;
                    if (this.loopCount >= this.loopLimit) {
                        this.playing = false;
                    }
                }
            }
        }
    }
    
    public final void draw(final Graphics g, final int flip) {
        if (!this.active || !this.visible) {
            return;
        }
        this.animation.draw(g, this.x, this.y, -1, this.sequence, this.frameIndex, flip);
    }
    
    /**
     * Clears the animation's cache and removes the ResourceCache entry keyed by the id from the
     * public constructor.
     */
    public final void dispose() {
        this.animation.clearCache();
        ResourceCache.cache.remove(new Integer(this.id));
    }
}
