/*
 * Abstract base holding a SourceToken world field, whose final equals compares by identity only.
 */
package unnamed;

public abstract class Actor {
    public SourceToken world;

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else {
            return false;
        }
    }
}
