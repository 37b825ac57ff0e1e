/*
 * Runtime exception whose message gets a source position suffix. Every constructor funnels into
 * the four-argument one, which builds the text through formatMessage.
 */
package unnamed;

/**
 * 消息附带行号与列号的运行时异常。
 */
public final class ScriptException extends RuntimeException {
	public ScriptException() {
		this("");
	}

	public ScriptException(final String msg) {
		this(msg, 0, 0);
	}

	/**
	 * A token supplies only its line, so the column is 0 and the message takes the line-only form.
	 */
	public ScriptException(final String msg, final SourceToken tok) {
		this(msg, tok.line, 0);
	}

	public ScriptException(final String msg, final int line, final int column) {
		this(msg, line, column, null);
	}

	public ScriptException(final String msg, final int line, final int column, final Throwable cause) {
		super(formatMessage(msg, line, column));
	}

	/** 在消息后附加位置；行列均为 0 时原样返回。 */
	public static final String formatMessage(final String msg, final int line, final int column) {
		if (line == 0 && column == 0)
			return msg;
		if (column == 0)
			return msg + " [line " + line + ']';
		else
			return msg + " [" + line + ':' + column + ']';
	}
}
