/*
 * Growable char buffer that keeps its last built String: every change clears the cache, and toText
 * rebuilds it from the first length chars.
 */
package unnamed;

public final class CharBuilder extends Actor {
	
	/**
	 * Shared zero-length start array. Nothing is ever written into it, because growing replaces it
	 * first.
	 */
	public static char[] emptyChars = new char[0];
	public char[] chars = emptyChars; //字符数组
	public int length;	//字符的实际长度
	public String cached;	//缓存,最近生成的string
	public boolean shared;

    // 根据字符数组及长度生成相应的string并返回
	public final String toText() {
		if (cached == null) {
			cached = new String(chars, 0, length);
		}
		return cached;
    }

    // 添加单个字符到字符数组
	public final void appendChar(int ch) {
		// 字符数组已满则扩充
        if ((length + 1) > chars.length) {
            // Doubles the capacity with a floor of 256. An empty builder jumps to 256; one holding
            // 300 chars goes to 600.
            int newSize = length * 2;
            if (newSize < 0x0100) newSize = 0x0100;
        	char[] newChars = new char[newSize];
        	System.arraycopy(chars, 0, newChars, 0, length);
        	chars = newChars;
        }
		chars[length++] = (char) ch;
		cached = null;
    }

    /**
     * Growing allocates exactly n chars and keeps the old contents. Shrinking only lowers length
     * and leaves the array as it is.
     */
    public final void setLength(int n) {
        this.length = n;
        if (n > chars.length) {
            char[] nc = new char[n];
            System.arraycopy(chars, 0, nc, 0, chars.length);
            chars = nc;
        }
        cached = null;
    }

    /**
     * The copy's array is trimmed to length, and it reuses the cached String because that String
     * matches the same chars.
     */
    public final CharBuilder copy() {
        int length = this.length;
        CharBuilder buf = new CharBuilder();
        buf.length = length;
        buf.chars = new char[length];
        buf.cached = this.cached;
        buf.shared = this.shared;
        System.arraycopy(this.chars, 0, buf.chars, 0, length);
        return buf;
    }

    public final String toString() {
        return toText();
    }
}
