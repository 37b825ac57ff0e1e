/*
 * Static debug log: when enabled is set, messages go to standard output and the newest lines are
 * kept in logBuffer; while it is off, every call does nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

// 2 fields +--------------------------------------+
public final class Log
{
    // booleans
    public static boolean enabled = false;

    // objects
    public static Vector logBuffer = new Vector();

    // results are not used
    static
    {
        System.currentTimeMillis();
        Font.getFont(64, 0, 8);
    }
    
    public final static void log(String log) 
    {
        if (enabled) {
            System.out.println(log);
            logBuffer.addElement(log);
            // Dropping the oldest entry keeps the buffer at no more than 100 lines.
            if (logBuffer.size() > 100) {
                logBuffer.removeElementAt(0);
            }
        }
    }
    public final static void logNewLine() {
        if (enabled) {
            System.out.println();
        }
    }
    public final static void logNumber(long number) 
    {
        if (enabled) {
            System.out.print(number);
        }
    }

}
