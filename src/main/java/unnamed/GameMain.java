/*
 * Central hub of the game: static fields hold the state shared by every screen, and the one
 * instance drives a frame loop through update() and render(), both switching on gameState. Loading
 * a screen puts gameState at 10 and the target state in nextGameState. drawPhase then moves
 * loadPhase from 0 through 3, and update switches to the target once loadPhase reaches 3. Around
 * that loop the class keeps the character registry across team lists, camera scrolling, shake and
 * flash timers, and save slots in record stores. It also runs a numeric action dispatcher for
 * dialog buttons and an SMS purchase flow whose order state persists between sessions. Many static
 * methods dereference instance, so the constructor must run before them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extending Random lets randomInt call the protected next(31) on the shared instance instead of
 * keeping a separate generator.
 */
public final class GameMain extends Random implements EventSink
{
	/**
	 * Every text layout in this class measures with this font through charWidth and lineHeight.
	 */
	public static final Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	static
	{
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE );
	}
	/**
	 * Width of one full-width CJK glyph; text is laid out as fixed cells of this width, so
	 * centering uses (320 - charWidth * n) / 2 for n characters, e.g. 136 for four characters when
	 * charWidth is 12.
	 */
	public static final int charWidth = font.charWidth( '宽' );
	public static final int lineHeight = font.getHeight();
	/**
	 * Picks the label drawMenuButton draws; -1 draws nothing, and resetToState sets -1 on every
	 * state change.
	 */
	public static byte menuState = 0;
	public static DialogManager dialogs = new DialogManager();
	/**
	 * Played time for the info record is now - sessionStartMillis + playedMillisBase; loadSlot
	 * sets the base from the slot summary and newGame sets it to zero.
	 */
	public static long sessionStartMillis = 0;
	public static long playedMillisBase = 0;
	/**
	 * chargeLevel, points, chargeEnabled and chargeDone persist in record 1 of the charge store
	 * through saveChargeInfo and loadChargeInfo.
	 */
	public static byte chargeLevel = 0;
	/**
	 * chargeCost is set from an item's value in action 57 and doubled as a points bonus after a
	 * completed SMS purchase; hasAvailableCharge needs it non-zero.
	 */
	public static byte chargeCost = 0;
	public static byte chargeMax = 0;
	public static int points = 0;
	/**
	 * Item id of the purchase under way; updateChargeRecord and deleteChargeRecord use it to find
	 * that item's stored SMS order.
	 */
	public static int pendingItemId = 0;
	/**
	 * Number of save slots, numbered from 1; initStartMenu and the save and load panels scan slots
	 * 1 through slotCount.
	 */
	public static int slotCount = 8;
	public static boolean chargeEnabled = true;
	/**
	 * True until the sound prompt (state 13) has been answered once, so the prompt appears only
	 * before the first new game or load.
	 */
	public static boolean showSoundPrompt;
	/**
	 * Slot to load after the sound prompt, or -1 to start a new game instead.
	 */
	public static byte pendingSaveSlot;
	public static boolean autoStart = true;
	/**
	 * State codes seen in update and render: 0 and 1 logos, 2 start menu, 3 world map, 4 map
	 * scene, 5 battle, 6 scripted scene, 10 loading, 13 sound prompt, 14, 15, 17 and 18 fades, 19
	 * exit prompt.
	 */
	public static int gameState = 0;
	/**
	 * State entered once loading finishes; 11 is a marker for a loaded save that drawPhase
	 * replaces with savePoint.
	 */
	public static int nextGameState = 0;
	/**
	 * State to return to from the exit prompt; pauseGame fills it and resumeGame restores it.
	 */
	public static int savedGameState = 0;
	/**
	 * Camera position in thousandths of a pixel: followTarget multiplies pixel coordinates by 1000
	 * before comparing, and setCamera clamps in the same unit.
	 */
	public static int cameraY = 0;
	public static int cameraX = 0;
	/**
	 * Screen offsets set by updateShake from the current moveSteps pair and zeroed by stopShake.
	 */
	public static int moveDx = 0;
	public static int moveDy = 0;
	/**
	 * Destination of the running scroll; setCamera with instant set writes it along with the
	 * camera so updateScroll has nothing left to do.
	 */
	private static int targetX = 0;
	private static int targetY = 0;
	/**
	 * Camera position when the scroll began, passed to Hud.ease as the start point; refreshed
	 * every idle frame by updateScroll.
	 */
	private static int scrollStartX = 0;
	private static int scrollStartY = 0;
	private static long scrollStartMillis = 0L;
	/**
	 * Parameters handed to Hud.ease for each axis, computed in scrollCameraTo; the sign of
	 * scrollAccX matches the scroll direction and decides which way counts as overshoot.
	 */
	private static int scrollAccX = 0;
	public static int scrollSpeedX = 10;
	/**
	 * Direction sign of the last scroll on this axis, 100 or -100 once scrollCameraTo has run.
	 */
	private static int scrollDirX = 1000;
	private static int scrollAccY = 0;
	public static int scrollSpeedY = 10;
	private static int scrollDirY = 1000;
	private static boolean scrolling = false;
	/**
	 * Camera position of the previous scroll frame; a move back past it means the easing overshot
	 * and updateScroll snaps to the target.
	 */
	public static int lastCameraX = 0;
	public static int lastCameraY = 0;
	/**
	 * Used only for camera clamping and centering; most drawing code uses fixed 320 by 240
	 * coordinates.
	 */
	public static int screenWidth = 320;
	public static int screenHeight = 240;
	public static SoundPlayer audioPlayer;
	public static boolean musicOn;
	public static SmsSender smsSession;
	public static boolean shopEnabled = true;
	public static SmsOrderInfo smsOrderInfo;
	public static boolean smsConfigured = false;
	/**
	 * SMS order fields, stored per item id in charge records 2 and up by updateChargeRecord and
	 * read back by loadChargeRecord.
	 */
	public static byte smsMessageLimit = 0;
	/**
	 * 1 once the free message of a configured order has been sent; until then action 57, 61 and 73
	 * send with the primary codes, afterwards with the backup codes.
	 */
	public static byte smsFreeUsed = 0;
	public static byte smsSentCount = 0;
	public static int smsPrice = 0;
	public static String smsCodeA = null;
	public static String smsCodeB = null;
	public static String smsBackupCodeA = null;
	public static String smsBackupCodeB = null;
	public static String serviceNotice = null;
	/**
	 * Reset to 0 whenever a state switches into loading.
	 */
	public static int stateFrame = 0;
	public LoaderThread loader;
	/**
	 * Two option rows used by actions 51 and 52: eventParams[k] feeds StageManager.setStageState
	 * and eventConditions[k] holds a requirement type followed by its values.
	 */
	public static short[][] eventParams = null;
	public static short[][] eventConditions = null;
	/**
	 * Treasure box sprites on the current map; clearNpcs removes them from the character registry
	 * as well.
	 */
	public static SpriteObject[] treasureBoxes = null;
	public static Hashtable boxDataIndex = null;
	/**
	 * Short ids of activated boxes; writeSaveSlot stores them and readSaveChunk rebuilds the list
	 * without duplicates.
	 */
	public static Vector unlockedItemIds = null;
	public static int modifier = 0;
	public static boolean showDeathMarks = true;
	/**
	 * Set at the end of the constructor; randomInt, openWorldMap, showMenuList and others
	 * dereference it without a null check.
	 */
	public static GameMain instance;
	public MapScene mapScene;
	public BattleScene battleScene;
	public static boolean chargeDone;
	public String pendingTitle = null;
	public String loadingMessage = null;
	public int loadingX;
	public int loadingY;
	public static boolean isTrial = false;
	private RecordStoreHelper saveStore = null;
	private DataInputStream loadStream = null;
	public int savePoint = 0;
	/**
	 * Map the characters are placed on; camera clamping and character placement are skipped while
	 * it is null.
	 */
	public static Battle currentMap;
	public static long stepTimerMillis = 0L;
	public static long actionStartMillis = 0L;
	/**
	 * Shake pattern chosen by startShake; moveSteps holds dx, dy pairs and moveIndex points at the
	 * next pair.
	 */
	public static short moveMode = 0;
	public static short[] moveSteps = null;
	public static int moveIndex = 0;
	/**
	 * Flash visibility flipped by isBlinkOn; flashColor holds the packed RGB from startFlash.
	 */
	public static boolean flashOn = false;
	public static int flashColor = 0;
	public static long blinkStartMillis = 0L;
	public static long flashStartMillis = 0L;
	/**
	 * Id lookup for every registered character; charactersByPos maps a board tile index to the
	 * character placed there.
	 */
	public static Hashtable charactersById = new Hashtable();
	public static Hashtable charactersByPos = new Hashtable();
	/**
	 * Item waiting to be equipped after forging or selection; -1 means none.
	 */
	public static int pendingEquipItemId = -1;
	public static Vector equipCandidates = null;
	/**
	 * Team lists filled by registerCharacter: team 1 main, 2 companions, 3 enemies, 4 summons.
	 * Team 2 also goes into partyRoster, which removeCharacter leaves untouched, so party
	 * membership survives a map change.
	 */
	public static Vector mainCharacters = new Vector();
	public static Vector summons = new Vector();
	public static Vector enemies = new Vector();
	public static Vector companions = new Vector();
	public static Vector partyRoster = new Vector();
	/**
	 * Character the panels act on; cycleSelectedCharacter requires it non-null.
	 */
	public static Role selectedCharacter;
	public static int gold = 0;
	public static byte menuIndex;
	/**
	 * menuOrder[menuIndex] is the icon row drawn for each title entry and menuCodes[menuIndex] the
	 * action it runs; e.g. index 1 draws row 1 and runs action 18, the load panel.
	 */
	public static final int[] menuOrder = { 0, 1, 4, 2, 3 };
	public static final byte[] menuCodes = { 0, 18, 74, 2, 39 };
	public static Image iconsImage;
	public static Image iconsImageAlt;
	/**
	 * Non-null while a tutorial is loaded; isInputLocked reports true for that whole time.
	 */
	public static String[] tutorialTips;
	public static int shownTipIndex;
	/**
	 * Action code applied right after a tip is shown: 1 ends the tutorial, anything else clears
	 * saveBusy.
	 */
	public static byte pendingAction;
	public static boolean saveBusy;
	public Image logoImage;
	private long splashStartMillis;
	public static boolean networkBusy;
	public static String gameOverText = "任务失败！";
	/**
	 * Loading sequence step: 0 opening transition, 1 loader thread and progress meter, 2 closing
	 * transition over the next screen, 3 ready for update to switch state.
	 */
	public int loadPhase = 0;
	public byte loadingPhaseCode = 0;
	/**
	 * Written by the loading code; drawPhase waits for both loadDone and loadStepsDone before
	 * closing the loading screen.
	 */
	public static int loadProgress;
	public static boolean loadDone;
	public static boolean loadStepsDone;
	/**
	 * Played milliseconds and display strings per save slot, index slot - 1, filled by
	 * loadSaveSummaries.
	 */
	public static long[] saveTimes = null;
	public static String[][] saveSummaries = null;
	public static HttpAgent networkClient;

	public static final void drawMenuButton( final Graphics g )
	{
		// Only states 0 through 7 draw a label; -1 and any other value leave the panel empty.
		switch ( menuState )
		{
		case -1:
			return;
		case 0:
			drawPanelText( g, "打开" );
			return;
		case 1:
			drawPanelText( g, "推动" );
			return;
		case 2:
			drawPanelText( g, "对话" );
			return;
		case 3:
			drawPanelText( g, "选择" );
			return;
		case 4:
			drawPanelText( g, "系统" );
			return;
		case 5:
			drawPanelText( g, "移动" );
			return;
		case 6:
			drawPanelText( g, "操作" );
			break;
		case 7:
			drawPanelText( g, "确定" );
			break;
		}
	}

	/**
	 * Draws the panel asset, then centers the text horizontally on the 320 width and vertically
	 * inside the bottom 24-pixel band.
	 */
	public static final void drawPanelText( final Graphics g, final String text )
	{
		Asset.drawAsset( g, 32, 122, 216, -1, -1, 0, 0 );
		final int h = 24;
		final int fontId = 5382;
		final int color = 15659498;
		final int[] size = Hud.measureText( text, charWidth, lineHeight, 0, 320 );
		// Y is 240 - (24 + height) / 2, so a 16-pixel-high line starts at 220 and ends at 236,
		// centered on 228, the middle of the band from 216 to 240.
		Hud.drawOutlinedText( g, text, 0, text.length(), charWidth, lineHeight, 0, color, fontId, ( 320 - size[0] ) / 2, 240 - ( h + size[1] ) / 2, 320, null );
	}

	/**
	 * Sets the upper level and unit cost of the charge offer; newGame and the missing-record
	 * branch of loadChargeInfo zero both.
	 */
	public static final void setChargeRange( final byte max, final byte cost )
	{
		chargeMax = max;
		chargeCost = cost;
	}

	// same algorithm as Random.nextInt(int), driven by the shared instance
	public static final int randomInt( final int n )
	{
		// instance must already exist, since the bits come from its next(31).
		if ( n <= 0 )
		{
			throw new IllegalArgumentException( "n must be positive" );
		}
		// For a power of two the top bits of a 31-bit sample are used directly: n = 4 gives (4 *
		// bits) >> 31, a value from 0 to 3.
		if ( ( n & -n ) == n )
		{
			return ( int ) ( ( long ) n * instance.next( 31 ) >> 31 );
		}
		int bits;
		int val;
		do
		{
			val = ( bits = instance.next( 31 ) ) % n;
		}
		while ( bits - val + ( n - 1 ) < 0 );
		return val;
	}

	/**
	 * Loads one of three fixed offset patterns and restarts both timers; a mode other than 1 to 3
	 * leaves moveSteps as it was.
	 */
	public static final void startShake( final short mode )
	{
		moveMode = mode;
		moveIndex = 0;
		switch ( mode )
		{
		case 1:
			// Pairs are (dx, dy): mode 1 moves only vertically by 2 pixels, mode 2 only
			// horizontally, mode 3 on both axes.
			moveSteps = new short[] { 0, -2, 0, 0, 0, 2, 0, 0 };
			break;
		case 2:
			moveSteps = new short[] { -2, 0, 0, 0, 2, 0, 0, 0 };
			break;
		case 3:
			moveSteps = new short[] { -2, 0, 0, 2, 2, 0, 0, -2 };
			break;
		default:
			break;
		}
		stepTimerMillis = System.currentTimeMillis();
		actionStartMillis = stepTimerMillis;
	}

	// steps the shake offsets every 10 ms; returns false once the duration has elapsed (negative = endless)
	public static final boolean updateShake( final long duration )
	{
		// The pattern advances at most one pair per call and only after 10 ms, so its speed is
		// also bounded by the frame rate.
		if ( System.currentTimeMillis() - stepTimerMillis >= 10L )
		{
			switch ( moveMode )
			{
			case 1:
			case 2:
			case 3:
				moveDx = moveSteps[moveIndex];
				moveDy = moveSteps[moveIndex + 1];
				break;
			default:
				break;
			}
			// Index moves by one pair and wraps to 0 after the last, so an 8-entry pattern repeats
			// every four steps.
			moveIndex += 2;
			moveIndex = moveIndex >= moveSteps.length ? 0 : moveIndex;
			stepTimerMillis = System.currentTimeMillis();
		}
		if ( duration < 0L )
		{
			return true;
		}
		if ( System.currentTimeMillis() - actionStartMillis >= duration )
		{
			return false;
		}
		return true;
	}

	/**
	 * Clears the offsets but keeps moveMode and moveSteps, so updateShake would bring the shake
	 * back if called again.
	 */
	public static final void stopShake()
	{
		moveDx = 0;
		moveDy = 0;
	}

	/**
	 * Schemes 0, 1 and 3 share one gradient, scheme 2 sets both colors to black, and other values
	 * keep the colors; the map is reset in every case.
	 */
	public static final void applyTheme( final short scheme )
	{
		switch ( scheme )
		{
		case 0:
		case 1:
		case 3:
			Hud.gradientTopColor = 3844058;
			Hud.gradientBottomColor = 11138808;
			break;
		case 2:
			Hud.gradientTopColor = 0;
			Hud.gradientBottomColor = 0;
			break;
		default:
			break;
		}
		if ( currentMap != null )
		{
			currentMap.reset();
		}
	}

	public static final void startFlash( final int red, final int green, final int blue )
	{
		// Packs 0 to 255 components into 0xRRGGBB, e.g. (255, 0, 0) gives 16711680; the parts are
		// added, so a component above 255 carries into its neighbor.
		flashColor = ( red << 16 ) + ( green << 8 ) + blue;
		flashOn = true;
		// Both timers start together: blinkStartMillis times each toggle, flashStartMillis the
		// whole duration.
		blinkStartMillis = flashStartMillis = System.currentTimeMillis();
	}

	// toggles the flash every interval; returns false once the duration has elapsed (negative = endless)
	public static final boolean isBlinkOn( final long interval, final long duration )
	{
		// At most one toggle per call, so an interval shorter than a frame still blinks once per
		// frame.
		if ( System.currentTimeMillis() - blinkStartMillis >= interval )
		{
			flashOn = !flashOn;
			blinkStartMillis = System.currentTimeMillis();
		}
		if ( duration < 0L )
		{
			return true;
		}
		if ( System.currentTimeMillis() - flashStartMillis >= duration )
		{
			return false;
		}
		return true;
	}

	public static final void stopFlash()
	{
		flashOn = false;
	}

	/**
	 * A box of zero size at (160, 120) pixels, written in thousandths, means the camera moves so
	 * the point sits exactly at the screen center.
	 */
	public static final void scrollTo( final int x, final int y )
	{
		followTarget( x, y, 160000, 120000, 0, 0 );
	}

	// moves the camera (in 1/1000 pixels) just enough to keep the point inside the given box
	public static final void followTarget( final int x, final int y, final int left, final int top, final int width, final int height )
	{
		// dx and dy are the point's position on screen in thousandths; e.g. camera at 0 and x =
		// 200 give dx = 200000, which is past 160000 with width 0, so newX becomes 40000 and the
		// point lands at 160 pixels.
		final int dx = x * 1000 - cameraX;
		final int dy = y * 1000 - cameraY;
		int newX = cameraX;
		int newY = cameraY;
		boolean moved = false;
		if ( dx < left )
		{
			newX = cameraX - ( left - dx );
			moved = true;
		}
		else if ( dx > left + width )
		{
			newX = cameraX + ( dx - left - width );
			moved = true;
		}
		if ( dy < top )
		{
			newY = cameraY - ( top - dy );
			moved = true;
		}
		else if ( dy > top + height )
		{
			newY = cameraY + ( dy - top - height );
			moved = true;
		}
		if ( moved )
		{
			// Always an instant jump; the eased scroll path is reached only through setCamera with
			// instant false or through scrollCameraTo.
			setCamera( newX, newY, true );
		}
	}

	public static final void centerCamera( final int x, final int y, final boolean instant )
	{
		// Converts a pixel point to the camera position that centers it, in thousandths: x = 200
		// on a 320 screen gives 40000.
		setCamera( ( x - screenWidth / 2 ) * 1000, ( y - screenHeight / 2 ) * 1000, instant );
	}

	public static final void setCamera( int x, int y, final boolean instant )
	{
		if ( currentMap != null )
		{
			// Clamps to 0 through (viewWidth - screenWidth) * 1000 so the view never shows beyond
			// the map edge; the bounds apply only while a map is set.
			x = x <= 0 ? 0 : x >= ( currentMap.viewWidth - screenWidth ) * 1000 ? ( currentMap.viewWidth - screenWidth ) * 1000 : x;
			y = y <= 0 ? 0 : y >= ( currentMap.viewHeight - screenHeight ) * 1000 ? ( currentMap.viewHeight - screenHeight ) * 1000 : y;
		}
		if ( instant )
		{
			// Writing the target along with the camera and stopping the scroll keeps updateScroll
			// from pulling the camera back toward an old target.
			cameraX = x;
			targetX = x;
			cameraY = y;
			targetY = y;
			scrolling = false;
			return;
		}
		scrollCameraTo( x, y );
	}

	public static final void scrollCameraTo( final int toX, final int toY )
	{
		final int distX;
		// The sign goes into the easing parameters; a distance of 0 counts as negative.
		if ( ( distX = toX - cameraX ) > 0 )
		{
			scrollDirX = 100;
		}
		else
		{
			scrollDirX = -100;
		}
		// Integer parameters for Hud.ease: a distance of 100000 with direction 100 gives speed
		// -(100000 + 50000) * 2 / 250000 = -1 and acc = 100 + 500 = 600; the mirrored distance
		// gives speed 1 and acc -600.
		scrollSpeedX = -( distX + scrollDirX * 500 ) * 2 / 250000;
		scrollAccX = scrollDirX - scrollSpeedX * 500;
		final int distY;
		if ( ( distY = toY - cameraY ) > 0 )
		{
			scrollDirY = 100;
		}
		else
		{
			scrollDirY = -100;
		}
		scrollSpeedY = -( distY + scrollDirY * 500 ) * 2 / 250000;
		scrollAccY = scrollDirY - scrollSpeedY * 500;
		scrollStartX = cameraX;
		scrollStartY = cameraY;
		targetX = toX;
		targetY = toY;
		// Overshoot detection compares each frame with the previous one, so it starts from the
		// current position.
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		scrollStartMillis = System.currentTimeMillis();
		scrolling = true;
	}

	/**
	 * Returns true while a scroll is running; callers can treat it as camera still moving. It runs
	 * every frame from update regardless of state.
	 */
	public static final boolean updateScroll()
	{
		if ( scrolling )
		{
			if ( cameraX != targetX )
			{
				// An axis already on its target is not recomputed, so a scroll along one axis
				// leaves the other untouched.
				cameraX = Hud.ease( scrollStartX, targetX, scrollStartMillis, scrollAccX, scrollSpeedX );
			}
			if ( cameraY != targetY )
			{
				cameraY = Hud.ease( scrollStartY, targetY, scrollStartMillis, scrollAccY, scrollSpeedY );
			}
			// snap to the target once the motion overshoots
			if ( scrollAccX > 0 )
			{
				// A positive acc means the scroll moves toward larger values, so any decrease
				// means the easing went past its turning point.
				if ( cameraX < lastCameraX )
				{
					cameraX = targetX;
				}
			}
			else if ( cameraX > lastCameraX )
			{
				cameraX = targetX;
			}
			if ( scrollAccY > 0 )
			{
				if ( cameraY < lastCameraY )
				{
					cameraY = targetY;
				}
			}
			else if ( cameraY > lastCameraY )
			{
				cameraY = targetY;
			}
			lastCameraX = cameraX;
			lastCameraY = cameraY;
			if ( cameraX == targetX && cameraY == targetY )
			{
				scrolling = false;
			}
			return true;
		}
		// While idle the start point follows the camera, so an instant move between scrolls leaves
		// no stale start.
		scrollStartX = cameraX;
		scrollStartY = cameraY;
		return false;
	}

	public static final void registerCharacter( final Role role, final boolean placeOnMap )
	{
		if ( role != null )
		{
			// Every non-null role goes into the id table, even a team value outside 1 to 4 that
			// reaches no list.
			charactersById.put( new Short( role.id ), role );
			switch ( role.team )
			{
			case 1:
				addToList( role, mainCharacters );
				break;
			case 2:
				addToList( role, companions );
				// Team 2 is listed twice: companions is the active list and partyRoster is the
				// lasting party that the menus and saves read.
				addToList( role, partyRoster );
				break;
			case 3:
				addToList( role, enemies );
				break;
			case 4:
				addToList( role, summons );
				break;
			default:
				break;
			}
			if ( currentMap != null && placeOnMap )
			{
				// Position index uses the tile under the role at registration; only roles placed
				// on the map get one.
				charactersByPos.put( new Short( currentMap.board.tileIndex( role.tileX, role.tileY ) ), role );
				Role.placeOnMap( role, currentMap );
			}
		}
	}

	public static final void removeAllCharacters()
	{
		// Walks backwards because removeCharacter deletes from the same Vector; going forward
		// would skip the element after each removal.
		for ( int i = mainCharacters.size() - 1; i >= 0; i-- )
		{
			removeCharacter( ( ( Role ) mainCharacters.elementAt( i ) ).id );
		}
		for ( int i = summons.size() - 1; i >= 0; i-- )
		{
			removeCharacter( ( ( Role ) summons.elementAt( i ) ).id );
		}
		for ( int i = enemies.size() - 1; i >= 0; i-- )
		{
			removeCharacter( ( ( Role ) enemies.elementAt( i ) ).id );
		}
		for ( int i = companions.size() - 1; i >= 0; i-- )
		{
			removeCharacter( ( ( Role ) companions.elementAt( i ) ).id );
		}
		// Clearing both tables also drops roles whose team reached no list; partyRoster is kept,
		// and resetToState clears it on its own when needed.
		charactersById.clear();
		charactersByPos.clear();
	}

	public static final void removeCharacter( final short id )
	{
		Log.log( "删除 id = " + id );
		final Role role;
		if ( ( role = findCharacter( id ) ) != null )
		{
			// Takes the role out of both tables and its team list but not out of partyRoster;
			// callers that also leave the party remove it there themselves.
			charactersById.remove( new Short( role.id ) );
			charactersByPos.remove( new Short( role.getId() ) );
			switch ( role.team )
			{
			case 1:
				mainCharacters.removeElement( role );
				break;
			case 2:
				companions.removeElement( role );
				break;
			case 3:
				enemies.removeElement( role );
				break;
			case 4:
				summons.removeElement( role );
				break;
			default:
				break;
			}
			if ( currentMap != null )
			{
				// Only acts when the role is on the map, so removing an off-map member is
				// harmless.
				Role.removeFromMapIfPresent( role, currentMap );
			}
		}
		else
		{
			Log.log( "无法删除的id = " + id );
		}
	}

	public static final boolean cycleSelectedCharacter( final int direction )
	{
		// Requires selectedCharacter to be set and listed in partyRoster; otherwise it returns
		// false and leaves the selection alone.
		final short currentId = selectedCharacter.id;
		int index = -1;
		for ( int i = 0; i < partyRoster.size(); i++ )
		{
			if ( ( ( Role ) partyRoster.elementAt( i ) ).id == currentId )
			{
				index = i;
				break;
			}
		}
		if ( index == -1 )
		{
			return false;
		}
		// Direction 0 steps back and 1 forward, both wrapping: index 0 of 3 going back becomes 2.
		// Any other direction reselects the same member and still returns true.
		switch ( direction )
		{
		case 0:
			index = index - 1 < 0 ? partyRoster.size() - 1 : index - 1;
			break;
		case 1:
			index = index + 1 >= partyRoster.size() ? 0 : index + 1;
			break;
		default:
			break;
		}
		selectedCharacter = ( Role ) partyRoster.elementAt( index );
		return true;
	}

	public static final Role findCharacter( final short id )
	{
		Role role;
		// The id table is checked first, then partyRoster, companions, summons, enemies and main
		// characters; the first match wins and null means none has the id.
		if ( ( role = ( Role ) charactersById.get( new Short( id ) ) ) == null && ( role = findInList( id, partyRoster ) ) != null )
		{
			return role;
		}
		if ( role == null && ( role = findInList( id, companions ) ) != null )
		{
			return role;
		}
		if ( role == null && ( role = findInList( id, summons ) ) != null )
		{
			return role;
		}
		if ( role == null && ( role = findInList( id, enemies ) ) != null )
		{
			return role;
		}
		if ( role == null && ( role = findInList( id, mainCharacters ) ) != null )
		{
			return role;
		}
		return role;
	}

	public static final boolean isOnCurrentMap( final Role role )
	{
		if ( currentMap != null && currentMap.board != null )
		{
			// Layer index is the role kind minus one, so kinds start at 1; without a board the
			// role counts as absent.
			return currentMap.board.layers[role.getKind() - 1].contains( role );
		}
		return false;
	}

	/**
	 * Linear search for the first role with the id; a null list gives null.
	 */
	private static Role findInList( final short id, final Vector list )
	{
		if ( list == null )
		{
			return null;
		}
		for ( int i = 0; i < list.size(); i++ )
		{
			final Role role;
			if ( ( role = ( Role ) list.elementAt( i ) ).id == id )
			{
				return role;
			}
		}
		return null;
	}

	private static void addToList( final Role role, final Vector list )
	{
		if ( list != null && role != null )
		{
			// Adding a role whose id is already present only logs it, so repeated registration
			// cannot duplicate list entries.
			boolean exists = false;
			for ( int i = 0; i < list.size(); i++ )
			{
				final Role other = ( Role ) list.elementAt( i );
				if ( role.id == other.id )
				{
					exists = true;
					Log.log( "已经存在人物：r.ID = " + role.id );
					break;
				}
			}
			if ( !exists )
			{
				// characters 2 and 4 replace 1 and 3 and take over their progress
				if ( role.id == 2 && findCharacter( ( short ) 1 ) != null )
				{
					// The old role leaves the registry and the party before its stats are copied,
					// so only one of the pair is ever active.
					final Role old = findCharacter( ( short ) 1 );
					removeCharacter( ( short ) 1 );
					partyRoster.removeElement( old );
					inheritStats( role, old );
					if ( Scene.current != null )
					{
						Scene.current.state = 2;
					}
				}
				if ( role.id == 4 && findCharacter( ( short ) 3 ) != null )
				{
					final Role old = findCharacter( ( short ) 3 );
					removeCharacter( ( short ) 3 );
					partyRoster.removeElement( old );
					inheritStats( role, old );
					if ( Scene.current != null )
					{
						Scene.current.state = 2;
					}
				}
				// Ids 1 and 2 go to the front, keeping the lead character at index 0;
				// writeSaveSlot falls back to partyRoster.elementAt(0) when neither is registered.
				if ( role.id != 1 && role.id != 2 )
				{
					list.addElement( role );
					return;
				}
				list.insertElementAt( role, 0 );
				return;
			}
			return;
		}
	}

	/**
	 * Copies level, stats and equipment from source to target; the target ends at the higher of
	 * the two levels with full hp, mp and sp.
	 */
	private static void inheritStats( final Role target, final Role source )
	{
		boolean leveled = false;
		// When the target is ahead, its prevStats record the source's old values, then the source
		// levels up until it matches; the loop ends only if Role.levelUp raises source.level. E.g.
		// target 10 and source 7 store 7 in prevStats[0] and call levelUp three times.
		if ( target.level > source.level )
		{
			target.prevStats[0] = source.level;
			target.prevStats[1] = source.maxHp;
			target.prevStats[2] = source.maxMp;
			target.prevStats[3] = source.maxSp;
			target.prevStats[4] = source.baseStats[7];
			target.prevStats[5] = source.baseStats[8];
			while ( target.level - source.level > 0 )
			{
				Role.levelUp( source );
			}
			leveled = true;
		}
		// From here the source is at least as high, so the target simply takes its values.
		target.level = source.level;
		target.maxHp = source.maxHp;
		target.maxMp = source.maxMp;
		target.maxSp = source.maxSp;
		target.hp = target.maxHp;
		target.mp = target.maxMp;
		target.sp = target.maxSp;
		for ( int i = 0; i < target.baseStats.length; i++ )
		{
			target.baseStats[i] = source.baseStats[i];
		}
		// Stats are rebuilt after the base copy and before equipment, so the equipment bonuses
		// apply on top of the new base.
		Role.computeStats( target );
		// Loops over the source slot count, so the target needs at least as many slots.
		for ( int i = 0; i < source.equipIds.length; i++ )
		{
			target.equipIds[i] = source.equipIds[i];
		}
		Role.applyEquipBonuses( target );
		Role.rebuildEffects( target );
		if ( leveled )
		{
			dialogs.showLevelUp( target.id );
		}
	}

	// ids 512..8191 share their data with the base id of their 256 block
	private static short baseId( final short id )
	{
		if ( id >= 512 && id <= 8191 )
		{
			// E.g. 0x0305 (773) maps to 0x0300 (768); ids below 512 or above 8191 map to
			// themselves.
			return ( short ) ( id & 0xff00 );
		}
		return id;
	}

	public static final Role loadCharacter( final short id )
	{
		// Ids above 28672 get a role with no data table instead of a lookup.
		if ( id > 28672 )
		{
			return new Role( id, null );
		}
		// Each active quest may override a character's data: the key packs the base id in the high
		// 16 bits and the quest id in the low, e.g. id 773 with quest 5 gives (768 << 16) + 5 =
		// 50331653. The first quest with data wins.
		for ( int i = 0; i < QuestManager.activeQuests.size(); i++ )
		{
			final Quest quest = ( Quest ) QuestManager.activeQuests.elementAt( i );
			final int key = ( baseId( id ) << 16 ) + quest.id;
			try
			{
				final short[] data;
				if ( ( data = GameData.loadRoleData( key ) ) != null )
				{
					return new Role( id, data );
				}
			}
			catch ( IOException e )
			{
				// A read failure for one key is logged and the search continues with the next
				// quest and then the default.
				e.printStackTrace();
			}
		}
		// Quest part 0 is the default data used when no active quest overrides the character.
		final int key = baseId( id ) << 16;
		try
		{
			final short[] data;
			if ( ( data = GameData.loadRoleData( key ) ) != null )
			{
				return new Role( id, data );
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		return null;
	}

	public static final void placeCharacter( final short id, final short camp, final short x, final short y, final int layer, final short direction, final Battle map )
	{
		if ( map == null )
		{
			return;
		}
		Role role;
		// An existing role is unregistered first so registering it again cannot leave a stale tile
		// entry or a second list entry.
		if ( ( role = findCharacter( id ) ) == null )
		{
			role = loadCharacter( id );
		}
		else
		{
			removeCharacter( role.id );
			// Leaving team 2 must also leave partyRoster, which removeCharacter does not touch.
			if ( role.team == 2 && role.team != camp )
			{
				partyRoster.removeElement( role );
			}
		}
		if ( role != null )
		{
			// Position, then screen coordinates, then team, then registration: registration reads
			// the tile for the position table and the team for the lists.
			Role.setPosition( role, x, y, layer, direction );
			Role.updateScreenPos( role, map );
			role.team = camp;
			registerCharacter( role, true );
		}
	}

	public static final void updateCharacterSprite( final short id, final short direction, final Battle map )
	{
		if ( map == null )
		{
			return;
		}
		final Role role;
		if ( ( role = findCharacter( id ) ) != null )
		{
			// Keeps the tile, puts the role on layer 0 and applies only the new direction.
			Role.setPosition( role, ( short ) role.tileX, ( short ) role.tileY, 0, direction );
			Role.updateScreenPos( role, map );
		}
	}

	/**
	 * Rebuilds effects for every listed character; partyRoster members are covered through
	 * companions.
	 */
	public static final void refreshUnits()
	{
		for ( int i = 0; i < mainCharacters.size(); i++ )
		{
			Role.rebuildEffects( ( Role ) mainCharacters.elementAt( i ) );
		}
		for ( int i = 0; i < companions.size(); i++ )
		{
			Role.rebuildEffects( ( Role ) companions.elementAt( i ) );
		}
		for ( int i = 0; i < enemies.size(); i++ )
		{
			Role.rebuildEffects( ( Role ) enemies.elementAt( i ) );
		}
		for ( int i = 0; i < summons.size(); i++ )
		{
			Role.rebuildEffects( ( Role ) summons.elementAt( i ) );
		}
	}

	public static final void addMember( final short id )
	{
		Role role;
		if ( ( role = findCharacter( id ) ) == null )
		{
			role = loadCharacter( id );
		}
		else if ( role.team == 2 )
		{
			return;
		}
		else
		{
			removeCharacter( role.id );
		}
		if ( role != null )
		{
			role.team = 2;
			// Registered without map placement, so the new member joins companions and partyRoster
			// but not the board.
			registerCharacter( role, false );
		}
	}

	// a battle result [3,node+1,option]: back to the world map with that node's option open, as a scene's end script 5
	public static final void openWorldMapNode( final short node, final short option )
	{
		openWorldMap();
		// node is 1-based, e.g. node 3 sets LevelMap.currentNode to 2 and opens option flag of
		// nodes[2].
		LevelMap.currentNode = node - 1;
		LevelMap.nodes[node - 1].flags[option] = true;
	}

	public static final void freeMemory()
	{
		// Only asks the VM to collect; nothing here is released.
		System.gc();
	}

	public static final void enterStage( final short battleId, final short variant )
	{
		if ( instance != null )
		{
			// Releases the current state's resources before building the battle, so the new scene
			// is not torn down by the reset.
			resetToState( gameState );
			instance.battleScene = new BattleScene( battleId, variant );
			stateFrame = 0;
			// Goes through the loading screen; the battle starts once loadPhase reaches 3.
			nextGameState = 5;
			gameState = 10;
			instance.reloadLoadingText();
		}
	}

	public static final void loadMap( final short mapId, final boolean immediate )
	{
		if ( instance != null )
		{
			if ( instance.mapScene != null && instance.mapScene.map != null )
			{
				instance.mapScene = null;
			}
			// Reset by the current state, which drops scenes, characters and cached resources
			// before the new map is built.
			resetToState( gameState );
			instance.mapScene = new MapScene( mapId );
			if ( immediate )
			{
				// load step by step until the scene reports it is complete
				int step = 0;
				// Loads synchronously with no loading screen; a step that throws is logged and
				// skipped, and the loop ends only when loadStep reports completion.
				while ( true )
				{
					try
					{
						if ( instance.mapScene.loadStep( step ) )
						{
							gameState = 4;
							return;
						}
					}
					catch ( IOException e )
					{
						e.printStackTrace();
					}
					step++;
				}
			}
			stateFrame = 0;
			nextGameState = 4;
			gameState = 10;
			instance.reloadLoadingText();
		}
	}

	public static final void enterMap( final short mapId )
	{
		loadMap( mapId, false );
	}

	/**
	 * Same loading path as enterStage with the world map as target; needs instance set.
	 */
	public static final void openWorldMap()
	{
		resetToState( gameState );
		stateFrame = 0;
		nextGameState = 3;
		gameState = 10;
		instance.reloadLoadingText();
	}

	public static final void initStartMenu()
	{
		resetToState( gameState );
		// Switching to the menu happens after the reset, since resetToState is keyed on the state
		// being left.
		gameState = 2;
		iconsImage = ResourceCache.loadImageResource( 19 ).image;
		iconsImageAlt = ResourceCache.loadImageResource( 26 ).image;
		menuIndex = 0;
		final RecordStoreHelper store;
		( store = new RecordStoreHelper( "KXLegend_V1.21" ) ).open();
		// preselect "continue" when any save exists
		for ( int i = 1; i <= slotCount; i++ )
		{
			if ( store.hasRecord( i ) )
			{
				menuIndex = 1;
				break;
			}
		}
		store.close();
		// Keys pressed during the switch would otherwise trigger menu input on the first frame.
		GameCanvas.clearPressedKeys();
	}

	public final void handleMenuInput()
	{
		if ( GameCanvas.isKeyTapped( 4 ) )
		{
			// Wraps at both ends of the five entries: back from 0 gives 4, forward from 4 gives 0.
			menuIndex = menuIndex - 1 < 0 ? ( byte ) ( menuOrder.length - 1 ) : ( byte ) ( menuIndex - 1 );
		}
		if ( GameCanvas.isKeyTapped( 8 ) )
		{
			menuIndex = menuIndex + 1 >= menuOrder.length ? ( byte ) 0 : ( byte ) ( menuIndex + 1 );
		}
		if ( GameCanvas.isKeyTapped( 65536 ) )
		{
			// Confirm runs the menu entry's action with no parameters.
			handleAction( menuCodes[menuIndex], null );
		}
	}

	public final void drawTitleMenu( final Graphics g, final int centerX, final int centerY )
	{
		if ( iconsImage != null )
		{
			// The current entry's 20-pixel row is cut from the icon strip at y = row * 20 and
			// centered on the given point.
			Asset.drawImageRegion( g, iconsImage, 0, menuOrder[menuIndex] * 20, iconsImage.getWidth(), 20, 0, centerX - iconsImage.getWidth() / 2, centerY - 10, 0 );
			final int half = iconsImageAlt.getWidth() / 2;
			// The second image is split in half: the left half is drawn left of the entry row 7
			// pixels past its edge and the right half 5 pixels right of it.
			Asset.drawImageRegion( g, iconsImageAlt, 0, 0, half, iconsImageAlt.getHeight(), 0, centerX - iconsImage.getWidth() / 2 - half / 2 - 7, centerY - iconsImageAlt.getHeight() / 2, 0 );
			Asset.drawImageRegion( g, iconsImageAlt, half, 0, half, iconsImageAlt.getHeight(), 0, centerX + iconsImage.getWidth() / 2 + 5, centerY - iconsImageAlt.getHeight() / 2, 0 );
		}
	}

	public static final void readCharacters( final DataInputStream dis, final boolean placeOnMap ) throws IOException
	{
		// Format is a short count followed by that many Role records, the same layout
		// writeCharacters produces.
		final short count = dis.readShort();
		for ( int i = 0; i < count; i++ )
		{
			final Role role = Role.load( dis );
			if ( placeOnMap )
			{
				// Screen coordinates need currentMap, so placeOnMap requires a map to be set.
				Role.updateScreenPos( role, currentMap );
			}
			registerCharacter( role, placeOnMap );
		}
	}

	public static final void writeCharacters( final DataOutputStream dos, final Vector list ) throws IOException
	{
		if ( list != null )
		{
			dos.writeShort( list.size() );
			for ( int i = 0; i < list.size(); i++ )
			{
				Role.save( ( Role ) list.elementAt( i ), dos );
			}
			return;
		}
		// A null list still writes a zero count so readCharacters stays in step.
		dos.writeShort( 0 );
	}

	public static final boolean isInputLocked()
	{
		if ( tutorialTips != null )
		{
			return true;
		}
		return false;
	}

	public static final void clearTutorialTips()
	{
		tutorialTips = null;
		shownTipIndex = -1;
	}

	/**
	 * The argument is ignored; any tutorial load replaces the previous tips and rewinds
	 * shownTipIndex.
	 */
	public static final void loadTutorialTips( final int unused )
	{
		tutorialTips = null;
		try
		{
			tutorialTips = GameData.loadTraining();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		shownTipIndex = -1;
		saveBusy = false;
	}

	public static final boolean showTip( final int index, final int unused1, final int unused2, final int unused3, final byte action )
	{
		boolean shown = false;
		// The same index is not shown twice in a row, and nothing is shown while saveBusy is set.
		if ( shownTipIndex != index && !saveBusy )
		{
			shownTipIndex = index;
			if ( tutorialTips != null && shownTipIndex < tutorialTips.length )
			{
				// Clears keys so the press that triggered the tip does not also dismiss it.
				GameCanvas.clearPressedKeys();
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, tutorialTips[shownTipIndex], 4927770, ( byte ) 0, ( byte ) 17, null );
				pendingAction = action;
				// Applied right away: action 1 drops the tips so later calls show nothing.
				applyPendingAction();
				shown = true;
			}
		}
		return shown;
	}

	public static final void applyPendingAction()
	{
		switch ( pendingAction )
		{
		case 1:
			clearTutorialTips();
			return;
		default:
			saveBusy = false;
			return;
		}
	}

	public GameMain()
	{
		showSoundPrompt = true;
		pendingSaveSlot = -1;
		// Startup order: resource index, audio, script data and world nodes, charge record,
		// special effects, and only then instance; randomInt and other instance users cannot run
		// before that point.
		ResourceCache.loadIndex( 122500 );
		audioPlayer = new SoundPlayer();
		try
		{
			GameData.loadScript();
			LevelMap.loadNodes();
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
		}
		// Reads slotCount and the charge state before the start menu scans save slots.
		loadChargeInfo();
		ItemEffectManager.initSpecialEffects();
		instance = this;
		gameState = -1;
		musicOn = false;
		try
		{
			logoImage = Image.createImage( "/splogo.png" );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		// Startup chain: 17 fades the splash in, 0 shows it for 2 s, 18 fades it out and loads the
		// next logo, 14 fades that in, 1 shows it for 2 s, 15 fades it out and opens the menu.
		gameState = 17;
		Hud.setFade( true );
	}

	private void enterSplashLogo()
	{
		gameState = 0;
		splashStartMillis = System.currentTimeMillis();
	}

	private void enterLoadingLogo()
	{
		gameState = 1;
		splashStartMillis = System.currentTimeMillis();
	}

	public final void pauseGame()
	{
		// Ignoring a second pause keeps savedGameState from being overwritten with 19 and the game
		// locked on the prompt.
		if ( GameMain.gameState != 19 )
		{
			GameMain.savedGameState = GameMain.gameState;
			GameMain.gameState = 19;
			if ( musicOn )
			{
				// Action 71 stops the music and clears musicOn; restoring the flag lets resumeGame
				// restart it.
				instance.handleAction( ( byte ) 71, null );
				musicOn = true;
			}
		}
	}

	public final void resumeGame()
	{
		GameMain.gameState = GameMain.savedGameState;
		if ( musicOn )
		{
			// Action 70 restarts the track for the restored state.
			instance.handleAction( ( byte ) 70, null );
		}
		GameCanvas.clearPressedKeys();
	}

	public final void update()
	{
		// Nothing advances while the network starts up, not even the camera.
		if ( networkBusy )
		{
			return;
		}
		// A finished response is parsed as a UI page and replaces the wait page, then the client
		// stops until the next request.
		if ( networkClient != null && networkClient.responseData != null )
		{
			final byte[] data = networkClient.takeResponse();
			loadDialog( new DataInputStream( new ByteArrayInputStream( data ) ) );
			networkClient.stop();
		}
		else if ( networkClient != null && !networkClient.hasPendingRequest() && networkClient.responseData == null && ScriptUiManager.getInstance().overlayShown )
		{
			// 请求失败：撤下等待页，显示无法打开
			ScriptUiManager.getInstance().popWaitPage();
			ScriptUiManager.getInstance().loadPage( "nopage", null, true );
		}
		// Runs in every state before the state logic, so scrolls finish even during menus.
		updateScroll();
		switch ( gameState )
		{
		case 0:
		{
			if ( System.currentTimeMillis() - splashStartMillis > 2000L )
			{
				gameState = 18;
				Hud.setFade( false );
				return;
			}
			break;
		}
		case 1:
		{
			if ( System.currentTimeMillis() - splashStartMillis > 2000L )
			{
				gameState = 15;
				Hud.setFade( false );
				return;
			}
			break;
		}
		case 2:
		{
			// Open dialogs take all input; the title menu reads keys only when the queue is empty.
			if ( dialogs.queue.isEmpty() )
			{
				handleMenuInput();
				return;
			}
			dialogs.update( this );
			return;
		}
		case 3:
		{
			if ( currentMap != null )
			{
				currentMap.tick();
			}
			LevelMap.update();
			return;
		}
		case 4:
		{
			if ( mapScene != null )
			{
				if ( currentMap != null )
				{
					currentMap.tick();
				}
				mapScene.update();
				return;
			}
			break;
		}
		case 5:
		{
			if ( battleScene == null )
			{
				// A battle state with no scene starts the default battle rather than drawing
				// nothing.
				battleScene = new BattleScene( ( short ) 1, ( short ) 0 );
			}
			if ( battleScene != null )
			{
				if ( currentMap != null )
				{
					currentMap.tick();
				}
				battleScene.update();
				return;
			}
			break;
		}
		case 6:
		{
			if ( Scene.current != null )
			{
				if ( currentMap != null )
				{
					currentMap.tick();
				}
				// A false return from the scene means it has finished its part, and its script
				// runs.
				if ( !Scene.current.update() )
				{
					Scene.current.runScript();
					return;
				}
			}
			break;
		}
		case 10:
		{
			// A finished loader thread is dropped so drawLoadingPhase can start a new one next
			// time.
			if ( loader != null && !loader.running )
			{
				loader = null;
			}
			// Phase 3 is set by drawLoadingPhase after the closing transition, so the switch
			// happens only once the next screen is fully revealed.
			if ( loadPhase == 3 )
			{
				gameState = nextGameState;
				if ( GameMain.gameState == 4 )
				{
					mapScene.showStageLabel();
				}
			}
			break;
		}
		case 13:
		{
			// The prompt is shown once per run; both answers then start the pending load or a new
			// game.
			showSoundPrompt = false;
			if ( GameCanvas.isKeyTapped( 131072 ) )
			{
				handleAction( ( byte ) 70, null );
				if ( pendingSaveSlot != -1 )
				{
					instance.loadSlot( pendingSaveSlot );
				}
				else
				{
					newGame();
				}
				GameCanvas.clearPressedKeys();
				return;
			}
			if ( GameCanvas.isKeyTapped( 262144 ) )
			{
				handleAction( ( byte ) 71, null );
				if ( pendingSaveSlot != -1 )
				{
					instance.loadSlot( pendingSaveSlot );
				}
				else
				{
					newGame();
				}
				GameCanvas.clearPressedKeys();
				return;
			}
			break;
		}
		case 14:
		{
			// stepFade returns false once the fade finishes; the logo state starts its own 2 s
			// timer.
			if ( !Hud.stepFade() )
			{
				enterLoadingLogo();
				return;
			}
			break;
		}
		case 15:
		{
			if ( !Hud.stepFade() )
			{
				// The fade buffer and logo are released before the menu loads its own images.
				Hud.fadeRgb = null;
				logoImage = null;
				initStartMenu();
				GameCanvas.clearPressedKeys();
				return;
			}
			break;
		}
		case 17:
		{
			if ( !Hud.stepFade() )
			{
				enterSplashLogo();
				return;
			}
			break;
		}
		case 18:
		{
			if ( !Hud.stepFade() )
			{
				Hud.fadeRgb = null;
				logoImage = null;
				try
				{
					logoImage = Image.createImage( "/logo.png" );
				}
				catch ( IOException ex2 )
				{
					ex2.printStackTrace();
				}
				gameState = 14;
				Hud.setFade( true );
				return;
			}
			break;
		}
		case 19:
		{
			// One key confirms and stops the canvas; the other returns to the saved state.
			if ( GameCanvas.isKeyTapped( 131072 ) )
			{
				GameCanvas.clearPressedKeys();
				GameCanvas.getInstance().stop();
				return;
			}
			if ( GameCanvas.isKeyTapped( 262144 ) )
			{
				resumeGame();
				return;
			}
			break;
		}
		default:
			break;
		}
	}

	public final void render( final Graphics g )
	{
		switch ( gameState )
		{
		case 0:
		{
			// Centered on a fixed 320 by 240 screen; logoImage must have loaded or drawing fails.
			g.drawImage( logoImage, ( 320 - logoImage.getWidth() ) / 2, ( 240 - logoImage.getHeight() ) / 2, 0 );
			break;
		}
		case 1:
		{
			g.drawImage( logoImage, ( 320 - logoImage.getWidth() ) / 2, ( 240 - logoImage.getHeight() ) / 2, 0 );
			break;
		}
		case 2:
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, 320, 240 );
			final Frame frame = ResourceCache.loadImageResource( 337 );
			final int startX = ( 320 - frame.width ) / 2;
			final int startY = ( 240 - frame.height ) / 2;
			frame.draw( g, startX, startY, -1, -1, 0, 0 );
			final int textY = startY + frame.height - 24;
			drawTitleMenu( g, startX + frame.width / 2, textY );
			// Dialogs are drawn last so they cover the title art.
			dialogs.paint( g, 0, 0 );
			break;
		}
		case 3:
		{
			LevelMap.paint( g );
			break;
		}
		case 4:
		{
			if ( mapScene != null )
			{
				mapScene.paint( g );
			}
			break;
		}
		case 5:
		{
			if ( battleScene != null )
			{
				battleScene.paint( g );
			}
			break;
		}
		case 6:
		{
			if ( Scene.current != null )
			{
				Scene.current.render( g );
			}
			break;
		}
		case 10:
		{
			drawPhase( g );
			break;
		}
		case 13:
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, 320, 240 );
			// Four characters centered with the fixed cell width; the yes and no icons sit in the
			// bottom corners.
			Hud.drawOutlinedText( g, "开启音乐", 0, 4, charWidth, lineHeight, 0, 16777215, 255, ( 320 - charWidth * 4 ) / 2, ( 240 - lineHeight ) / 2, 320, null );
			Hud.drawYesIcon( g, 0, 240, 36 );
			Hud.drawNoIcon( g, 320, 240, 40 );
			break;
		}
		case 14:
		case 15:
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, 320, 240 );
			Hud.drawFaded( g, logoImage, ( 320 - logoImage.getWidth() ) / 2, ( 240 - logoImage.getHeight() ) / 2 );
			break;
		}
		case 17:
		case 18:
		{
			g.setColor( 16777215 );
			g.fillRect( 0, 0, 320, 240 );
			Hud.drawFaded( g, logoImage, ( 320 - logoImage.getWidth() ) / 2, ( 240 - logoImage.getHeight() ) / 2 );
			break;
		}
		case 19:
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, 320, 240 );
			Hud.drawOutlinedText( g, "是否退出游戏？", 0, 7, charWidth, lineHeight, 0, 16777215, 255, ( 320 - charWidth * 7 ) / 2, ( 240 - lineHeight ) / 2, 320, null );
			Hud.drawYesIcon( g, 0, 240, 36 );
			Hud.drawNoIcon( g, 320, 240, 40 );
			break;
		}
		default:
			break;
		}
		// Drawn after the state so the notice stays visible over any screen.
		if ( networkBusy )
		{
			final String msg = "网络初始化中，请稍候！";
			Hud.drawOutlinedText( g, msg, 0, msg.length(), charWidth, lineHeight, 0, 16777215, 0, ( 320 - msg.length() * charWidth ) / 2, 120, 320, null );
		}
	}

	/**
	 * Starts the closing transition with the same code used to open it; drawLoadingPhase moves to
	 * phase 3 when it ends.
	 */
	public final void startLoading()
	{
		loadPhase = 2;
		Hud.setTransition( loadingPhaseCode, false );
	}

	public final void reloadLoadingText()
	{
		setLoadingText( null );
	}

	public final void setLoadingText( final String text )
	{
		// Null asks for a random tip from the game data, with a fixed message if none can be read.
		if ( text == null )
		{
			try
			{
				loadingMessage = null;
				loadingMessage = GameData.loadTip();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			if ( loadingMessage == null )
			{
				loadingMessage = "载入中";
			}
		}
		else
		{
			loadingMessage = text;
		}
		// Measured within a 300-pixel width and centered on the 320 by 240 screen.
		final int[] size = Hud.measureText( loadingMessage, charWidth, lineHeight, 2, 300 );
		loadingX = ( 320 - size[0] ) / 2;
		loadingY = ( 240 - size[1] ) / 2;
		loadPhase = 0;
		// One of three transition styles is picked at random, and startLoading reuses it so both
		// transitions match.
		loadingPhaseCode = ( byte ) randomInt( 3 );
		Hud.setTransition( loadingPhaseCode, true );
	}

	public final void drawLoadingPhase( final Graphics g )
	{
		// drawTransition returns false once the transition is done; only then does the phase
		// advance.
		if ( !Hud.drawTransition( g ) )
		{
			if ( loadPhase == 0 )
			{
				loadPhase = 1;
				System.currentTimeMillis();
				audioPlayer.reset();
				// Only one loader thread runs at a time; a still-running one is left alone.
				if ( loader == null || !loader.running )
				{
					loader = null;
					loader = new LoaderThread();
					Hud.resetProgressOffset();
					loader.start();
				}
			}
			else if ( loadPhase == 2 )
			{
				// The closing transition has finished, so update may now switch to nextGameState.
				loadPhase = 3;
			}
		}
	}

	public final void drawPhase( final Graphics g )
	{
		if ( loadPhase == 0 )
		{
			drawLoadingPhase( g );
			return;
		}
		if ( loadPhase == 1 )
		{
			Hud.drawTiledSheet( g, ( short ) 338, 0, 0, 320, 240, false );
			final Image img = ResourceCache.getImage( 31 );
			g.drawImage( img, ( 320 - img.getWidth() ) / 2, 0, 0 );
			Hud.drawOutlinedText( g, loadingMessage, 0, loadingMessage.length(), charWidth, lineHeight, 2, 11138808, 0, loadingX, loadingY, 300, null );
			// Loading counts as done only when the meter has finished drawing and progress has
			// reached 100.
			GameMain.loadDone = ( Hud.drawProgressMeter( g, 160, 230, 0, GameMain.loadProgress ) && GameMain.loadProgress == 100 );
			if ( GameMain.loadStepsDone && GameMain.loadDone )
			{
				// A loaded save's target is the state stored in the save, read by readSaveChunk
				// into savePoint.
				if ( nextGameState == 11 )
				{
					nextGameState = instance.savePoint;
				}
				instance.startLoading();
				Hud.clearCachedImage();
				// The loading art is removed from the cache once the loading screen closes.
				ResourceCache.cache.remove( new Integer( 31 ) );
			}
		}
		else if ( loadPhase == 2 )
		{
			// During the closing transition the next screen is drawn underneath, so the transition
			// reveals it.
			switch ( nextGameState )
			{
			case 3:
			{
				LevelMap.paint( g );
				break;
			}
			case 4:
			{
				if ( mapScene != null )
				{
					mapScene.paint( g );
				}
				break;
			}
			case 5:
			{
				if ( battleScene != null )
				{
					battleScene.paint( g );
				}
				break;
			}
			case 6:
			{
				if ( Scene.current != null )
				{
					Scene.current.render( g );
					break;
				}
				break;
			}
			}
			drawLoadingPhase( g );
		}
	}

	// releases everything belonging to the given game state before switching away from it
	public static final void resetToState( final int state )
	{
		// Resets shared to every switch: trial flag, panel label and the HUD sheet.
		isTrial = false;
		menuState = -1;
		Hud.sheet = null;
		switch ( state )
		{
		// -1 is the full reset before a new game or a load: scenes, characters, party, quests,
		// stage state, world nodes and stored items all go.
		case -1:
			instance.battleScene = null;
			instance.mapScene = null;
			Scene.clear();
			removeAllCharacters();
			partyRoster.removeAllElements();
			currentMap = null;
			QuestManager.reset();
			ResourceCache.cache.clear();
			StageManager.clearCache();
			if ( StageManager.savedStates != null )
			{
				StageManager.savedStates.clear();
			}
			LevelMap.clearNodes();
			ItemEffectManager.clearEntries();
			break;
		// Leaving the menu drops scenes, characters and the party but keeps quest and world
		// progress.
		case 2:
			instance.battleScene = null;
			instance.mapScene = null;
			Scene.clear();
			removeAllCharacters();
			partyRoster.removeAllElements();
			currentMap = null;
			ResourceCache.cache.clear();
			break;
		// Leaving the world map also releases its node sprites but keeps the party.
		case 3:
			instance.battleScene = null;
			instance.mapScene = null;
			Scene.clear();
			removeAllCharacters();
			LevelMap.releaseSprites();
			currentMap = null;
			ResourceCache.cache.clear();
			break;
		case 4:
			instance.battleScene = null;
			instance.mapScene = null;
			Scene.clear();
			removeAllCharacters();
			currentMap = null;
			ResourceCache.cache.clear();
			break;
		// Leaving a battle or a scripted scene keeps the registered characters, unlike the other
		// states.
		case 5:
			instance.battleScene = null;
			instance.mapScene = null;
			Scene.clear();
			ResourceCache.cache.clear();
			break;
		case 6:
			instance.battleScene = null;
			instance.mapScene = null;
			Scene.clear();
			ResourceCache.cache.clear();
			break;
		default:
			break;
		}
		// Stage states are saved before the stage table is cleared, so progress survives the
		// switch.
		StageManager.saveStates();
		StageManager.stages.clear();
		StageManager.clearCache();
		clearNpcs();
		iconsImage = null;
		iconsImageAlt = null;
		Hud.clearCachedImage();
		System.gc();
	}

	public static final void clearNpcs()
	{
		// Each box is taken out of the character registry before its sprites are released and the
		// array is dropped.
		if ( treasureBoxes != null )
		{
			for ( int i = 0; i < treasureBoxes.length; ++i )
			{
				removeCharacter( treasureBoxes[i].id );
				Role.releaseSprites( treasureBoxes[i] );
				treasureBoxes[i] = null;
			}
			treasureBoxes = null;
			return;
		}
	}

	public final void loadSaveSummaries( final int count )
	{
		if ( saveSummaries != null )
		{
			saveSummaries = null;
		}
		// Summaries are rebuilt each call; saveTimes is reallocated only when the slot count
		// changes.
		saveSummaries = new String[count][2];
		if ( saveTimes == null )
		{
			saveTimes = new long[count];
		}
		if ( saveTimes.length != count )
		{
			saveTimes = null;
			saveTimes = new long[count];
		}
		final RecordStoreHelper store;
		( store = new RecordStoreHelper( "KXLegendInfo_V1.21" ) ).open();
		// Slots are 1-based while the arrays are 0-based, so slot i goes to index i - 1.
		for ( int i = 1; i <= saveSummaries.length; i++ )
		{
			if ( store.hasRecord( i ) )
			{
				final byte[] data = store.getRecord( i );
				final ByteArrayInputStream bis = new ByteArrayInputStream( data );
				final DataInputStream dis = new DataInputStream( bis );
				try
				{
					// Info record layout: level byte, name in UTF, played milliseconds, as written
					// at the end of writeSaveSlot.
					final byte level = dis.readByte();
					final String name = dis.readUTF();
					final long played = dis.readLong();
					saveTimes[i - 1] = played;
					final StringBuffer buff;
					( buff = new StringBuffer() ).append( "\u7b49\u7ea7" );
					buff.append( level );
					buff.append( ' ' );
					buff.append( name );
					saveSummaries[i - 1][0] = buff.toString();
					buff.delete( 0, buff.length() );
					// Splits milliseconds into hours, minutes and seconds: 3725000 gives 1 h, then
					// 125000 left gives 2 min and 5 s.
					buff.append( played / 3600000L );
					buff.append( "\u5c0f\u65f6" );
					final long rest = played % 3600000L;
					buff.append( rest / 60000L );
					buff.append( "\u5206\u949f" );
					buff.append( rest % 60000L / 1000L );
					buff.append( "\u79d2" );
					saveSummaries[i - 1][1] = buff.toString();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				try
				{
					dis.close();
				}
				catch ( IOException e2 )
				{
					e2.printStackTrace();
				}
			}
			else
			{
				// An empty slot shows a default label followed by its number.
				saveSummaries[i - 1][0] = "\u5b58\u6863 " + i;
			}
		}
		store.close();
	}

	/**
	 * Needs saveTimes filled by loadSaveSummaries, since the played-time base comes from
	 * saveTimes[slotIndex - 1].
	 */
	public final void loadSlot( final int slotIndex )
	{
		if ( saveStore != null )
		{
			saveStore.close();
			saveStore = null;
		}
		// The store stays open in saveStore until readSaveChunk reaches chunk 3, which closes it.
		saveStore = new RecordStoreHelper( "KXLegend_V1.21" );
		saveStore.open();
		if ( saveStore.hasRecord( slotIndex ) )
		{
			Log.log( "load game" );
			// Full reset before reading, so nothing from the current game mixes with the loaded
			// one.
			resetToState( -1 );
			playedMillisBase = GameMain.saveTimes[slotIndex - 1];
			sessionStartMillis = System.currentTimeMillis();
			byte[] data;
			if ( ( data = saveStore.getRecord( slotIndex ) ) != null )
			{
				final ByteArrayInputStream bis = new ByteArrayInputStream( data );
				if ( loadStream != null )
				{
					loadStream = null;
				}
				loadStream = new DataInputStream( bis );
				GameMain.stateFrame = 0;
				// 11 marks a loaded save; drawPhase replaces it with savePoint, the state stored
				// in the save.
				GameMain.nextGameState = 11;
				GameMain.gameState = 10;
				instance.reloadLoadingText();
			}
		}
	}

	/**
	 * Returns false while chunks remain: 0 reads nothing, 1 reads global data, 2 the saved scene,
	 * 3 closes the stream and store. Any other index, a read error or a missing stream returns
	 * true.
	 */
	public final boolean readSaveChunk( final int chunkIndex )
	{
		if ( loadStream != null )
		{
			boolean done = false;
			try
			{
				switch ( chunkIndex )
				{
				case 1:
				{
					// Reads in the exact order writeSaveSlot writes; changing either side alone
					// breaks every existing save.
					LevelMap.load( loadStream );
					QuestManager.readProgress( loadStream );
					gold = loadStream.readInt();
					shopEnabled = loadStream.readBoolean();
					// The stored flag is read to stay in step with the stream, then overridden.
					shopEnabled = true;
					// Skips the slot limit written by writeSaveSlot; the limit itself comes from
					// the charge record.
					loadStream.readShort();
					ItemEffectManager.readState( loadStream );
					if ( unlockedItemIds != null )
					{
						unlockedItemIds.removeAllElements();
					}
					unlockedItemIds = null;
					unlockedItemIds = new Vector();
					final short n = loadStream.readShort();
					for ( int i = 0; i < n; ++i )
					{
						final short itemId = loadStream.readShort();
						final Short key = new Short( itemId );
						if ( !unlockedItemIds.contains( key ) )
						{
							unlockedItemIds.addElement( key );
						}
					}
					savePoint = loadStream.readInt();
					break;
				}
				case 2:
				{
					// State 3 saves carry no scene data, so nothing follows the global data for
					// them.
					switch ( savePoint )
					{
					case 3:
					{
						done = false;
						Log.log( "no define save point" );
						break;
					}
					case 4:
					{
						done = false;
						MapScene.load( loadStream );
						break;
					}
					case 5:
					{
						done = false;
						battleScene = BattleScene.load( loadStream );
						break;
					}
					}
					break;
				}
				case 3:
				{
					loadStream.close();
					loadStream = null;
					saveStore.close();
					saveStore = null;
					done = true;
					break;
				}
				case 0:
				{
					done = false;
					break;
				}
				default:
				{
					done = true;
					break;
				}
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				done = true;
			}
			return done;
		}
		return true;
	}

	public final void writeSaveSlot( final int slotIndex )
	{
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream( bos );
		final ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
		final DataOutputStream dos2 = new DataOutputStream( bos2 );
		try
		{
			// Global section: world map, quests, gold, shop flag, slot limit, item state,
			// activated box ids, then the current state as the save point.
			LevelMap.save( dos );
			QuestManager.save( dos );
			dos.writeInt( gold );
			shopEnabled = true;
			dos.writeBoolean( shopEnabled );
			dos.writeShort( ItemEffectManager.maxSlots );
			ItemEffectManager.writeState( dos );
			dos.writeShort( unlockedItemIds.size() );
			for ( int j = 0; j < unlockedItemIds.size(); ++j )
			{
				dos.writeShort( ( ( Short ) unlockedItemIds.elementAt( j ) ).shortValue() );
			}
			dos.writeInt( gameState );
			// Only the map scene and battle append their own data; a world map save stops at the
			// state code.
			switch ( GameMain.gameState )
			{
			case 3:
			{
				Log.log( "no define save point" );
				break;
			}
			case 4:
			{
				mapScene.save( dos );
				break;
			}
			case 5:
			{
				battleScene.save( dos );
				break;
			}
			}
			if ( saveStore != null )
			{
				saveStore.close();
				saveStore = null;
			}
			saveStore = new RecordStoreHelper( "KXLegend_V1.21" );
			saveStore.open();
			Log.log( "save game" );
			// The main store is closed and reopened after writing; the reopen only logs whether
			// the slot exists.
			saveStore.setRecord( slotIndex, bos.toByteArray() );
			saveStore.close();
			saveStore = null;
			saveStore = new RecordStoreHelper( "KXLegend_V1.21" );
			saveStore.open();
			if ( saveStore.hasRecord( slotIndex ) )
			{
				Log.log( "存在 idx= " + slotIndex );
			}
			saveStore.close();
			saveStore = null;
			saveStore = new RecordStoreHelper( "KXLegendInfo_V1.21" );
			saveStore.open();
			// The summary shows character 1, else character 2, else the first party member; an
			// empty party would throw.
			Role r = findCharacter( ( short ) 1 );
			if ( r == null )
			{
				r = findCharacter( ( short ) 2 );
			}
			if ( r == null )
			{
				r = ( Role ) partyRoster.elementAt( 0 );
			}
			dos2.writeByte( r.level );
			dos2.writeUTF( r.name );
			// Played time is the base from load or new game plus the time since the session
			// started.
			dos2.writeLong( System.currentTimeMillis() - sessionStartMillis + playedMillisBase );
			saveStore.setRecord( slotIndex, bos2.toByteArray() );
			Log.log( "save info" );
			saveStore.close();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		try
		{
			dos.close();
			dos2.close();
		}
		catch ( IOException e2 )
		{
			e2.printStackTrace();
		}
	}

	public static final void saveChargeInfo()
	{
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream( bos );
		try
		{
			// Record 1 layout: charge level byte, points int, slot limit short, slot count byte,
			// then the enabled and done flags; loadChargeInfo reads the same order.
			dos.writeByte( GameMain.chargeLevel );
			dos.writeInt( GameMain.points );
			dos.writeShort( ItemEffectManager.maxSlots );
			dos.writeByte( GameMain.slotCount );
			dos.writeBoolean( GameMain.chargeEnabled );
			dos.writeBoolean( GameMain.chargeDone );
			final RecordStoreHelper saveStoreRecord = new RecordStoreHelper( "KXLegendCharge_V1.21" );
			saveStoreRecord.open();
			saveStoreRecord.setRecord( 1, bos.toByteArray() );
			saveStoreRecord.close();
			Log.log( "save chargeInfo" );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		try
		{
			dos.close();
		}
		catch ( IOException e2 )
		{
			e2.printStackTrace();
		}
	}

	public static final void loadChargeInfo()
	{
		RecordStoreHelper store;
		( store = new RecordStoreHelper( "KXLegendCharge_V1.21" ) ).open();
		// Without record 1 every charge value falls back to its default: 8 save slots and a
		// 20-item limit.
		if ( store.hasRecord( 1 ) )
		{
			Log.log( "load ChargeInfo" );
			byte[] data;
			if ( ( data = store.getRecord( 1 ) ) != null )
			{
				final ByteArrayInputStream bis = new ByteArrayInputStream( data );
				final DataInputStream dis = new DataInputStream( bis );
				try
				{
					GameMain.chargeLevel = dis.readByte();
					GameMain.points = dis.readInt();
					ItemEffectManager.maxSlots = dis.readShort();
					GameMain.slotCount = dis.readByte();
					GameMain.chargeEnabled = dis.readBoolean();
					GameMain.chargeDone = dis.readBoolean();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				try
				{
					dis.close();
				}
				catch ( IOException e2 )
				{
					e2.printStackTrace();
				}
			}
		}
		else
		{
			GameMain.chargeLevel = 0;
			GameMain.points = 0;
			setChargeRange( ( byte ) 0, ( byte ) 0 );
			GameMain.slotCount = 8;
			GameMain.chargeEnabled = true;
			ItemEffectManager.maxSlots = 20;
			GameMain.chargeDone = false;
		}
		store.close();
	}

	// records from index 2 on hold one pending SMS order per item id
	public static final void updateChargeRecord( final int slotIndex )
	{
		RecordStoreHelper store;
		( store = new RecordStoreHelper( "KXLegendCharge_V1.21" ) ).open();
		// Orders are stored from record 2 on with no gaps; the scan stops at the first missing
		// index.
		int i = 2;
		while ( store.hasRecord( i ) )
		{
			byte[] data;
			if ( ( data = store.getRecord( i ) ) != null )
			{
				final ByteArrayInputStream bis = new ByteArrayInputStream( data );
				final DataInputStream dis = new DataInputStream( bis );
				try
				{
					// slotIndex is matched against the item id stored first in each record;
					// callers pass pendingItemId.
					if ( dis.readShort() == slotIndex )
					{
						// Layout: item id, configured flag, then free count and two codes only
						// when configured, then sent count, limit, price, two backup codes and the
						// notice.
						final boolean flag = dis.readBoolean();
						final ByteArrayOutputStream bos = new ByteArrayOutputStream();
						final DataOutputStream dos;
						( dos = new DataOutputStream( bos ) ).writeShort( slotIndex );
						dos.writeBoolean( flag );
						if ( flag )
						{
							// The stored counters are replaced with the current free and sent
							// counts; every other field is copied unchanged.
							dis.readByte();
							dos.writeByte( GameMain.smsFreeUsed );
							dos.writeUTF( dis.readUTF() );
							dos.writeUTF( dis.readUTF() );
						}
						dis.readByte();
						dos.writeByte( GameMain.smsSentCount );
						dos.writeByte( dis.readByte() );
						dos.writeInt( dis.readInt() );
						dos.writeUTF( dis.readUTF() );
						dos.writeUTF( dis.readUTF() );
						dos.writeUTF( dis.readUTF() );
						store.setRecord( i, bos.toByteArray() );
						try
						{
							dis.close();
						}
						catch ( IOException e2 )
						{
							e2.printStackTrace();
						}
						break;
					}
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				try
				{
					dis.close();
				}
				catch ( IOException e3 )
				{
					e3.printStackTrace();
				}
			}
			++i;
		}
		// A match breaks with i on an existing record, so this append runs only when no record had
		// the item id, and i is the first free index.
		if ( !store.hasRecord( i ) )
		{
			final ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			final DataOutputStream dos2 = new DataOutputStream( bos2 );
			try
			{
				dos2.writeShort( slotIndex );
				if ( GameMain.smsConfigured )
				{
					dos2.writeBoolean( true );
					dos2.writeByte( GameMain.smsFreeUsed );
					dos2.writeUTF( GameMain.smsCodeA );
					dos2.writeUTF( GameMain.smsCodeB );
				}
				else
				{
					dos2.writeBoolean( false );
				}
				dos2.writeByte( GameMain.smsSentCount );
				dos2.writeByte( GameMain.smsMessageLimit );
				dos2.writeInt( GameMain.smsPrice );
				dos2.writeUTF( GameMain.smsBackupCodeA );
				dos2.writeUTF( GameMain.smsBackupCodeB );
				dos2.writeUTF( GameMain.serviceNotice );
				store.setRecord( i, bos2.toByteArray() );
				dos2.close();
			}
			catch ( IOException e4 )
			{
				e4.printStackTrace();
			}
		}
		store.close();
		Log.log( "save chargeInfo" );
	}

	/**
	 * Fills the SMS order fields from the record for the item id and returns true, or returns
	 * false and leaves them as they were.
	 */
	public final boolean loadChargeRecord( final int slotIndex )
	{
		boolean flag = false;
		final RecordStoreHelper store;
		( store = new RecordStoreHelper( "KXLegendCharge_V1.21" ) ).open();
		int i = 2;
		while ( store.hasRecord( i ) )
		{
			byte[] data;
			if ( ( data = store.getRecord( i ) ) != null )
			{
				final ByteArrayInputStream bis = new ByteArrayInputStream( data );
				final DataInputStream dis = new DataInputStream( bis );
				try
				{
					if ( dis.readShort() == slotIndex )
					{
						GameMain.smsConfigured = dis.readBoolean();
						if ( GameMain.smsConfigured )
						{
							GameMain.smsFreeUsed = dis.readByte();
							GameMain.smsCodeA = dis.readUTF();
							GameMain.smsCodeB = dis.readUTF();
						}
						GameMain.smsSentCount = dis.readByte();
						GameMain.smsMessageLimit = dis.readByte();
						GameMain.smsPrice = dis.readInt();
						GameMain.smsBackupCodeA = dis.readUTF();
						GameMain.smsBackupCodeB = dis.readUTF();
						GameMain.serviceNotice = dis.readUTF();
						flag = true;
						try
						{
							dis.close();
						}
						catch ( IOException e2 )
						{
							e2.printStackTrace();
						}
						break;
					}
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				try
				{
					dis.close();
				}
				catch ( IOException e3 )
				{
					e3.printStackTrace();
				}
			}
			++i;
		}
		store.close();
		return flag;
	}

	public static final void deleteChargeRecord( final int slotIndex )
	{
		RecordStoreHelper store;
		( store = new RecordStoreHelper( "KXLegendCharge_V1.21" ) ).open();
		int i = 2;
		while ( store.hasRecord( i ) )
		{
			byte[] data;
			if ( ( data = store.getRecord( i ) ) != null )
			{
				final ByteArrayInputStream bis = new ByteArrayInputStream( data );
				final DataInputStream dis = new DataInputStream( bis );
				try
				{
					// The records after the match shift down one index and the last is reset, so
					// the list keeps no gap: deleting 3 of records 2 to 4 copies 4 into 3 and
					// resets 4.
					if ( dis.readShort() == slotIndex )
					{
						// shift the following records down and clear the last one
						int j;
						for ( j = i + 1; store.hasRecord( j ); ++j )
						{
							store.setRecord( j - 1, store.getRecord( j ) );
						}
						store.resetRecord( j - 1 );
						try
						{
							dis.close();
						}
						catch ( IOException e2 )
						{
							e2.printStackTrace();
						}
						break;
					}
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				try
				{
					dis.close();
				}
				catch ( IOException e3 )
				{
					e3.printStackTrace();
				}
			}
			++i;
		}
		store.close();
	}

	public final void newGame()
	{
		// Starting values of a new game: 500 gold, fresh world nodes, no activated boxes, play
		// time from zero and no charge offer.
		resetToState( -1 );
		gold = 500;
		LevelMap.loadNodes();
		if ( unlockedItemIds != null )
		{
			unlockedItemIds.removeAllElements();
		}
		unlockedItemIds = null;
		unlockedItemIds = new Vector();
		ItemEffectManager.refresh();
		ItemEffectManager.buildUnlockedCodes();
		playedMillisBase = 0L;
		sessionStartMillis = System.currentTimeMillis();
		setChargeRange( ( byte ) 0, ( byte ) 0 );
		// Goes straight to the scripted scene without a loading screen; quests 1 and 60 are
		// unlocked before scene 89 starts.
		gameState = 6;
		QuestManager.unlockQuest( ( short ) 1 );
		QuestManager.unlockQuest( ( short ) 60 );
		Scene.changeState( ( short ) 89 );
	}

	public static final SpriteObject findNpc( final short id )
	{
		// Linear search over the boxes; null when none are loaded or none has the id.
		if ( treasureBoxes != null )
		{
			for ( int i = 0; i < treasureBoxes.length; ++i )
			{
				if ( id == treasureBoxes[i].id )
				{
					return treasureBoxes[i];
				}
			}
			return null;
		}
		return null;
	}

	public static final void activateNpc( final short id )
	{
		final SpriteObject sp;
		if ( ( sp = findNpc( id ) ) != null )
		{
			sp.flipped = true;
			// The animation index depends on the box direction: 2 + direction / 2, so directions 0
			// and 1 both give 2.
			sp.sprite.play( ( short ) ( 2 + sp.direction / 2 ), -1 );
			if ( unlockedItemIds == null )
			{
				unlockedItemIds = new Vector();
			}
			final Short key = new Short( id );
			// The id is recorded once so saves keep the box opened after a reload.
			if ( !unlockedItemIds.contains( key ) )
			{
				unlockedItemIds.addElement( key );
			}
		}
	}

	public static final boolean isCharged()
	{
		return GameMain.chargeDone;
	}

	/**
	 * Runs a numeric action from menus, dialog buttons and SMS pages. Confirmation dialogs pass
	 * the next code, forming chains such as buy 45, 46, 9; sell 47, 48, 8; discard 30, 29, 25;
	 * forge 28, 7, 68, 67. Keys are cleared at the end, except on the early returns of action 6.
	 */
	public final void handleAction( final byte action, final int[] params )
	{
		switch ( action )
		{
		case 0:
		{
			dialogs.closeAll();
			GameMain.pendingSaveSlot = -1;
			// A pending slot of -1 tells the sound prompt to start a new game afterwards.
			if ( GameMain.showSoundPrompt )
			{
				gameState = 13;
				break;
			}
			instance.newGame();
			break;
		}
		case 1:
		{
			dialogs.closeAll();
			if ( GameMain.showSoundPrompt )
			{
				// Kept for the sound prompt; the slot number is stored as a byte.
				GameMain.pendingSaveSlot = ( byte ) params[0];
				gameState = 13;
				break;
			}
			instance.loadSlot( params[0] );
			break;
		}
		case 2:
		{
			try
			{
				( ( MIDlet ) GameCanvas.getInstance().midlet ).platformRequest( "http://wap.gamesite.example" );
			}
			catch ( ConnectionNotFoundException p0 )
			{
				p0.printStackTrace();
			}
			break;
		}
		case 3:
		{
			GameCanvas.getInstance().stop();
			break;
		}
		case 4:
		{
			// The selected storage index is read from the dialog parameters; in trial mode only
			// items with bit 8 of their level flags run in battle.
			final Integer itemId = ( Integer ) dialogs.params.get( "\u7d22\u5f15" );
			if ( isTrial )
			{
				if ( itemId.intValue() < ItemEffectManager.splitEntries.size() )
				{
					final int[] entry;
					if ( ( GameData.getItemLevel( ( short ) ( entry = ( int[] ) ItemEffectManager.splitEntries.elementAt( itemId.intValue() ) )[0] ) & 0x8 ) != 0x0 )
					{
						dialogs.setHandled( true );
						battleScene.onMoveChoice( ( short ) entry[0] );
						break;
					}
					dialogs.setHandled( true );
					String s2 = null;
					// Ids 12305 to 12317 get a different explanation than other unusable items.
					if ( entry[0] < 12305 || entry[0] > 12317 )
					{
						s2 = "\u8be5\u9053\u5177\u76ee\u524d\u4e0d\u80fd\u4f7f\u7528";
					}
					else
					{
						s2 = "\u6ce8\u7075\u8bf7\u5230\u88c5\u5907\u680f\u64cd\u4f5c";
					}
					dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, s2, 0, ( byte ) 0, ( byte ) ( -1 ), null );
				}
				break;
			}
			if ( itemId.intValue() < ItemEffectManager.splitEntries.size() )
			{
				int[] entry;
				// Outside trial mode, items with bit 4 of their level flags can be used: the item
				// id is stored and a party picker leads to action 76.
				if ( ( GameData.getItemLevel( ( short ) ( entry = ( int[] ) ItemEffectManager.splitEntries.elementAt( itemId.intValue() ) )[0] ) & 0x4 ) != 0x0 )
				{
					dialogs.setHandled( true );
					dialogs.params.put( "\u9053\u5177ID", new Integer( entry[0] ) );
					dialogs.showSelectDialog( "\u4f7f\u7528\u9053\u5177", partyRoster, ( byte ) 76, ( byte ) 26 );
					break;
				}
				dialogs.setHandled( true );
				String s2 = null;
				if ( entry[0] < 12305 || entry[0] > 12317 )
				{
					s2 = "\u8be5\u9053\u5177\u76ee\u524d\u4e0d\u80fd\u4f7f\u7528";
				}
				else
				{
					s2 = "\u6ce8\u7075\u8bf7\u5230\u88c5\u5907\u680f\u64cd\u4f5c";
				}
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, s2, 0, ( byte ) 0, ( byte ) ( -1 ), null );
				break;
			}
			break;
		}
		case 6:
		{
			if ( isTrial )
			{
				// The skill's rank decides the check: 0 status timer 4 and cost, 1 status timer 5
				// and cost, 2 gold, 3 hp, 4 is passive and always refused.
				switch ( GameData.getRoleRank( selectedCharacter.skills[params[0]] ) )
				{
				case 0:
				{
					if ( selectedCharacter.statusTimers[4] != 0 )
					{
						dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u7279\u6280\u5df2\u88ab\u5c01\u5370", 0, ( byte ) 0, ( byte ) ( -1 ), null );
						return;
					}
					if ( !Role.canUseItem( selectedCharacter, selectedCharacter.skills[params[0]] ) )
					{
						dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "SP\u4e0d\u591f", 0, ( byte ) 0, ( byte ) ( -1 ), null );
						return;
					}
					break;
				}
				case 1:
				{
					if ( selectedCharacter.statusTimers[5] != 0 )
					{
						dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u6cd5\u672f\u5df2\u88ab\u5c01\u5370", 0, ( byte ) 0, ( byte ) ( -1 ), null );
						return;
					}
					if ( !Role.canUseItem( selectedCharacter, selectedCharacter.skills[params[0]] ) )
					{
						dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "MP\u4e0d\u591f", 0, ( byte ) 0, ( byte ) ( -1 ), null );
						return;
					}
					break;
				}
				case 2:
				{
					// The cost is what GameData.getRoleLevel returns for the skill; gold must stay
					// at or above zero after paying it.
					if ( gold - GameData.getRoleLevel( selectedCharacter.skills[params[0]] ) < 0 )
					{
						dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u91d1\u94b1\u4e0d\u591f", 0, ( byte ) 0, ( byte ) ( -1 ), null );
						return;
					}
					break;
				}
				case 3:
				{
					if ( selectedCharacter.hp - GameData.getRoleLevel( selectedCharacter.skills[params[0]] ) < 0 )
					{
						dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "HP\u4e0d\u591f", 0, ( byte ) 0, ( byte ) ( -1 ), null );
						return;
					}
					break;
				}
				case 4:
				{
					dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u8fd9\u662f\u88ab\u52a8\u6280\u80fd", 0, ( byte ) 0, ( byte ) ( -1 ), null );
					return;
				}
				}
				// Only a skill that passed its check reaches the battle scene.
				battleScene.onMoveChoice( selectedCharacter.skills[params[0]] );
			}
			break;
		}
		case 7:
		{
			final Integer id = ( Integer ) dialogs.params.get( "\u7d22\u5f15" );
			final short[] entry;
			// Index 1 of the visible entry must be non-zero for forging to go ahead; otherwise
			// nothing happens.
			if ( ( entry = ( short[] ) ItemEffectManager.visibleEffects.elementAt( id.intValue() ) )[1] != 0 )
			{
				final int[] result = ItemEffectManager.equipItem( entry[0], selectedCharacter );
				ItemEffectManager.rebuildActive();
				// Every member is refreshed because forging can use up an item another member was
				// wearing.
				for ( int i = 0; i < partyRoster.size(); ++i )
				{
					final Role role = ( Role ) partyRoster.elementAt( i );
					Role.applyEquipBonuses( role );
					Role.rebuildEffects( role );
				}
				if ( selectedCharacter != null )
				{
					dialogs.openPanel( "\u4eba\u7269\u5c5e\u6027\u9762\u677f" );
					dialogs.openPanel( "\u88c5\u5907\u9762\u677f" );
					dialogs.openPanel( "\u4e2a\u4eba\u953b\u9020\u9762\u677f" );
				}
				dialogs.openPanel( "\u953b\u9020\u9762\u677f" );
				dialogs.openPanel( "\u4ed3\u5e93\u9762\u677f" );
				// result[0] is the id of the character now wearing the item, or 0; 0 leads to a
				// picker for who should equip it through action 68.
				if ( selectedCharacter != null && selectedCharacter.id == result[0] )
				{
					dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u953b\u9020\u6210\u529f\uff01\u953b\u9020\u540e\u7684\u88c5\u5907\u5df2\u7ecf\u81ea\u52a8\u88c5\u5907\u5230\u5f53\u524d\u4eba\u7269\u8eab\u4e0a\u3002", 0, ( byte ) 0, ( byte ) 26, null );
				}
				else if ( result[0] == 0 )
				{
					dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u953b\u9020\u6210\u529f\uff01\u662f\u5426\u8981\u9009\u62e9\u88c5\u5907\u5bf9\u8c61\u4ee5\u5b8c\u6210\u65b0\u7269\u54c1\u7684\u88c5\u5907\u64cd\u4f5c\uff1f", 0, ( byte ) 1, ( byte ) 68, null );
					GameMain.pendingEquipItemId = entry[0];
				}
				else
				{
					final StringBuffer buff = new StringBuffer();
					buff.append( "\u953b\u9020\u6210\u529f\uff01" );
					buff.append( "\u88c5\u5907\u5728" );
					buff.append( findCharacter( ( short ) result[0] ).name );
					buff.append( "\u8eab\u4e0a\u7684" );
					buff.append( ItemEffectManager.getName( result[1] ) );
					buff.append( "\u88ab\u4f5c\u4e3a\u953b\u9020\u6750\u6599\u800c\u6d88\u5931\uff01\u662f\u5426\u8981\u9009\u62e9\u88c5\u5907\u5bf9\u8c61\u4ee5\u5b8c\u6210\u65b0\u7269\u54c1\u7684\u88c5\u5907\u64cd\u4f5c\uff1f" );
					dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, buff.toString(), 0, ( byte ) 1, ( byte ) 68, null );
					GameMain.pendingEquipItemId = entry[0];
				}
				break;
			}
			break;
		}
		case 8:
		{
			// Sale price is calcValue with factor 25 for the amount sold, credited before the
			// items are taken.
			gold += ItemEffectManager.calcValue( ( short ) params[0], params[1], 25 );
			ItemEffectManager.consume( ( int ) ( short ) params[0], ( int ) ( short ) params[1] );
			dialogs.params.remove( "\u7d22\u5f15" );
			dialogs.params.remove( "\u6570\u91cf" );
			dialogs.openPanel( "\u4ed3\u5e93\u9762\u677f" );
			break;
		}
		case 9:
		{
			// params are item id, unit price and amount; the check needs gold for the whole
			// amount.
			if ( gold - params[1] * params[2] < 0 )
			{
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u91d1\u94b1\u4e0d\u591f\uff01", 4927770, ( byte ) 0, ( byte ) ( -1 ), null );
			}
			else
			{
				final int[] effResult = new int[2];
				ItemEffectManager.addAmount( ( short ) params[0], ( short ) params[2], effResult );
				// Only the items that fit are paid for: unit price 30, 5 ordered and 2 left over
				// gives (5 - 2) * 30 = 90 gold.
				final int usedGold = ( params[2] - effResult[1] ) * params[1];
				if ( effResult[0] != 0 )
				{
					dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u7531\u4e8e\u4ed3\u5e93\u5df2\u6ee1\uff0c\u60a8\u5b9e\u9645\u53ea\u8d2d\u4e70\u4e86" + ( params[2] - effResult[1] ) + "\u4e2a" + ItemEffectManager.getName( params[0] ) + "\uff0c\u82b1\u8d39\u4e86" + usedGold + "\u91d1\u94b1\u3002", 4927770, ( byte ) 0, ( byte ) ( -1 ), null );
				}
				else
				{
					dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u60a8\u8d2d\u4e70\u4e86" + params[2] + "\u4e2a" + ItemEffectManager.getName( params[0] ) + "\uff0c\u82b1\u8d39\u4e86" + usedGold + "\u91d1\u94b1\u3002", 4927770, ( byte ) 0, ( byte ) ( -1 ), null );
				}
				gold -= usedGold;
			}
			dialogs.params.remove( "\u7d22\u5f15" );
			dialogs.params.remove( "\u6570\u91cf" );
			dialogs.openPanel( "\u4ed3\u5e93\u9762\u677f" );
			break;
		}
		case 10:
		{
			battleScene.onMoveChoice( ( short ) 0 );
			break;
		}
		case 11:
		{
			dialogs.selectTab( 2 );
			battleScene.holdAttack = true;
			break;
		}
		case 12:
		{
			dialogs.selectTab( 3 );
			battleScene.holdAttack = true;
			break;
		}
		case 13:
		{
			dialogs.closeAll();
			battleScene.onMoveChoice( ( short ) ( -1 ) );
			break;
		}
		case 14:
		{
			dialogs.setHandled( true );
			final Integer id = ( Integer ) dialogs.params.get( "\u7d22\u5f15" );
			// The dialog index is used as an equipment type here; the list offers equip (15) and
			// cancel (26).
			final Vector items = ItemEffectManager.getEntriesOfType( ( byte ) id.intValue() );
			final String[] labels = { "\u88c5\u5907", "\u53d6\u6d88" };
			final byte[] actions = { 15, 26 };
			dialogs.showOptionList( "\u88c5\u5907\u5217\u8868", labels, actions, items, 5, 25 );
			break;
		}
		case 15:
		{
			dialogs.setHandled( true );
			final int slot = ( ( Integer ) dialogs.params.get( "\u7d22\u5f15" ) ).intValue();
			final int id = ( ( Integer ) dialogs.params.get( "\u7269\u54c1ID" ) ).intValue();
			// Ids above 65535 have their own stats entry, which moves to itemStats before the
			// stored copy is consumed.
			if ( id > 65535 )
			{
				ItemEffectManager.itemStats.addElement( ItemEffectManager.findEntry( id ) );
			}
			ItemEffectManager.consume( id, 1 );
			// A replaced item goes back to storage, as its stats entry for ids above 65535 or as
			// one unit otherwise.
			if ( selectedCharacter.equipIds[slot] != 0 )
			{
				if ( selectedCharacter.equipIds[slot] > 65535 )
				{
					ItemEffectManager.addEntry( ItemEffectManager.removeItemStats( selectedCharacter.equipIds[slot] ), null );
				}
				else
				{
					ItemEffectManager.addAmount( selectedCharacter.equipIds[slot], 1, null );
				}
			}
			selectedCharacter.equipIds[slot] = id;
			Role.applyEquipBonuses( selectedCharacter );
			Role.rebuildEffects( selectedCharacter );
			dialogs.openPanel( "\u4eba\u7269\u5c5e\u6027\u9762\u677f" );
			dialogs.openPanel( "\u88c5\u5907\u9762\u677f" );
			dialogs.openPanel( "\u4ed3\u5e93\u9762\u677f" );
			dialogs.setHandled( true );
			break;
		}
		case 17:
		{
			// 17 opens the save panel with 38 as its action, 18 the load panel with 37.
			loadSaveSummaries( slotCount );
			dialogs.showPanel( "\u4fdd\u5b58\u8fdb\u5ea6", ( byte ) 38 );
			break;
		}
		case 18:
		{
			loadSaveSummaries( slotCount );
			dialogs.showPanel( "\u8bfb\u53d6\u8fdb\u5ea6", ( byte ) 37 );
			break;
		}
		case 19:
		{
			dialogs.closeAll();
			// Full reset then the title menu, with music reset.
			resetToState( -1 );
			initStartMenu();
			audioPlayer.reset();
			break;
		}
		case 23:
		{
			dialogs.closeAll();
			battleScene.endPhase( "\u6211\u65b9\u56de\u5408\u7ed3\u675f", ( short ) 23 );
			break;
		}
		case 25:
		{
			final Integer id = ( Integer ) dialogs.params.get( "\u7d22\u5f15" );
			final int[] entry2;
			// The dialog amount is consumed only when set; the panels are refreshed in any case.
			if ( ( entry2 = ( int[] ) ItemEffectManager.splitEntries.elementAt( id.intValue() ) ) != null )
			{
				final Integer amount = ( Integer ) dialogs.params.get( "\u6570\u91cf" );
				if ( amount != null )
				{
					ItemEffectManager.consume( entry2[0], ( short ) amount.intValue() );
				}
			}
			dialogs.params.remove( "\u7d22\u5f15" );
			dialogs.params.remove( "\u6570\u91cf" );
			dialogs.openPanel( "\u4ed3\u5e93\u9762\u677f" );
			dialogs.openPanel( "\u953b\u9020\u9762\u677f" );
			if ( selectedCharacter != null )
			{
				dialogs.openPanel( "\u4e2a\u4eba\u953b\u9020\u9762\u677f" );
				break;
			}
			break;
		}
		case 26:
		{
			dialogs.setHandled( true );
			break;
		}
		case 28:
		{
			dialogs.setHandled( true );
			final Integer id = ( Integer ) dialogs.params.get( "\u7d22\u5f15" );
			final short[] entry;
			if ( ( entry = ( short[] ) ItemEffectManager.visibleEffects.elementAt( id.intValue() ) )[1] != 0 )
			{
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u662f\u5426\u953b\u9020\u8be5\u88c5\u5907\uff1f\u953b\u9020\u540e\u6240\u9700\u6750\u6599\u5c06\u6d88\u5931\uff01", 0, ( byte ) 1, ( byte ) 7, null );
				break;
			}
			dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u6750\u6599\u4e0d\u591f\uff0c\u65e0\u6cd5\u953b\u9020\uff01", 0, ( byte ) 0, ( byte ) 26, null );
			break;
		}
		case 29:
		{
			final Integer id = ( Integer ) dialogs.params.get( "\u7d22\u5f15" );
			final int[] entry;
			if ( ( entry = ( int[] ) ItemEffectManager.splitEntries.elementAt( id.intValue() ) ) != null )
			{
				final String itemName = ItemEffectManager.getName( entry[0] );
				final StringBuffer buff2 = new StringBuffer( "\u662f\u5426\u4e22\u5f03" );
				final Integer amount2 = ( Integer ) dialogs.params.get( "\u6570\u91cf" );
				if ( amount2 != null )
				{
					buff2.append( amount2.intValue() );
				}
				buff2.append( "\u4e2a" );
				buff2.append( itemName );
				buff2.append( "?" );
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, buff2.toString(), 4927770, ( byte ) 1, ( byte ) 25, null );
				break;
			}
			break;
		}
		case 30:
		{
			dialogs.setHandled( true );
			final Integer id = ( Integer ) dialogs.params.get( "\u7d22\u5f15" );
			final int[] entry;
			if ( ( entry = ( int[] ) ItemEffectManager.splitEntries.elementAt( id.intValue() ) ) != null )
			{
				final String itemName2 = ItemEffectManager.getName( entry[0] );
				// Ids above 65535 can only be dropped one at a time; other items up to the stored
				// count in entry[1].
				dialogs.showNumberDialog( "\u4e22\u5f03" + itemName2, 4927770, 1, ( entry[0] > 65535 ) ? 1 : entry[1], 4, null, 0, false, 0, 4, ( byte ) 29, null );
				break;
			}
			break;
		}
		case 31:
		{
			// Runs after the overwrite confirmation of action 38, then refreshes the slot
			// summaries.
			instance.writeSaveSlot( params[0] );
			loadSaveSummaries( slotCount );
			break;
		}
		case 32:
		{
			dialogs.closeAll();
			break;
		}
		case 33:
		{
			selectedCharacter = ( Role ) partyRoster.elementAt( params[0] );
			dialogs.openAt( 0, 160, 120 );
			break;
		}
		case 34:
		{
			dialogs.setHandled( true );
			final int id = ( ( Integer ) dialogs.params.get( "\u7d22\u5f15" ) ).intValue();
			if ( selectedCharacter.equipIds[id] != 0 )
			{
				final int[] old2;
				// The unequipped item is returned to storage; if that fails the stats entry goes
				// back to itemStats and the item stays equipped.
				if ( selectedCharacter.equipIds[id] > 65535 )
				{
					old2 = ItemEffectManager.removeItemStats( selectedCharacter.equipIds[id] );
				}
				else
				{
					old2 = new int[] { selectedCharacter.equipIds[id], 1 };
				}
				if ( !ItemEffectManager.addEntry( old2, null ) )
				{
					if ( old2[0] > 65535 )
					{
						ItemEffectManager.itemStats.addElement( old2 );
					}
					dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u4ed3\u5e93\u5df2\u6ee1\uff0c\u65e0\u6cd5\u5378\u4e0b\u88c5\u5907\uff01", 0, ( byte ) 0, ( byte ) ( -1 ), null );
				}
				else
				{
					selectedCharacter.equipIds[id] = 0;
					Role.applyEquipBonuses( selectedCharacter );
					Role.rebuildEffects( selectedCharacter );
					dialogs.openPanel( "\u4eba\u7269\u5c5e\u6027\u9762\u677f" );
					dialogs.openPanel( "\u88c5\u5907\u9762\u677f" );
					dialogs.openPanel( "\u4ed3\u5e93\u9762\u677f" );
				}
				break;
			}
			break;
		}
		case 35:
		{
			dialogs.closeAll();
			battleScene.cancelMove();
			break;
		}
		case 36:
		{
			dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u786e\u5b9a\u8981\u79bb\u5f00\u5f53\u524d\u6e38\u620f\uff0c\u8fd4\u56de\u4e3b\u754c\u9762\u5417\uff1f", 0, ( byte ) 1, ( byte ) 19, null );
			break;
		}
		case 37:
		{
			if ( saveStore != null )
			{
				saveStore.close();
				saveStore = null;
			}
			saveStore = new RecordStoreHelper( "KXLegend_V1.21" );
			saveStore.open();
			boolean b = false;
			// An existing slot needs confirmation before action 1 loads it; during play the
			// warning says unsaved progress will be lost.
			if ( ( b = saveStore.hasRecord( params[0] ) ) && GameMain.gameState == 2 )
			{
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u786e\u5b9a\u8981\u8bfb\u53d6\u8be5\u8fdb\u5ea6\uff1f", 0, ( byte ) 1, ( byte ) 1, params );
			}
			else if ( b && GameMain.gameState != 2 )
			{
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u8bfb\u53d6\u8fdb\u5ea6\u540e\uff0c\u5f53\u524d\u672a\u4fdd\u5b58\u7684\u8fdb\u5ea6\u5c06\u4f1a\u4e22\u5931\uff0c\u662f\u5426\u8bfb\u53d6\uff1f", 0, ( byte ) 1, ( byte ) 1, params );
			}
			else
			{
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u65e0\u4efb\u4f55\u6e38\u620f\u8bb0\u5f55\uff01", 0, ( byte ) 0, ( byte ) ( -1 ), null );
			}
			saveStore.close();
			break;
		}
		case 38:
		{
			if ( saveStore != null )
			{
				saveStore.close();
				saveStore = null;
			}
			saveStore = new RecordStoreHelper( "KXLegend_V1.21" );
			saveStore.open();
			Log.log( "idx = " + params[0] );
			// An empty slot is written immediately; an existing one needs confirmation through
			// action 31.
			if ( saveStore.hasRecord( params[0] ) )
			{
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u76ee\u524d\u5df2\u7ecf\u6709\u4fdd\u5b58\u4fe1\u606f\uff0c\u662f\u5426\u8986\u76d6\uff1f", 0, ( byte ) 1, ( byte ) 31, params );
			}
			else
			{
				instance.writeSaveSlot( params[0] );
				loadSaveSummaries( slotCount );
			}
			saveStore.close();
			break;
		}
		case 39:
		{
			dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u786e\u5b9a\u79bb\u5f00\u6e38\u620f\u5417\uff1f", 0, ( byte ) 1, ( byte ) 3, null );
			break;
		}
		case 40:
		{
			dialogs.closeAll();
			LevelMap.applyNodeEffects( ( int ) LevelMap.selectedIndices[params[0]] );
			break;
		}
		case 41:
		{
			dialogs.selectTab( 0 );
			BattleScene.caption = BattleScene.blankLines[0];
			break;
		}
		case 42:
		{
			dialogs.selectTab( 1 );
			BattleScene.caption = BattleScene.blankLines[1];
			break;
		}
		case 43:
		{
			dialogs.selectTab( 2 );
			BattleScene.caption = BattleScene.blankLines[2];
			break;
		}
		case 44:
		{
			dialogs.selectTab( 3 );
			BattleScene.caption = BattleScene.blankLines[3];
			break;
		}
		case 45:
		{
			// Amount 1 to 99; the negated unit price from params[1] is handed to the number
			// dialog.
			dialogs.showNumberDialog( "\u8d2d\u4e70" + ItemEffectManager.getName( ( short ) params[0] ), 4927770, 1, 99, 4, "\u91d1\u94b1\uff1a", 0, true, -params[1], 4, ( byte ) 46, params );
			break;
		}
		case 46:
		{
			final String itemName = ItemEffectManager.getName( ( short ) params[0] );
			final StringBuffer buff = new StringBuffer( "\u662f\u5426\u8d2d\u4e70" );
			final Integer amount = ( Integer ) dialogs.params.get( "\u6570\u91cf" );
			final int[] suc = new int[3];
			// Copies item id and unit price and adds the chosen amount, giving action 9 its three
			// values.
			System.arraycopy( params, 0, suc, 0, params.length );
			suc[2] = amount.intValue();
			if ( amount != null )
			{
				buff.append( amount.intValue() );
			}
			buff.append( "\u4e2a" );
			buff.append( itemName );
			buff.append( "?" );
			dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, buff.toString(), 4927770, ( byte ) 1, ( byte ) 9, suc );
			break;
		}
		case 47:
		{
			dialogs.setHandled( true );
			Integer id;
			if ( ( id = ( Integer ) dialogs.params.get( "\u7d22\u5f15" ) ) != null )
			{
				final int[] entry3 = ( int[] ) ItemEffectManager.splitEntries.elementAt( id.intValue() );
				final int[] suc2 = { entry3[0] };
				// Sale amount range is 1 for ids above 65535, else the stored count; the unit
				// price is calcValue with factor 25.
				dialogs.showNumberDialog( "\u5356\u51fa" + ItemEffectManager.getName( ( short ) suc2[0] ), 4927770, 1, ( entry3[0] > 65535 ) ? 1 : entry3[1], 4, "\u91d1\u94b1\uff1a", 0, true, ItemEffectManager.calcValue( ( short ) suc2[0], 1, 25 ), 4, ( byte ) 48, suc2 );
				break;
			}
			break;
		}
		case 48:
		{
			final String itemName2 = ItemEffectManager.getName( ( short ) params[0] );
			final StringBuffer buff2 = new StringBuffer( "\u662f\u5426\u5356\u51fa" );
			final Integer amount2 = ( Integer ) dialogs.params.get( "\u6570\u91cf" );
			// Passes item id and amount to action 8.
			final int[] suc3 = { params[0], amount2.intValue() };
			if ( amount2 != null )
			{
				buff2.append( amount2.intValue() );
			}
			buff2.append( "\u4e2a" );
			buff2.append( itemName2 );
			buff2.append( "?" );
			dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, buff2.toString(), 4927770, ( byte ) 1, ( byte ) 8, suc3 );
			break;
		}
		case 49:
		{
			ItemEffectManager.clearEntries();
			ItemEffectManager.clearSkillCache();
			dialogs.setHandled( true );
			break;
		}
		case 50:
		{
			dialogs.closeAll();
			battleScene.layoutBriefing();
			battleScene.state = 26;
			break;
		}
		case 51:
		{
			boolean suc4 = true;
			// Option 0 may require an item count (type 3) or gold (type 5); a failed check shows a
			// message and the option does nothing.
			if ( eventConditions[0] != null && eventConditions[0].length > 0 )
			{
				switch ( eventConditions[0][0] )
				{
				case 3:
				{
					if ( !ItemEffectManager.hasAmount( eventConditions[0][1], eventConditions[0][2] ) )
					{
						suc4 = false;
						dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u6240\u9700\u9053\u5177\u6570\u91cf\u4e0d\u8db3\uff01", 0, ( byte ) 0, ( byte ) ( -1 ), null );
						break;
					}
					break;
				}
				case 5:
				{
					// gold requirement is split into high and low 16 bits
					final int value = eventConditions[0][1] << 16 | ( eventConditions[0][2] & 0xFFFF );
					if ( gold < value )
					{
						suc4 = false;
						dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u6240\u9700\u91d1\u94b1\u4e0d\u8db3\uff01", 0, ( byte ) 0, ( byte ) ( -1 ), null );
						break;
					}
					break;
				}
				}
			}
			if ( suc4 )
			{
				StageManager.current = StageManager.setStageState( eventParams[0][0], eventParams[0][1], eventParams[0][2] );
				Role r;
				// If the stage names a character on the current map, the camera scrolls to it and
				// its marker and target arrows are shown.
				if ( StageManager.current != null && ( r = findCharacter( StageManager.current.kind ) ) != null && isOnCurrentMap( r ) )
				{
					centerCamera( r.pixelX, r.pixelY, false );
					r.showIcon = true;
					Role.showTargetArrows( r, StageManager.frameIds[StageManager.current.attributes[StageManager.current.counter]] );
				}
				// The scene is told to take the stage change: map scene state 3, battle state 25.
				if ( GameMain.gameState == 4 )
				{
					mapScene.state = 3;
				}
				else if ( GameMain.gameState == 5 )
				{
					battleScene.state = 25;
				}
				dialogs.setHandled( true );
			}
			break;
		}
		// Same as action 51 for option row 1.
		case 52:
		{
			boolean suc4 = true;
			if ( eventConditions[1] != null && eventConditions[1].length > 0 )
			{
				switch ( eventConditions[1][0] )
				{
				case 3:
				{
					if ( !ItemEffectManager.hasAmount( eventConditions[1][1], eventConditions[1][2] ) )
					{
						suc4 = false;
						dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u6240\u9700\u9053\u5177\u6570\u91cf\u4e0d\u8db3\uff01", 0, ( byte ) 0, ( byte ) ( -1 ), null );
						break;
					}
					break;
				}
				case 5:
				{
					if ( gold < ( eventConditions[1][1] << 16 | ( eventConditions[1][2] & 0xFFFF ) ) )
					{
						suc4 = false;
						dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u6240\u9700\u91d1\u94b1\u4e0d\u8db3\uff01", 0, ( byte ) 0, ( byte ) ( -1 ), null );
						break;
					}
					break;
				}
				}
			}
			if ( suc4 )
			{
				StageManager.current = StageManager.setStageState( eventParams[1][0], eventParams[1][1], eventParams[1][2] );
				Role r;
				if ( StageManager.current != null && ( r = findCharacter( StageManager.current.kind ) ) != null && isOnCurrentMap( r ) )
				{
					centerCamera( r.pixelX, r.pixelY, false );
					r.showIcon = true;
					Role.showTargetArrows( r, StageManager.frameIds[StageManager.current.attributes[StageManager.current.counter]] );
				}
				if ( GameMain.gameState == 4 )
				{
					mapScene.state = 3;
				}
				else if ( GameMain.gameState == 5 )
				{
					battleScene.state = 25;
				}
				dialogs.setHandled( true );
			}
			break;
		}
		case 53:
		{
			dialogs.setHandled( true );
			dialogs.params.get( "\u7d22\u5f15" );
			// Lists soul items with inject (54) and cancel (26); the index lookup result is not
			// used.
			final Vector items2 = ItemEffectManager.getSoulEntries();
			final String[] labels2 = { "\u6ce8\u5165", "\u53d6\u6d88" };
			final byte[] actions2 = { 54, 26 };
			dialogs.showOptionList( "\u7075\u9b42\u5217\u8868", labels2, actions2, items2, 5, 25 );
			break;
		}
		case 54:
		{
			dialogs.setHandled( true );
			dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u662f\u5426\u6ce8\u5165\u8be5\u6b66\u5668\uff1f\u6ce8\u610f\uff1a\u7075\u9b42\u6ce8\u5165\u662f\u4e0d\u53ef\u9006\u7684\uff0c\u6ce8\u5165\u7075\u9b42\u7684\u6b66\u5668\u5c06\u65e0\u6cd5\u4f5c\u4e3a\u953b\u9020\u6750\u6599\uff01", 0, ( byte ) 1, ( byte ) 55, null );
			break;
		}
		case 55:
		{
			dialogs.setHandled( true );
			final int eq = ( ( Integer ) dialogs.params.get( "\u7d22\u5f15" ) ).intValue();
			final int p = ( ( Integer ) dialogs.params.get( "\u7269\u54c1ID" ) ).intValue();
			final int itemId = selectedCharacter.equipIds[eq];
			int targetId;
			// enhanceItem returns the id of the result or 0 on failure; the soul is consumed only
			// on success.
			if ( ( targetId = ItemEffectManager.enhanceItem( itemId, p ) ) != 0 )
			{
				ItemEffectManager.consume( p, 1 );
				// A plain item id (65535 or below) also uses up one stored copy of the base item.
				if ( itemId <= 65535 )
				{
					ItemEffectManager.consume( itemId, 1 );
					dialogs.openPanel( "\u953b\u9020\u9762\u677f" );
					dialogs.openPanel( "\u4e2a\u4eba\u953b\u9020\u9762\u677f" );
				}
				selectedCharacter.equipIds[eq] = targetId;
				Role.applyEquipBonuses( selectedCharacter );
				Role.rebuildEffects( selectedCharacter );
				dialogs.openPanel( "\u4eba\u7269\u5c5e\u6027\u9762\u677f" );
				dialogs.openPanel( "\u88c5\u5907\u9762\u677f" );
				dialogs.openPanel( "\u4ed3\u5e93\u9762\u677f" );
				dialogs.setHandled( true );
			}
			else
			{
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u6ce8\u5165\u5931\u8d25\uff01", 0, ( byte ) 0, ( byte ) 26, null );
			}
			break;
		}
		case 56:
		{
			final int id = ( ( Integer ) dialogs.params.get( "\u7269\u54c1ID" ) ).intValue();
			dialogs.setHandled( true );
			final int needPoints;
			// A negative value means the item costs points, shown as its absolute value with
			// confirmation through action 57.
			if ( ( needPoints = ItemEffectManager.calcValue( ( short ) id, 1, 100 ) ) < 0 )
			{
				final String itemName2 = ItemEffectManager.getName( id );
				final StringBuffer buff3 = new StringBuffer();
				buff3.append( "\u62bd\u5956\u524d\u8bf7\u6ce8\u610f\u4ed3\u5e93\u5bb9\u91cf\uff0c\u62bd\u5956\u5f97\u5230\u7684\u9053\u5177\u5728\u653e\u5165\u4ed3\u5e93\u8fc7\u7a0b\u4e2d\uff0c\u6700\u7ec8\u65e0\u6cd5\u653e\u5165\u4ed3\u5e93\u7684\u9053\u5177\u5c06\u88ab\u4e22\u5f03\uff01\n\u8d2d\u4e70" );
				buff3.append( itemName2 );
				buff3.append( "\uff0c\u60a8\u9700\u8981\u82b1\u8d39" );
				buff3.append( -needPoints );
				buff3.append( "\u79ef\u5206\u3002\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f" );
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, buff3.toString(), 4927770, ( byte ) 1, ( byte ) 57, null );
				break;
			}
			// Other items go to the SMS purchase page only if the effects can be applied.
			if ( ItemEffectManager.applyEffects( ItemEffectManager.convertEffects( GameData.getItemEffects( ( short ) id ), GameData.getItemEffectLists( ( short ) id ) ), false, true, true ) )
			{
				buyItem( id, "#buyChargeItem" );
			}
			break;
		}
		case 57:
		{
			final Integer id = ( Integer ) dialogs.params.get( "\u7269\u54c1ID" );
			if ( id != null )
			{
				GameMain.pendingItemId = id.intValue();
			}
			GameMain.chargeCost = ( byte ) ItemEffectManager.calcValue( ( short ) GameMain.pendingItemId, 1, 100 );
			// Byte cost from calcValue with factor 100; a negative value is paid from points, e.g.
			// -5 needs 5 points and leaves points 5 lower.
			if ( GameMain.chargeCost < 0 )
			{
				// negative cost means the item is paid with points
				if ( points >= -GameMain.chargeCost )
				{
					points += GameMain.chargeCost;
					handleCharge( GameMain.pendingItemId );
				}
				else
				{
					dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u79ef\u5206\u4e0d\u8db3", 4927770, ( byte ) 0, ( byte ) 26, null );
				}
			}
			else
			{
				// Only one SMS session at a time; the free message of a configured order is sent
				// with the primary codes, later ones with the backups.
				if ( GameMain.smsSession == null )
				{
					ScriptUiManager.getInstance().pushPage( "tip", true );
					if ( !GameMain.smsConfigured || GameMain.smsFreeUsed != 0 )
					{
						( GameMain.smsSession = new SmsSender( GameMain.smsBackupCodeB, GameMain.smsBackupCodeA, 1 ) ).start2();
					}
					else
					{
						( GameMain.smsSession = new SmsSender( GameMain.smsCodeB, GameMain.smsCodeA, 1 ) ).start2();
					}
				}
				break;
			}
			break;
		}
		case 58:
		{
			dialogs.setHandled( true );
			if ( shopEnabled )
			{
				dialogs.openShop( 160, 120 );
				break;
			}
			dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u76ee\u524d\u8fd8\u4e0d\u80fd\u4f7f\u7528\u5546\u57ce\u529f\u80fd\uff01", 4927770, ( byte ) 0, ( byte ) 26, null );
			break;
		}
		case 59:
		{
			dialogs.setHandled( true );
			ItemEffectManager.clearVisibleEffects();
			Role.removeSkills( selectedCharacter );
			Role.removeEquips( selectedCharacter );
			selectedCharacter = null;
			dialogs.openPanel( "\u953b\u9020\u9762\u677f" );
			break;
		}
		case 61:
		{
			// Charging uses chargeMax as the item id.
			GameMain.pendingItemId = chargeMax;
			if ( GameMain.smsSession == null )
			{
				ScriptUiManager.getInstance().pushPage( "tip", true );
				if ( !GameMain.smsConfigured || GameMain.smsFreeUsed != 0 )
				{
					( GameMain.smsSession = new SmsSender( GameMain.smsBackupCodeB, GameMain.smsBackupCodeA, 1 ) ).start2();
					break;
				}
				( GameMain.smsSession = new SmsSender( GameMain.smsCodeB, GameMain.smsCodeA, 1 ) ).start2();
				break;
			}
			break;
		}
		case 62:
		{
			dialogs.setHandled( true );
			if ( isTrial )
			{
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u4f60\u9009\u62e9\u4e0d\u7f34\u8d39\uff0c\u6e38\u620f\u5373\u5c06\u9000\u51fa\uff0c\u8bf7\u6ce8\u610f\u4fdd\u5b58\u4f60\u7684\u6e38\u620f\u6570\u636e\uff01\u8981\u5b58\u6863\u5417\uff1f", 4927770, ( byte ) 1, ( byte ) 17, null );
				break;
			}
			break;
		}
		case 63:
		{
			if ( cycleSelectedCharacter( 0 ) )
			{
				dialogs.setHandled( true );
				dialogs.openAt( 0, 160, 120 );
				break;
			}
			break;
		}
		case 64:
		{
			if ( cycleSelectedCharacter( 1 ) )
			{
				dialogs.setHandled( true );
				dialogs.openAt( 0, 160, 120 );
				break;
			}
			break;
		}
		case 65:
		{
			dialogs.setHandled( true );
			final int id = ( ( Integer ) dialogs.params.get( "\u7d22\u5f15" ) ).intValue();
			final byte result2;
			// requirementStatus of the next item id (current + 1): 1 can be forged, 0 lacks
			// materials, other values mean no further level.
			if ( ( result2 = ItemEffectManager.requirementStatus( selectedCharacter.equipIds[id] + 1 ) ) == 1 )
			{
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u662f\u5426\u953b\u9020\u8be5\u88c5\u5907\uff1f\u953b\u9020\u540e\u6240\u9700\u6750\u6599\u5c06\u6d88\u5931\uff01", 0, ( byte ) 1, ( byte ) 66, null );
				break;
			}
			if ( result2 == 0 )
			{
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u6750\u6599\u4e0d\u591f\uff0c\u65e0\u6cd5\u953b\u9020\uff01", 0, ( byte ) 0, ( byte ) 26, null );
				break;
			}
			dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u5df2\u7ecf\u65e0\u6cd5\u518d\u953b\u9020\u4e86", 0, ( byte ) 0, ( byte ) 26, null );
			break;
		}
		case 66:
		{
			final int id = ( ( Integer ) dialogs.params.get( "\u7d22\u5f15" ) ).intValue();
			// Forging replaces the current item with the next id and refreshes every party member.
			ItemEffectManager.equipItem( ( short ) ( selectedCharacter.equipIds[id] + 1 ), selectedCharacter );
			ItemEffectManager.rebuildActive();
			for ( int j = 0; j < partyRoster.size(); ++j )
			{
				final Role role2 = ( Role ) partyRoster.elementAt( j );
				Role.applyEquipBonuses( role2 );
				Role.rebuildEffects( role2 );
			}
			dialogs.openPanel( "\u4eba\u7269\u5c5e\u6027\u9762\u677f" );
			dialogs.openPanel( "\u88c5\u5907\u9762\u677f" );
			dialogs.openPanel( "\u4e2a\u4eba\u953b\u9020\u9762\u677f" );
			dialogs.openPanel( "\u953b\u9020\u9762\u677f" );
			dialogs.openPanel( "\u4ed3\u5e93\u9762\u677f" );
			dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u953b\u9020\u6210\u529f", 0, ( byte ) 0, ( byte ) 26, null );
			break;
		}
		case 67:
		{
			final Role role3 = ( Role ) equipCandidates.elementAt( params[0] );
			// The equipment slot comes from the item's category.
			final byte slot2 = ItemEffectManager.getCategory( ( short ) pendingEquipItemId );
			if ( pendingEquipItemId > 65535 )
			{
				ItemEffectManager.itemStats.addElement( ItemEffectManager.findEntry( pendingEquipItemId ) );
			}
			ItemEffectManager.consume( pendingEquipItemId, 1 );
			if ( role3.equipIds[slot2] != 0 )
			{
				if ( role3.equipIds[slot2] > 65535 )
				{
					ItemEffectManager.addEntry( ItemEffectManager.removeItemStats( role3.equipIds[slot2] ), null );
				}
				else
				{
					ItemEffectManager.addAmount( role3.equipIds[slot2], 1, null );
				}
			}
			role3.equipIds[slot2] = pendingEquipItemId;
			pendingEquipItemId = -1;
			Role.applyEquipBonuses( role3 );
			Role.rebuildEffects( role3 );
			dialogs.openPanel( "\u4ed3\u5e93\u9762\u677f" );
			dialogs.setHandled( true );
			break;
		}
		case 68:
		{
			dialogs.setHandled( true );
			// With no pending item, the selected storage entry supplies one, or 0 when the index
			// is past the list.
			if ( pendingEquipItemId == -1 )
			{
				final int entryIdx;
				if ( ( entryIdx = ( ( Integer ) dialogs.params.get( "\u7d22\u5f15" ) ).intValue() ) < ItemEffectManager.splitEntries.size() )
				{
					pendingEquipItemId = ( ( int[] ) ItemEffectManager.splitEntries.elementAt( entryIdx ) )[0];
				}
				else
				{
					pendingEquipItemId = 0;
				}
			}
			// In trial mode only the selected character may receive the item when one is selected;
			// otherwise the message names the only possible wearer.
			if ( isTrial )
			{
				equipCandidates = ItemEffectManager.getEquipCandidates( pendingEquipItemId );
				if ( selectedCharacter == null && !equipCandidates.isEmpty() )
				{
					dialogs.showSelectDialog( "\u9009\u62e9\u88c5\u5907\u5bf9\u8c61", equipCandidates, ( byte ) 67, ( byte ) 81 );
					break;
				}
				if ( equipCandidates.contains( selectedCharacter ) )
				{
					equipCandidates.removeAllElements();
					equipCandidates.addElement( selectedCharacter );
					dialogs.showSelectDialog( "\u9009\u62e9\u88c5\u5907\u5bf9\u8c61", equipCandidates, ( byte ) 67, ( byte ) 81 );
					break;
				}
				pendingEquipItemId = -1;
				final StringBuffer buff4 = new StringBuffer();
				if ( !equipCandidates.isEmpty() )
				{
					final Role r3 = ( Role ) equipCandidates.elementAt( 0 );
					buff4.append( "\u8fd9\u628a\u6b66\u5668\u53ea\u6709" );
					buff4.append( r3.name );
					buff4.append( "\u624d\u80fd\u88c5\u5907\uff01" );
				}
				else
				{
					buff4.append( "\u76ee\u524d\u6ca1\u6709\u4eba\u53ef\u4ee5\u88c5\u5907\u8fd9\u628a\u6b66\u5668\uff01" );
				}
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, buff4.toString(), 4927770, ( byte ) 0, ( byte ) ( -1 ), null );
				break;
			}
			equipCandidates = ItemEffectManager.getEquipCandidates( pendingEquipItemId );
			if ( equipCandidates.isEmpty() )
			{
				pendingEquipItemId = -1;
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u76ee\u524d\u6ca1\u6709\u4eba\u53ef\u4ee5\u88c5\u5907\u8fd9\u628a\u6b66\u5668\uff01", 4927770, ( byte ) 0, ( byte ) ( -1 ), null );
				break;
			}
			dialogs.showSelectDialog( "\u9009\u62e9\u88c5\u5907\u5bf9\u8c61", equipCandidates, ( byte ) 67, ( byte ) 81 );
			break;
		}
		case 70:
		{
			GameMain.musicOn = true;
			// Nothing restarts if the player already reports state 400; otherwise the track
			// follows the state: map 4, battle 5, scene 2.
			if ( !GameMain.audioPlayer.isInState( 400 ) )
			{
				switch ( GameMain.gameState )
				{
				case 4:
				{
					GameMain.audioPlayer.reset();
					GameMain.audioPlayer.play( 0, 4 );
					GameMain.audioPlayer.start();
					break;
				}
				case 5:
				{
					GameMain.audioPlayer.reset();
					GameMain.audioPlayer.play( 0, 5 );
					GameMain.audioPlayer.start();
					break;
				}
				case 6:
				{
					GameMain.audioPlayer.reset();
					GameMain.audioPlayer.play( 0, 2 );
					GameMain.audioPlayer.start();
					break;
				}
				}
			}
			break;
		}
		case 71:
		{
			GameMain.musicOn = false;
			GameMain.audioPlayer.reset();
			break;
		}
		case 72:
		{
			// Item 3 is offered with the page action string that resumes the game.
			buyItem( 3, "#continuegame" );
			break;
		}
		case 73:
		{
			GameMain.pendingItemId = 3;
			// Fixed item 3 and cost 2, the same purchase as action 72 sent straight away.
			GameMain.chargeCost = 2;
			if ( GameMain.smsSession == null )
			{
				ScriptUiManager.getInstance().pushPage( "tip", true );
				if ( !GameMain.smsConfigured || GameMain.smsFreeUsed != 0 )
				{
					( GameMain.smsSession = new SmsSender( GameMain.smsBackupCodeB, GameMain.smsBackupCodeA, 1 ) ).start2();
					break;
				}
				( GameMain.smsSession = new SmsSender( GameMain.smsCodeB, GameMain.smsCodeA, 1 ) ).start2();
				break;
			}
			break;
		}
		case 74:
		{
			ScriptUiManager.getInstance().pushPage( "opion2", true );
			break;
		}
		case 75:
		{
			buyItem( GameMain.chargeMax, "#chargepoint" );
			break;
		}
		case 76:
		{
			if ( dialogs.params.containsKey( "\u9053\u5177ID" ) )
			{
				final Role role2 = ( Role ) partyRoster.elementAt( params[0] );
				final int p2 = ( ( Integer ) dialogs.params.get( "\u9053\u5177ID" ) ).intValue();
				final short[] effects = GameData.getItemEffects( ( short ) p2 );
				final short[][] effectTargets = GameData.getItemEffectLists( ( short ) p2 );
				if ( effects != null )
				{
					// Each effect of the item applies with its own target list, indexed in step
					// with the effects.
					for ( int j = 0; j < effects.length; ++j )
					{
						Role.applyItemEffect( role2, effects[j], effectTargets[j], role2 );
					}
				}
				// After the effects, experience is awarded, one unit is used and the stats are
				// rebuilt.
				Role.awardExp( role2 );
				ItemEffectManager.consume( p2, 1 );
				dialogs.setHandled( true );
				Role.computeStats( role2 );
				Role.rebuildEffects( role2 );
				dialogs.params.remove( "\u9053\u5177ID" );
			}
			break;
		}
		case 77:
		{
			ItemEffectManager.clearSkillCache();
			ItemEffectManager.clearVisibleEffects();
			dialogs.setHandled( true );
			break;
		}
		case 78:
		{
			ItemEffectManager.clearSkillCache();
			ItemEffectManager.clearVisibleEffects();
			Role.removeEquips( selectedCharacter );
			Role.removeSkills( selectedCharacter );
			dialogs.setHandled( true );
			battleScene.holdAttack = false;
			break;
		}
		case 79:
		{
			ItemEffectManager.clearSpecialEffects();
			dialogs.setHandled( true );
			break;
		}
		case 80:
		{
			mapScene.openMenu( 1, 123, 230 );
			break;
		}
		case 81:
		{
			pendingEquipItemId = -1;
			dialogs.setHandled( true );
			break;
		}
		case 82:
		{
			final Role role2 = ( Role ) companions.elementAt( params[0] );
			// Auto battle toggles, and the battle's active unit list follows.
			role2.autoBattle = !role2.autoBattle;
			if ( role2.autoBattle )
			{
				battleScene.addActiveUnit( role2 );
				break;
			}
			battleScene.removeActiveUnit( role2 );
			break;
		}
		case 83:
		{
			loadTutorialTips( 0 );
			break;
		}
		case 84:
		{
			dialogs.setHandled( true );
			GameMain.clearTutorialTips();
			break;
		}
		case 85:
		{
			dialogs.setHandled( true );
			// The AI resets only when the selected unit's auto setting differs from the remembered
			// one.
			if ( battleScene.selectedUnit != null && battleScene.lastSelectedAuto && battleScene.lastSelectedAuto != battleScene.selectedUnit.autoBattle )
			{
				AiController.reset();
			}
			break;
		}
		case 87:
		{
			// Charge completion: level set to the maximum, the stored order removed, and the state
			// saved.
			GameMain.chargeLevel = GameMain.chargeMax;
			deleteChargeRecord( GameMain.pendingItemId );
			dialogs.closeAll();
			GameMain.saveChargeInfo();
			ScriptUiManager.getInstance().clearStack( true, true );
			break;
		}
		case 89:
		{
			selectedCharacter = ( Role ) partyRoster.elementAt( params[0] );
			dialogs.refreshPanels();
			break;
		}
		case 93:
		{
			showHelpMenu();
			break;
		}
		}
		GameCanvas.clearPressedKeys();
	}

	public static final void handleCharge( final int itemId )
	{
		// Item 0 skips the effects and saving but the panels are still refreshed.
		if ( itemId != 0 )
		{
			ItemEffectManager.applyEffects( ItemEffectManager.convertEffects( GameData.getItemEffects( ( short ) itemId ), GameData.getItemEffectLists( ( short ) itemId ) ), false, false, false );
			GameMain.saveChargeInfo();
			ItemEffectManager.initSpecialEffects();
			dialogs.openPanel( "\u6536\u8d39\u9762\u677f" );
		}
		dialogs.params.remove( "\u7d22\u5f15" );
		dialogs.params.remove( "\u6570\u91cf" );
		dialogs.openPanel( "\u4ed3\u5e93\u9762\u677f" );
		dialogs.openPanel( "\u953b\u9020\u9762\u677f" );
		dialogs.openPanel( "\u4e2a\u4eba\u953b\u9020\u9762\u677f" );
		dialogs.openPanel( "\u5546\u57ce\u9762\u677f" );
	}

	public final Container createDefaultDialog()
	{
		return createDialog( true );
	}

	public final Container createDialog( final boolean centered )
	{
		// Full-screen 320 by 240 container; centered selects alignment 0, otherwise 1.
		final Container con = new Container( 0, 0, 320, 240, ( byte ) 0, 0 );
		con.style = 1;
		con.spacing = 2;
		con.scrollOffset = 0;
		con.align = ( centered ? ( byte ) 0 : 1 );
		return con;
	}

	/**
	 * A negative value from calcValue makes this a points purchase confirmed through action 57.
	 * Otherwise a stored SMS order for the item is loaded or a new one created, and a page lists
	 * price, message counts and a button carrying the action string.
	 */
	public static final void buyItem( final int itemId, final String action )
	{
		if ( itemId != 0 )
		{
			final String itemName = ItemEffectManager.getName( itemId );
			final StringBuffer buff;
			( buff = new StringBuffer() ).append( "\u8d2d\u4e70" );
			buff.append( itemName );
			buff.append( "\uff0c\u60a8\u9700\u8981\u82b1\u8d39" );
			final int needPoints;
			if ( ( needPoints = ItemEffectManager.calcValue( ( short ) itemId, 1, 100 ) ) < 0 )
			{
				buff.append( -needPoints );
				buff.append( "\u79ef\u5206\u3002\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f" );
				dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, buff.toString(), 4927770, ( byte ) 1, ( byte ) 57, null );
			}
			else
			{
				// no stored order for this item: request new SMS codes
				if ( !instance.loadChargeRecord( itemId ) )
				{
					try
					{
						final String channel = "CHANNEL_ID";
						String activity = "GAME_ID";
						String slot = null;
						// Each purchasable item id has its own two-digit code; other ids leave it
						// null.
						switch ( itemId )
						{
						case 2:
						{
							slot = "00";
							break;
						}
						case 3:
						{
							slot = "01";
							break;
						}
						case 0x5001:
						{
							slot = "02";
							break;
						}
						case 0x5002:
						{
							slot = "03";
							break;
						}
						case 0x5004:
						{
							slot = "04";
							break;
						}
						case 0x5005:
						{
							slot = "05";
							break;
						}
						case 0x5006:
						{
							slot = "06";
							break;
						}
						}
						final String feepoint = "FEE_ID";
						GameMain.smsOrderInfo = PaymentCodes.createPayment( channel, activity, slot, feepoint, String.valueOf( needPoints ) );
						// The order counts as configured only when both primary codes came back;
						// that adds one free message before the paid ones.
						if ( GameMain.smsOrderInfo.codeA != null && GameMain.smsOrderInfo.codeB != null )
						{
							GameMain.smsConfigured = true;
							GameMain.smsFreeUsed = 0;
							GameMain.smsCodeA = GameMain.smsOrderInfo.codeA;
							GameMain.smsCodeB = GameMain.smsOrderInfo.codeB;
						}
						else
						{
							GameMain.smsConfigured = false;
							GameMain.smsFreeUsed = 0;
							GameMain.smsCodeA = null;
							GameMain.smsCodeB = null;
						}
						GameMain.smsSentCount = 0;
						GameMain.smsMessageLimit = ( byte ) GameMain.smsOrderInfo.messageLimit;
						GameMain.smsPrice = GameMain.smsOrderInfo.price;
						GameMain.smsBackupCodeA = GameMain.smsOrderInfo.backupCodeA;
						GameMain.smsBackupCodeB = GameMain.smsOrderInfo.backupCodeB;
						GameMain.serviceNotice = GameMain.smsOrderInfo.serviceNotice;
						GameMain.smsOrderInfo = null;
					}
					catch ( Exception e )
					{
						e.printStackTrace();
						// Any failure while creating the order ends the purchase without showing a
						// page.
						return;
					}
				}
				final Container con;
				( con = instance.createDefaultDialog() ).addItem( 0, 14401888, 0, buff.toString(), "" );
				con.addItem( 1, 12768760, 0, String.valueOf( needPoints ), "" );
				con.addItem( 2, 14401888, 0, "\u5143\uff0c\u9700\u53d1\u9001", "" );
				int index = 3;
				final boolean hasFree = GameMain.smsConfigured;
				if ( hasFree )
				{
					con.addItem( 3, 12768760, 0, "1", "" );
					con.addItem( 4, 14401888, 0, "\u6761\u514d\u8d39\u77ed\u4fe1\u548c", "" );
					index = 5;
				}
				if ( needPoints == 0 )
				{
					con.addItem( index++, 12768760, 0, "1\u6761\u514d\u8d39\u77ed\u4fe1\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002", "" );
				}
				else
				{
					con.addItem( index++, 12768760, 0, String.valueOf( GameMain.smsMessageLimit ), "" );
					con.addItem( index++, 14401888, 0, "\u6761\u6536\u8d39\u77ed\u4fe1\uff0c", "" );
					con.addItem( index++, 12768760, 0, String.valueOf( GameMain.smsPrice ), "" );
					con.addItem( index++, 14401888, 0, "\u5143/\u6761\uff0c\u5408\u8ba1\uff0c", "" );
					con.addItem( index++, 12768760, 0, String.valueOf( needPoints ), "" );
					con.addItem( index++, 14401888, 0, "\u5143\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c", "" );
				}
				con.addItem( index++, 14401888, 0, "\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000\n", "" );
				con.addItem( index++, 14401888, 0, "" + GameMain.serviceNotice + "\n", "" );
				con.addItem( index++, 14401888, 0, "\u60a8\u5df2\u7ecf\u53d1\u9001", "" );
				// Messages already sent include the free one when the order is configured.
				con.addItem( index++, 12768760, 0, String.valueOf( ( ( GameMain.smsConfigured ? GameMain.smsFreeUsed : 0 ) + GameMain.smsSentCount ) ), "" );
				con.addItem( index++, 14401888, 0, "\u6761\u77ed\u4fe1", "" );
				if ( GameMain.smsConfigured )
				{
					con.addItem( index++, 14401888, 0, "\uff0c\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002", "" );
					con.addItem( index++, 14401888, 0, "\u8fd8\u9700\u53d1\u9001", "" );
					// Remaining messages count the free one too: limit 2, free sent 1 and paid 0
					// gives 2 + 1 - 1 - 0 = 2.
					con.addItem( index++, 12768760, 0, String.valueOf( GameMain.smsMessageLimit + 1 - GameMain.smsFreeUsed - GameMain.smsSentCount ), "" );
					con.addItem( index++, 14401888, 0, "\u6761\u77ed\u4fe1\n", "" );
				}
				else
				{
					con.addItem( index++, 14401888, 0, "\u3002", "" );
					con.addItem( index++, 14401888, 0, "\u8fd8\u9700\u53d1\u9001", "" );
					con.addItem( index++, 12768760, 0, String.valueOf( GameMain.smsMessageLimit - GameMain.smsSentCount ), "" );
					con.addItem( index++, 14401888, 0, "\u6761\u77ed\u4fe1\n", "" );
				}
				// Confirming runs the action string; the second button closes the page.
				con.addButton( index++, 14939660, 16157196, 1, 1, "\u3010\u70b9\u64ad\u3011", action, null );
				con.addButton( index, 14939660, 16157196, 3, 1, "\u3010\u8fd4\u56de\u3011", "", null );
				ScriptUiManager.getInstance().addPage( con, true );
			}
		}
	}

	public static final void handleSmsReply( final int idx, final String action )
	{
		// Acts only once the session has finished; the session is cleared afterwards so a new send
		// can start.
		if ( GameMain.smsSession != null && !GameMain.smsSession.busy )
		{
			if ( GameMain.smsSession.result == 0 )
			{
				// The free message of a configured order only updates the stored order and reopens
				// the page; nothing is granted yet.
				if ( GameMain.smsConfigured && GameMain.smsFreeUsed == 0 )
				{
					GameMain.smsFreeUsed = 1;
					updateChargeRecord( GameMain.pendingItemId );
					ScriptUiManager.getInstance().clearStack( true, true );
					buyItem( GameMain.pendingItemId, action );
				}
				else
				{
					++GameMain.smsSentCount;
					// The grant happens when the paid count reaches the limit; idx chooses what is
					// granted.
					if ( GameMain.smsSentCount >= GameMain.smsMessageLimit )
					{
						switch ( idx )
						{
						case 0:
						{
							// idx 0 buys an item: twice chargeCost is added as bonus points before
							// the item effects apply and the order is removed.
							GameMain.points += GameMain.chargeCost * 2;
							GameMain.saveChargeInfo();
							dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01\u60a8\u989d\u5916\u83b7\u5f97\u4e86" + GameMain.chargeCost * 2 + "\u70b9\u79ef\u5206\u3002\u79ef\u5206\u53ef\u4ee5\u5728\u6e38\u620f\u5546\u57ce\u91cc\u8fdb\u884c\u62bd\u5956\uff01\u4e3a\u4e86\u60a8\u7684\u5229\u76ca\uff0c\u8bf7\u53ca\u65f6\u5b58\u6863\uff0c\u907f\u514d\u8bef\u64cd\u4f5c\u4f7f\u60a8\u7684\u4ed8\u51fa\u4ed8\u4e4b\u6d41\u6c34\uff0c\u662f\u5426\u73b0\u5728\u4fdd\u5b58\u6e38\u620f\uff1f", 4927770, ( byte ) 1, ( byte ) 17, null );
							handleCharge( GameMain.pendingItemId );
							deleteChargeRecord( GameMain.pendingItemId );
							ScriptUiManager.getInstance().clearStack( true, true );
							break;
						}
						case 1:
						{
							// idx 1 completes charging; when the price is 0 the effects of item
							// 20487 are also applied.
							GameMain.chargeLevel = GameMain.chargeMax;
							deleteChargeRecord( GameMain.pendingItemId );
							dialogs.closeAll();
							if ( GameMain.smsPrice == 0 )
							{
								ItemEffectManager.applyEffects( ItemEffectManager.convertEffects( GameData.getItemEffects( ( short ) 20487 ), GameData.getItemEffectLists( ( short ) 20487 ) ), true, false, false );
							}
							GameMain.saveChargeInfo();
							dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01", 4927770, ( byte ) 0, ( byte ) ( -1 ), null );
							ScriptUiManager.getInstance().clearStack( true, true );
							break;
						}
						case 2:
						{
							// idx 2 continues the battle: companions and enemies are reset, the
							// battle restarts at state 1 and trial mode is set.
							GameMain.points += GameMain.chargeCost * 2;
							GameMain.saveChargeInfo();
							dialogs.closeAll();
							for ( int j = 0; j < companions.size(); ++j )
							{
								Role.resetAll( ( Role ) companions.elementAt( j ) );
							}
							for ( int j = 0; j < enemies.size(); ++j )
							{
								Role.resetAll( ( Role ) enemies.elementAt( j ) );
							}
							instance.battleScene.setStateDelayed( ( short ) 1 );
							if ( GameMain.musicOn )
							{
								GameMain.audioPlayer.reset();
								GameMain.audioPlayer.play( 0, 5 );
								GameMain.audioPlayer.start();
							}
							GameMain.isTrial = true;
							deleteChargeRecord( GameMain.pendingItemId );
							ScriptUiManager.getInstance().clearStack( true, true );
							GameCanvas.clearPressedKeys();
							dialogs.showDialog( ( short ) -1, ( short ) 0, ( short ) 0, ( short ) 0, "\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01\u60a8\u989d\u5916\u83b7\u5f97\u4e86" + GameMain.chargeCost * 2 + "\u70b9\u79ef\u5206\u3002\u79ef\u5206\u53ef\u4ee5\u5728\u6e38\u620f\u5546\u57ce\u91cc\u8fdb\u884c\u62bd\u5956\uff01\u4e3a\u4e86\u60a8\u7684\u5229\u76ca\uff0c\u8bf7\u53ca\u65f6\u5b58\u6863\uff0c\u907f\u514d\u8bef\u64cd\u4f5c\u4f7f\u60a8\u7684\u4ed8\u51fa\u4ed8\u4e4b\u6d41\u6c34\uff0c\u662f\u5426\u73b0\u5728\u4fdd\u5b58\u6e38\u620f\uff1f", 4927770, ( byte ) 1, ( byte ) 17, null );
							break;
						}
						}
					}
					else
					{
						// Below the limit the counters are stored and the page reopens showing the
						// next message.
						updateChargeRecord( GameMain.pendingItemId );
						ScriptUiManager.getInstance().clearStack( true, true );
						buyItem( GameMain.pendingItemId, action );
					}
				}
			}
			else if ( GameMain.smsSession.result == 1 )
			{
				ScriptUiManager.getInstance().clearStack( true, true );
				final Container con;
				( con = instance.createDefaultDialog() ).addItem( 0, 14401888, 0, "\u60a8\u9009\u62e9\u53d6\u6d88\u53d1\u9001\u77ed\u4fe1\uff01\n", "" );
				con.addButton( 1, 14939660, 16157196, 3, 1, "\u3010\u8fd4\u56de\u3011", "", null );
				ScriptUiManager.getInstance().addPage( con, true );
			}
			else
			{
				ScriptUiManager.getInstance().clearStack( true, true );
				final Container con;
				( con = instance.createDefaultDialog() ).addItem( 0, 14401888, 0, "\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\uff01\n", "" );
				con.addButton( 1, 14939660, 16157196, 3, 1, "\u3010\u8fd4\u56de\u3011", "", null );
				ScriptUiManager.getInstance().addPage( con, true );
			}
			GameMain.smsSession = null;
		}
	}

	// options holds label/action pairs, one per entry of layout
	public static final void showMenuList( final String[] prompts, final String[] options, final int[] layout, final boolean centered )
	{
		final Container con = instance.createDialog( centered );
		int index = 0;
		if ( prompts != null )
		{
			for ( int i = 0; i < prompts.length; ++i )
			{
				con.addItem( index++, 14401888, 0, prompts[i] + "\n", "" );
			}
		}
		if ( options != null )
		{
			for ( int k = 0; k < layout.length; ++k )
			{
				// Button k shows options[k * 2] and runs options[k * 2 + 1]; e.g. k = 2 uses
				// entries 4 and 5.
				con.addButton( index++, 14939660, 16157196, layout[k], 1, options[k * 2] + "\n", options[k * 2 + 1], null );
			}
		}
		ScriptUiManager.getInstance().addPage( con, true );
	}

	public static final boolean hasAvailableCharge()
	{
		return GameMain.chargeLevel < GameMain.chargeMax && GameMain.chargeCost != 0;
	}

	public static final void showHelpMenu()
	{
		final String[] labels = new String[16];
		final int[] layout = new int[8];
		// Seven help topics each open "#help" plus their index; a topic that fails to load keeps a
		// null label.
		for ( int i = 0; i < 7; ++i )
		{
			try
			{
				labels[i * 2] = GameData.loadHelpText( i )[0];
				labels[i * 2 + 1] = "#help" + i;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			layout[i] = 1;
		}
		labels[14] = "\u3010\u5173\u95ed\u3011";
		labels[15] = "";
		// The last button has type 4 and an empty action.
		layout[7] = 4;
		showMenuList( null, labels, layout, true );
	}

	public final boolean sendNetworkRequest( final String request, final Hashtable parameters )
	{
		String url;
		// A request starting with "$#" loses two characters, anything else one, so "#page" becomes
		// "page".
		if ( request.startsWith( "$#" ) )
		{
			url = request.substring( 2 );
		}
		else
		{
			url = request.substring( 1 );
		}
		String fullUrl = null;
		if ( parameters != null && parameters.size() > 0 )
		{
			String u;
			if ( url.indexOf( "?" ) >= 0 )
			{
				u = url + "&";
			}
			else
			{
				u = url + "?";
			}
			final Enumeration enum1 = parameters.keys();
			// The client id is always 0, and the order of the other parameters follows Hashtable
			// enumeration, which is unspecified.
			fullUrl = u + "userId=0&";
			while ( enum1.hasMoreElements() )
			{
				final String key = ( String ) enum1.nextElement();
				fullUrl = fullUrl + key + "=" + ( String ) parameters.get( key ) + "&";
			}
		}
		else
		{
			String u;
			if ( url.indexOf( "?" ) >= 0 )
			{
				u = url + "&";
			}
			else
			{
				u = url + "?";
			}
			fullUrl = u + "userId=" + 0 + "&";
		}
		if ( fullUrl.endsWith( "&" ) )
		{
			// The trailing separator is dropped: "page" with {a=1} becomes "page?userId=0&a=1".
			fullUrl = fullUrl.substring( 0, fullUrl.length() - 1 );
		}
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			new DataOutputStream( bos );
			if ( networkClient == null )
			{
				// Created on the first request and reused after that.
				networkClient = new HttpAgent( 10240 );
				System.out.println( "联网配置结果：" + HttpAgent.testConnection( null ) );
			}
			networkClient.request( fullUrl );
			// The flag lets update detect a request that ended with no response and replace the
			// wait page.
			ScriptUiManager.getInstance().overlayShown = true;
			ScriptUiManager.getInstance().pushPage( "wait", true );
			return true;
		}
		catch ( Exception ex )
		{
			return false;
		}
	}

	/**
	 * Parses a UI page from the response bytes and puts it where the wait page was.
	 */
	private void loadDialog( final DataInputStream dis )
	{
		final Container newCon = Container.load( dis, null, null );
		ScriptUiManager.getInstance().popWaitPage();
		ScriptUiManager.getInstance().addPage( newCon, true );
	}
}
