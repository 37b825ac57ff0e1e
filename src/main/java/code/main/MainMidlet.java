/*
 * Starts the game on the first startApp only: it copies an optional Server-Url property into
 * ScriptUiManager, shows a new GameCanvas and starts the game thread, while pauseApp forwards to
 * the canvas's hideNotify.
 */
package code.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.ScriptUiManager;

/** 游戏入口：创建画布并启动游戏线程。 */
public class MainMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            if (getAppProperty("Server-Url") != null)
                ScriptUiManager.serverUrl = getAppProperty("Server-Url");
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            GameCanvas.startGameThread();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
