/*
 * Runs the game loop on its own thread and turns device key events into two bitmasks that game
 * code polls. Each pass of run() updates GameMain, sleeps out the rest of a 100 ms frame, then
 * repaints synchronously, so each update is followed by a drawn frame. keyPressed sets a bit in
 * both keyState (held) and pressedKeys (latched until consumed or cleared), while keyReleased
 * clears only the keyState bit. Key events first pass through ScriptUiManager unless gameState is
 * 19. String commands are routed to GameMain actions by handleCommand.
 */
package unnamed;

import code.main.MainMidlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布：负责游戏主循环、输入分发与脚本UI覆盖层。
 * 核心更新节奏为 run() 每帧固定 100ms，再调用 serviceRepaints() 走 paint()。
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor. getInstance and startGameThread read it, so a GameCanvas must be
     * built before either is called.
     */
    private static GameCanvas instance = null;
    /**
     * keyState bits are cleared on release. pressedKeys bits stay set after release until
     * consumeKey or clearPressedKeys clears them, so a press shorter than a frame is still seen.
     */
    public static int keyState, pressedKeys;
    /**
     * Cleared by stop(). The loop then exits and the midlet is destroyed.
     */
    private boolean running = true;
    public MainMidlet midlet;
	
	public static final GameCanvas getInstance() {
		if (instance == null) {
			Log.log("MainCanvas对象未创建，引用实例失败！");
			return null;
		}
		return instance;
	}
	
	public GameCanvas(MainMidlet m) {
		instance = this;
		this.setFullScreenMode(true);
        midlet = m;
	}
	
	public static final void startGameThread() {
		Thread thd = new Thread(instance);
		thd.start();
	}
	
	/**
	 * Created on the game thread by initGame. Until then paint draws a black screen, and
	 * handleCommand and dispatchCommand do nothing.
	 */
	private static GameMain game = null;
	 
	public final void initGame() {
		running = true;
		game = new GameMain();
	}
	
	public static long frameTime = 0;
    /**
     * Time of the last key press, or -1 after a release. isKeyDownDebounced compares against it.
     */
    public static long keyPressTime = -1;

	public final void run() {
		initGame();
		while (running) {
			try {
				long t = System.currentTimeMillis();
                if (game != null) {
                    game.update();
                }
                // Time left in the 100 ms frame after the update. A 130 ms update gives -30, so
                // there is no sleep and that frame simply runs long.
                long elapsed = 100L - (System.currentTimeMillis() - t);
				if (elapsed > 0) {
					Thread.sleep(elapsed);
				}
                repaint();
                serviceRepaints();
			} catch (Exception e) {
				// An exception in one frame is printed and the loop goes on with the next frame.
				e.printStackTrace();
			}

		}
        // Reached only after stop() clears running, for example from the http branch of
        // handleCommand.
        midlet.destroyApp(false);
	}
	
	/** 游戏渲染；覆盖层见 ScriptUiManager。 */
	public final void paint(Graphics g) {
		if (game != null) {
            g.setFont(GameMain.font);
            game.render(g);
        } else {
            // No game yet, so a fixed 320x240 area is cleared to black.
            g.setColor(0);
			g.fillRect(0, 0, 320, 240);
		}
        // 状态 19 时跳过脚本 UI 渲染
        if (GameMain.gameState != 19) {
            // Drawn after the game so the script overlay sits on top.
            ScriptUiManager.getInstance().paint(g);
        }
	}
	
	public final void stop() {
		running = false;
	}

    public static final boolean isKeyTapped(int key) {
        return consumeKey(key);
    }

    public static final boolean isKeyDownDebounced(int key) {
        // Returns false for 300 ms after any key press. After a release keyPressTime is -1, so the
        // difference always exceeds 300 and the held state is returned directly.
        if ((System.currentTimeMillis() - keyPressTime) > 300) {
            return isKeyDown(key);
        } else {
            return false;
        }
    }

    public static final void clearTapped() {
        clearPressedKeys();
    }

	public static final boolean consumeKey(int key) {
        // Works for any mask used here because every bit, up to 262144, is positive. Several bits
        // can be tested at once, and all of them are cleared.
        boolean state = (pressedKeys & key) > 0;
		pressedKeys = pressedKeys & ~key;
		return state;
    }

    public static final boolean isKeyDown(int key) {
        if ((keyState & key) > 0) {
            return true;
        }
        return false;
    }

	public static final void clearPressedKeys() {
		pressedKeys = 0;
    }

    public final void hideNotify() {
        if (game != null) {
            game.pauseGame();
        }
    }

    public final void showNotify() {
        if (game != null) {
            game.resumeGame();
        }
    }

	public final void keyPressed(int keyCode) {
        // Outside state 19, ScriptUiManager may rewrite the key code. A result of 0 means it took
        // the key, and nothing below runs.
        if (GameMain.gameState != 19 && (keyCode = ScriptUiManager.getInstance().handleKey(keyCode)) == 0) {
            return;
        }
		// Maps ASCII letter codes onto the digit, star and hash codes as a grid: r t y to 1 2 3, f
		// g h to 4 5 6, v b n to 7 8 9, u to * and j to #. For example, 116 ('t') becomes 50
		// ('2').
		switch (keyCode) {
		case 116:
			keyCode = 50;
			break;
		case 104:
			keyCode = 54;
			break;
		case 110:
			keyCode = 57;
			break;
		case 102:
			keyCode = 52;
			break;
		case 103:
			keyCode = 53;
			break;
		case 121:
			keyCode = 51;
			break;
		case 118:
			keyCode = 55;
			break;
		case 98:
			keyCode = 56;
			break;
		case 114:
			keyCode = 49;
			break;
		case 117:
			keyCode = 42;
			break;
		case 106:
			keyCode = 35;
        }

        GameCanvas.keyPressTime = System.currentTimeMillis();
		
		// Bit layout: 131072 and 262144 are for key codes -6 and -7. The bits 16 through 32768,
		// doubling each time, are for keys 1 to 9, then 0, * and #, in that order.
		if (keyCode == -6) {
			pressedKeys |= 131072;
			keyState |= 131072;
        } else if (keyCode == -7) {
            pressedKeys |= 262144;
            keyState |= 262144;
        } else if (keyCode == 49) {
            pressedKeys |= 16;
            keyState |= 16;
		} else if (keyCode == 50) {
			pressedKeys |= 32;
			keyState |= 32;
        } else if (keyCode == 51) {
            pressedKeys |= 64;
            keyState |= 64;
		} else if (keyCode == 52) {
			pressedKeys |= 128;
			keyState |= 128;
        } else if (keyCode == 53) {
            pressedKeys |= 256;
            keyState |= 256;
		} else if (keyCode == 54) {
			pressedKeys |= 512;
			keyState |= 512;
		} else if (keyCode == 55) {
			pressedKeys |= 1024;
			keyState |= 1024;
		} else if (keyCode == 56) {
			pressedKeys |= 2048;
			keyState |= 2048;
		} else if (keyCode == 57) {
			pressedKeys |= 4096;
			keyState |= 4096;
		} else if (keyCode == 48) {
			pressedKeys |= 8192;
			keyState |= 8192;
		} else if (keyCode == 42) {
			pressedKeys |= 16384;
			keyState |= 16384;
		} else if (keyCode == 35) {
			pressedKeys |= 32768;
			keyState |= 32768;
		}

		// Runs after the key chain, so one key can set both a key bit and a game-action bit. The
		// Canvas actions UP, DOWN, LEFT, RIGHT and FIRE map to bits 1, 2, 4, 8 and 65536.
		int gameAction;
		if ((gameAction = this.getGameAction(keyCode)) == 8) {
			pressedKeys |= 65536;
			keyState |= 65536;
			return;
		} else if (gameAction == 1) {
			pressedKeys |= 1;
			keyState |= 1;
			return;
		} else if (gameAction == 6) {
			pressedKeys |= 2;
			keyState |= 2;
			return;
		} else if (gameAction == 2) {
			pressedKeys |= 4;
			keyState |= 4;
			return;
        } else if (gameAction == 5) {
            pressedKeys |= 8;
            keyState |= 8;
		}
    }

	public final void keyReleased(int keyCode) {
		// Same letter remapping as keyPressed, but without the ScriptUiManager step, so a release
		// always clears its bit even when the press was taken by the overlay.
		switch (keyCode) {
		case 98:
			keyCode = 56;
			break;
		case 102:
			keyCode = 52;
			break;
		case 103:
			keyCode = 53;
			break;
		case 104:
			keyCode = 54;
			break;
        case 106:
            keyCode = 35;
			break;
		case 110:
			keyCode = 57;
			break;
		case 114:
			keyCode = 49;
			break;
		case 116:
			keyCode = 50;
			break;
		case 117:
			keyCode = 42;
			break;
		case 118:
			keyCode = 55;
			break;
		case 121:
			keyCode = 51;
        }

        // Resetting to -1 lets isKeyDownDebounced report held keys at once.
        GameCanvas.keyPressTime = -1;
		
		if (keyCode == -6) {
			// Each mask is the complement of the bit set on press. For example, -17 is ~16 and
			// clears only the key 1 bit.
			keyState &= -131073;
        } else if (keyCode == -7) {
            keyState &= -262145;
        } else if (keyCode == 49) {
            keyState &= -17;
		} else if (keyCode == 50) {
			keyState &= -33;
        } else if (keyCode == 51) {
            keyState &= -65;
		} else if (keyCode == 52) {
			keyState &= -129;
        } else if (keyCode == 53) {
            keyState &= -257;
		} else if (keyCode == 54) {
			keyState &= -513;
		} else if (keyCode == 55) {
			keyState &= -1025;
		} else if (keyCode == 56) {
			keyState &= -2049;
		} else if (keyCode == 57) {
			keyState &= -4097;
		} else if (keyCode == 48) {
			keyState &= -8193;
		} else if (keyCode == 42) {
			keyState &= -16385;
		} else if (keyCode == 35) {
			keyState &= -32769;
		}

		int gameAction;
		if ((gameAction = this.getGameAction(keyCode)) == 8) {
			keyState &= -65537;
		} else if (gameAction == 1) {
			keyState &= -2;
		} else if (gameAction == 6) {
			keyState &= -3;
		} else if (gameAction == 2) {
			keyState &= -5;
        } else if (gameAction == 5) {
            keyState &= -9;
		}
    }

    public final void pointerPressed(int x, int y) {
        if (GameMain.gameState != 19 && !ScriptUiManager.getInstance().isIdle()) {
            return;
        }
    }

    public final void pointerReleased(int x, int y) {
        // Any pointer release drops all latched presses. Held keyState bits are left unchanged.
        clearTapped();
    }

    public final void pointerDragged(int x, int y) {}

	/** 按命令字符串分发对应操作 */
	public static final boolean handleCommand(String arg, Hashtable tab) {
		// Does nothing unless the game exists, and the method always returns true.
		if (game != null) {
            if (arg.startsWith("http://")) {
                try {
                    // After the URL is handed to the platform, the run loop is stopped, which ends
                    // with destroyApp.
                    getInstance().midlet.platformRequest(arg);
                    getInstance().stop();
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (arg.equals("ON")) {
				game.handleAction((byte) 70, null);
			} else if (arg.equals("OFF")) {
				game.handleAction((byte) 71, null);
			} else if (arg.equals("buyChargeItem")) {
				game.handleAction((byte) 57, null);
			} else if (arg.equals("continuegame")) {
				game.handleAction((byte) 73, null);
			} else if (arg.equals("chargepoint")) {
				game.handleAction((byte) 61, null);
			} else if (arg.equals("send")) {
				String n = (String) tab.get("sendAim");
                // Sends only when the recipient is present and differs from the fixed prompt text,
                // and the content is present too.
                if (n != null && !n.equals("按下中键进行输入")) {
					String sentCont = (String) tab.get("sendCont");
					if (n != null && sentCont != null) {
						SmsSender sms = new SmsSender(sentCont, n, 1);
                        sms.start2();
					}
				}
            } else if (arg.equals("trainON")) {
				game.handleAction((byte) 83, null);
            } else if (arg.equals("trainOFF")) {
                game.handleAction((byte) 84, null);
            } else if (arg.equals("closeChargePage")) {
                game.handleAction((byte) 88, null);
            } else if (arg.equals("gainDemoAward")) {
                System.out.println("gainDemoAward");
                short[] items = new short[]{3, 8712, 1, 3, 8200, 1, 3, 9224, 1, 3, 9736, 1, 3, 4121, 5};
                ItemEffectManager.applyEffects(items, true, false, false);
            } else if (arg.equals("helpIdx")) {
                GameMain.showHelpMenu();
            } else if (arg.startsWith("help")) {
                // The text after "help" is the help index: "help3" loads text 3. A non-number is
                // printed and ignored.
                String s2 = arg.substring(4);
                try {
                    int idx = Integer.parseInt(s2);
                    GameMain.showMenuList(GameData.loadHelpText(idx),
                            new String[]{"【返回】", ""},
                            new int[]{3}, true);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } else if (arg.startsWith("继续缴费")) {
                // The four-character prefix is stripped, and the remainder is passed along with
                // the pending item id.
                GameMain.buyItem(GameMain.pendingItemId, arg.substring(4));
            } else if (arg.startsWith("goToMainMenu")) {
                GameMain.initStartMenu();
            }
		}
		return true;
	}

    /** 交给 GameMain 处理的命令 */
    public static final boolean dispatchCommand(String url, Hashtable headers) {
        // Returns false when no game exists, otherwise GameMain's result.
        if (game != null)
            return game.sendNetworkRequest(url, headers);
        return false;
    }

}
