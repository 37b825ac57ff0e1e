package unnamed;

/** 脚本源中的位置，ScriptException 取其行号。 */
public final class SourceToken {
    /**
     * Left at 0 until set; any int is accepted.
     */
    public int line;
}
