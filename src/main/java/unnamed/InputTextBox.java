/*
 * Collects text from the user on a native TextBox and checks it against length and character-class
 * rules. The constructor turns the rule bits into TextField constraints and a hint. show()
 * switches the display to a new TextBox, and commandAction reads the entered chars back, validates
 * them and returns the display to GameCanvas. Callers read getText() and errorMessage afterwards.
 * The static validation helpers can also be used on their own.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * 文本输入框（TextBox）。
 * show() 直接创建 TextBox 并通过 Display 显示。
 */
public final class InputTextBox implements CommandListener {

    /**
     * Null after a valid OK. Set to the validation message when OK is pressed with bad input.
     */
    public String errorMessage = null;
    public static final int MAX_CHARS = 255;
	private String title;
    /**
     * Initial contents before show(), then the last text accepted with OK, even if it failed
     * validation.
     */
    private char[] text;
    private short minLength = 0;
	private short maxLength = MAX_CHARS;
	private int inputMode;
    private int constraints = TextField.ANY;
    private String hint;
    /**
     * When true, show() opens the box empty instead of prefilled with text.
     */
    public boolean initialTextDone = false;
    /**
     * Static, so only one box is tracked at a time. It is set to null when either command is
     * handled.
     */
    public static TextBox textBox;

    public InputTextBox(String title, char[] text, byte mode, int min, int max, int inputMode, boolean password) {
		// 处理输入框基本信息
		this.title = title;
        this.text = text;
        this.minLength = (short) min;
        this.maxLength = (short) max;
        this.inputMode = inputMode;
        this.hint = buildHint(min, max, inputMode);
        
        // 处理输入框的约束信息
        if (inputMode == 0) {
            constraints = TextField.ANY;
        } else {
            if ((inputMode & MailVALIDATION) != 0) {
                constraints = TextField.EMAILADDR;
            } else if ((inputMode & ~NUMERIC) != 0) {
                constraints = TextField.ANY;
            } else if ((inputMode & NUMERIC) != 0) {
                constraints = TextField.NUMERIC;
            }
        }
        
        if (password) {
            constraints |= TextField.PASSWORD;
        }
        
    }

    /**
     * 显示文本输入框，直接创建 TextBox 并 Display.setCurrent()。
     * 输入结果保存回自身的 text 字段，外部通过 getText() 读取。
     */
    public final void show() {
        // maxLength is used as the box capacity in characters.
        textBox = new TextBox(title, null, maxLength, constraints);
        if (!initialTextDone) {
            textBox.setChars(text, 0, text.length);
        }
        if (hint != null) {
            textBox.setTicker(new Ticker(hint));
        }
        Command okCmd = new Command("确定", Command.OK, 1);
        Command cancelCmd = new Command("取消", Command.CANCEL, 1);
        textBox.addCommand(okCmd);
        textBox.addCommand(cancelCmd);
        textBox.setCommandListener(this);
        Display.getDisplay(GameCanvas.getInstance().midlet).setCurrent(textBox);
    }

    /** 获取输入结果 */
    public final String getText() {
        return new String(text);
    }

    public final void commandAction(Command cmd, Displayable d) {
        switch (cmd.getCommandType()) {
            case Command.OK: {
                char[] buf = new char[textBox.size()];
                textBox.getChars(buf);
                errorMessage = null;
                // The text is stored even when validation fails, so callers must check
                // errorMessage.
                errorMessage = validate(buf, minLength, maxLength, inputMode);
                text = buf;
                textBox = null;
                break;
            }
            case Command.CANCEL:
                // Cancel keeps the previous text and errorMessage.
                textBox = null;
                break;
        }
        // Both commands hand the display back to the game canvas.
        Display.getDisplay(GameCanvas.getInstance().midlet).setCurrent(GameCanvas.getInstance());
    }

    // ---- 验证逻辑 ----

    public static final int NUMERIC = 1;
    public static final int ALPHABET = 2;
    public static final int CHINESE = 4;
    public static final int MailVALIDATION = 16;

    /**
     * 验证输入内容，返回错误信息（null 表示合法）。
     */
    public static final String validate(char[] c, int min, int max, int rule) {
        String error = null;
        // Null input is treated as empty, so any min above 0 fails.
        char[] chars = c == null ? new char[0] : c;

        // sum counts a Chinese character as two and any other as one, while limit grows by one per
        // Chinese character. So the minimum check uses the weighted length, but the maximum check
        // in effect counts each character once. With max 4, two Chinese characters plus two
        // letters give sum 6 and limit 6, which passes.
        int sum = 0;
        int limit = max;
        for (int i = 0; i < chars.length; i++) {
            if (isChinese(chars[i])) {
                sum += 2;
                limit++;
            } else
                sum++;
        }
        if (sum < min) {
            error = "长度不能低于" + min + "位,中文为" + max+ "位";
        } else if (max >= 0 && sum > limit) {
            error = "长度不能大于" + max + "位,中文为" + max + "位";
        }
        // Length errors are reported before character-class errors.
        if (error != null)
            return error;
        error = validateChars(chars, rule);
        return error;
    }

