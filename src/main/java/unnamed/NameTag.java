/*
 * Pairs a key with a display value. toString and equals use only the value, so tags with different
 * keys but the same value are equal, while isEmpty tests the key.
 */
package unnamed;

public final class NameTag {
    public String key;
    
    public String value;
    
    public NameTag(String name, String display) {
        if (name == null || display == null)
            throw new NullPointerException(); 
        this.key = name;
        this.value = display;
    }
    
    public final boolean isEmpty() {
        return this.key.equals("");
    }
    
    public final String toString() {
        return this.value;
    }
    
    public final boolean equals(Object other) {
        if (this == other)
            return true; 
        if (other instanceof NameTag)
            return this.value.equals(((NameTag)other).value); 
        return false;
    }
}
