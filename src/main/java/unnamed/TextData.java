/*
 * Plain holder of text characters with a kind, a size, a counter and optional parallel arrays.
 */
package unnamed;

public final class TextData {
    public short kind;
    
    public char[] text;
    
    public short size;
    
    public String[] names = null;
    
    public short[][] offsets = null;
    
    public byte[] attributes = null;
    
    public int[][] bounds = null;
    
    public short counter = 0;
}
