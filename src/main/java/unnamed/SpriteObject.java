package unnamed;

/** A treasure chest on a map or battlefield (ids negative); kind 0 free, 1 needs the charge, 2 shown in battle on demand. */
public final class SpriteObject extends Role {
    public boolean flipped = false;

    public short kind;

    public short[] spawn;

    public short[] timeline;

    public SpriteObject(short id, short spriteId, short kind, short[] spawn, short[] timeline) {
        super(id, null);
        this.kind = kind;
        this.spawn = spawn;
        this.timeline = timeline;
    }
}