    public static final String buildHint(int min, int max, int rule) {
        StringBuffer inputHint = new StringBuffer();
        if (rule != 0) {
            if ((rule & InputTextBox.MailVALIDATION) == 0) {
                inputHint.append("输入内容可以包含");
                if ((rule & InputTextBox.NUMERIC) != 0) {
                    inputHint.append("数字");
                }
                if ((rule & InputTextBox.ALPHABET) != 0) {
                    inputHint.append("英文字符");
                }
                if ((rule & InputTextBox.CHINESE) != 0) {
                    inputHint.append("中文字符");
                }
                inputHint.append(".");
            } else {
                inputHint.append("格式为邮箱格式.");
            }
        }

        // Equal min and max give a single exact-length sentence instead of separate bounds.
        if (min == max) {
            inputHint.append("长度为必须为" + min + "位.");
        } else {
            if (min > 0) {
                inputHint.append("最小长度为" + min + "位.");
            }
            if (max >= 0) {
                inputHint.append("最大长度为" + max + "位.");
            }
        }
        return inputHint.toString();
    }

    public static final String validateChars(char[] c, int rule) {
        // 关于字符内容的检查 0-9a-zA-Z
        if (rule == 0)
            return null;
        // 检查邮箱地址
        if ((rule & MailVALIDATION) != 0) {
            // start is the index of '@' (-1 before one is seen), and lastDot is the index of the
            // last accepted dot.
            int start = -1;
            boolean hasAt = false;
            int lastDot = -1;

            for (int i = 0; i < c.length; i++) {
                boolean isNumeric = isDigit(c[i]);
                boolean isAlphabet = isAsciiLetter(c[i]);
                // Letters and digits are always accepted. '@' may appear once and not first. '.'
                // may not be first or right after another dot or the '@'. '-' may not be first or
                // right after a dot. Any other symbol fails.
                if (!isNumeric && !isAlphabet) {
                    if (c[i] == '@' && !hasAt && i > 0) {
                        hasAt = true;
                        start = i;
                    } else if (c[i] == '.' && i - lastDot > 1 && i - start > 1) {
                        lastDot = i;
                    } else if (!(c[i] == '-' && i != 0 && i - lastDot > 1 && i - start > 0)) {
                        return "邮箱格式不正确";
                    }
                }
            }
            if (hasAt && lastDot > start) {
                return null;
            } else {
                return "邮箱格式不正确";
            }
        }

        // Each character must be a digit, an ASCII letter or a Chinese character, and its class
        // must be allowed by the rule bits. With rule 3, "ab1" passes but "中" gives the Chinese
        // error.
        for (int i = 0; i < c.length; i++) {
            boolean isNumeric = isDigit(c[i]);
            boolean isAlphabet = isAsciiLetter(c[i]);
            boolean isChinese = isChinese(c[i]);
            if (!isNumeric && !isAlphabet && !isChinese) {
                return "输入必须是数值或者中英文";
            }
            if (isNumeric && (rule & NUMERIC) == 0) {
                return "不能含有数字";
            }
            if (isAlphabet && (rule & ALPHABET) == 0) {
                return "不能含有英文字符";
            }
            if (isChinese && (rule & CHINESE) == 0) {
                return "不能含有中文字符";
            }
        }
        return null;
    }
    

    // ---- 字符判断工具 ----

    public static final boolean isDigit(int i) {
        // The OR of the two differences is negative exactly when one of them is, that is, when i
        // lies outside '0' to '9'. The letter and Chinese checks below use the same test.
        return ((i - '0') | ('9' - i)) >= 0;
    }

    public static final boolean isAsciiLetter(int i) {
		return isLowerLetter(i) || isUpperLetter(i);
    }

    public static final boolean isLowerLetter(int i) {
        return ((i - 'a') | ('z' - i)) >= 0;
    }

    public static final boolean isUpperLetter(int i) {
        return ((i - 'A') | ('Z' - i)) >= 0;
    }

    public static final boolean isChinese(int i) {
        // Chinese here means the range from '一' to '龥' inclusive.
        return ((i - '一') | ('龥' - i)) >= 0;
    }
}
