/*
 * Models one battle unit. It builds the unit from a flat parameter array or a saved stream,
 * derives its combat stats from base values, equipment bonuses and timed modifiers, and holds its
 * board position, move path and highlight markers. Movement planning runs an A* search over the
 * board's tiles, and range queries return flat x,y arrays that back the reach, attack and area
 * markers and the target lists. Combat resolution in addTarget, applyBuff and applyItemEffect
 * changes hp, mp and sp through clamping helpers and sets stateCode, which update and draw then
 * play out frame by frame as hit, miss or recovery animations with a floating bar. Most logic sits
 * in static methods that take the Role as their first argument, and many of them read shared state
 * in GameMain and GameData and the static pendingSkills, goldGained and maxDamage fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Entity methods near the end report the tile index cached in screenPos[0], the fixed kind 6
 * and the pixel position, while update and draw advance and render the unit each frame.
 */
public class Role implements Entity {
    /**
     * Growth per level, one row per role id from 1 to 10 (row id minus one). levelUp adds column 0
     * to maxHp, column 1 to maxMp, column 2 to baseStats[0], column 3 to baseStats[1], column 4 to
     * baseStats[2] and column 5 to baseStats[3].
     */
    public static final byte[][] LEVEL_STATS = {
            {28, 11, 8, 22, 8, 8},
            {28, 11, 8, 22, 8, 8},
            {25, 10, 8, 22, 8, 7},
            {25, 10, 8, 22, 8, 7},
            {26, 9, 8, 21, 8, 7},
            {24, 11, 8, 22, 9, 7},
            {22, 15, 7, 21, 8, 9},
            {24, 10, 8, 21, 8, 8},
            {29, 9, 8, 23, 8, 7},
            {28, 10, 9, 21, 7, 7}
    };
    /**
     * Actual hp change as returned by changeHp, negative for damage. The hp bar, the floating
     * number and calcExpGain all read it, and addTarget resets it to 0 before resolving each
     * target.
     */
    public int hpDelta = 0;
    /**
     * Holds the mp change returned by changeMp; the stateCode 2 recovery display shows it second,
     * after hp.
     */
    public int spDelta = 0;
    /**
     * Holds the sp change returned by changeSp; the recovery display shows it last.
     */
    public int fpDelta = 0;
    /**
     * Shared by all roles: gold taken by applyBuff's steal effect (code 25) accumulates here.
     */
    public static short goldGained = 0;
    public int expGained = 0;
    /**
     * Set by addExp when at least one level was gained; checkLevelUp consumes it once.
     */
    public boolean pendingLevelUp = false;
    /**
     * Set by levelUp when the learned skill count changed; checkSkillLearn consumes it once.
     */
    public boolean pendingSkillLearn = false;
    /**
     * Set by reduceDamage when the damage-cut skill triggers. update then plays the guard sequence
     * instead of the hit spark, and clears the flag when the hit animation ends.
     */
    private boolean reducedDamage = false;
    /**
     * Largest damage dealt during the current action, shared by all roles. runAi turns bonuses[18]
     * percent of it into mp and then resets it to 0.
     */
    public static int maxDamage;
    public Sprite sprite;
    /**
     * Layout: [0] tile index, [1] draw transform (2 mirrors odd facings), [2] and [3] the pixel
     * position used for drawing.
     */
    public int[] screenPos;
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
    /**
     * Number of frames for a level step in computePathDirs; steps up or down in height always use
     * four frames.
     */
    public short moveRange = 2;
    /**
     * Current walk frame. stepPath either toggles it between 1 and 3 or cycles it 0 to 3,
     * depending on the frame count of the step.
     */
    public byte moveDir;
    /**
     * Frame within the current tile step, from 0 to pathX.length - 1.
     */
    public short stepIndex = 0;
    /**
     * Index of the current segment in moveTiles; segment k runs from pair k to pair k + 1.
     */
    public short pathIndex = 0;
    /**
     * Facing 0 to 3. Sequences are chosen as base + direction / 2, so facings 0 and 1 share one
     * sequence and 2 and 3 the next, and odd facings are drawn mirrored.
     */
    public short direction = 0;
    /**
     * Pixel positions, one per frame, for the current tile step; computePathDirs rebuilds pathX
     * and pathY at the start of every step.
     */
    public int[] pathX = new int[2];
    public int[] pathY = new int[2];
    /**
     * Side of the unit. Team 2 is the only team isPlayerControlled accepts and the only one that
     * earns exp, and teams 2 and 3 share the targeting rules in getTargets.
     */
    public short team;
    /**
     * True while the unit may still act this turn; setActive flips it together with the ready or
     * idle sequence.
     */
    public boolean canAct;
    public boolean autoBattle;
    /**
     * Upper clamp per baseStats index for changeBaseStat; it covers only indices 0 to 6.
     */
    public static final short[] maxStats = {999, 999, 999, 999, 99, 99, 999};
    public static final short[] maxStatCaps = {999, 999, 999, 99, 250, 350};
    public String name = "";
    public short portraitIndex = 0;
    public short level;
    public short exp;
    public short expRatio;
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public short sp;
    public short maxSp;
    public short aiId;
    /**
     * Raw stats. Indices 0 to 6 come from the creation parameters, and 7 and 8 are sums that
     * computeStats derives and caps at 9999. baseStats[5] drives the critical chance and
     * baseStats[6] the movement budget.
     */
    public short[] baseStats = new short[9];
    /**
     * Net timed modifier per stat: equipStats column 0 minus column 1 plus equipBonus, rebuilt by
     * rebuildEffects.
     */
    public short[] statBonus = new short[9];
    /**
     * Snapshot taken by addExp before any level up: [0] old level, [1] maxHp, [2] maxMp, [3]
     * maxSp, [4] and [5] baseStats[7] and [8]. updateSkills compares against [0] to find newly
     * reached skills.
     */
    public short[] prevStats = new short[6];
    /**
     * Turns left per status, 0 meaning inactive; index i shows sprite statusIds[i]. Index 0 on a
     * target skips the miss roll of basic attacks but makes skill effects fail, and it blocks
     * isPlayerControlled. Index 1 changes the target groups, 3 zeroes the move budget, 4 and 5
     * block sp and mp skills, and 2 is the status applyBuff pairs with poisonHp.
     */
    public byte[] statusTimers = new byte[6];
    /**
     * Per-turn poison hp change, stored as a negative number; applyBuff keeps it at -10 or lower.
     */
    public short poisonHp = 0;
    /**
     * Chosen action: 0 is the basic attack, 1 to 4095 a skill read from GameData's role tables,
     * and 4096 and above an item.
     */
    public short actionId = 0;
    /**
     * Set by actWith or actOnTile when the basic attack rolls a critical; addTarget reads it for
     * bonus damage and extra sp.
     */
    public boolean critical = false;
    /**
     * Sprite id for each statusTimers index, shown while that timer is nonzero.
     */
    public static short[] statusIds = {76, 77, 75, 78, 90, 91};
    /**
     * Sprite id for each nonzero equipStats entry of the first five stats, indexed stat * 2 +
     * column.
     */
    public static short[] buffIds = {79, 81, 600, 601, 84, 85, 86, 87, 88, 89, 602, 602, 602, 602};
    /**
     * Status and modifier sprites, shown one at a time in turn; effectIndex is the current one and
     * effectTime when it last played.
     */
    public Vector effects = null;
    public int effectIndex = 0;
    public long effectTime;
    /**
     * Stats derived from baseStats alone by computeStats; indices 6 to 9 seed finalStats in
     * rebuildEffects.
     */
    public short[] displayStats = new short[10];
    /**
     * Combat values after modifiers and equipment bonuses: [0] attack, [1] defence, [4] and [5]
     * the pair used in the hit roll, [6] the random damage spread.
     */
    public short[] finalStats = new short[10];
    /**
     * Timed stat modifiers per baseStats index: column 0 raises the stat and column 1 lowers it.
     * equipTurns holds the turns left for each entry, and tickStatus zeroes the value when they
     * run out.
     */
    public short[][] equipStats = new short[9][2];
    public short[][] equipTurns = new short[9][2];
    /**
     * Equipment effect slots filled by applyEquipBonuses, indexed by effect kind minus one. Slots
     * 30 to 34 hold packed on-hit effects that addTarget unpacks.
     */
    public int[] bonuses = new int[35];
    public short[] equipBonus = new short[9];
    public static byte maxClimb = 1;
    /**
     * Actions still available this turn; setActive(false) sets it to 0 and a kill can add one.
     */
    public byte actionsLeft = 1;
    /**
     * Extra actions earned by kills during this turn; addTarget allows at most one.
     */
    public byte killActions = 0;
    /**
     * Counters still available; each armed counter spends one.
     */
    public short countersLeft = 1;
    /**
     * Set by addTarget when this unit will strike back at its attacker.
     */
    public boolean willCounter = false;
    /**
     * Basic attack range in getRangeInfo's six-byte layout: selection shape, min and max range,
     * then effect-area shape, min and max.
     */
    public byte[] attackFlags = {0, 1, 1, 0, 0, 0};
    /**
     * Zone ids for the normal and the critical basic attack.
     */
    public short[] attackAnims = new short[2];
    /**
     * Skills newly reached by the last updateSkills call on any role, shared by all roles; the
     * list is left unchanged when no new skill was reached.
     */
    public static short[] pendingSkills = null;
    /**
     * Skills learned at the current level, a subset of skillIds in the same order.
     */
    public short[] skills;
    /**
     * Every skill the unit can learn; each unlocks at the level GameData.getRoleState gives.
     */
    public short[] skillIds;
    public int[] equipIds = new int[5];
    /**
     * Gold the steal effect can take from this unit.
     */
    public int stealableGold = 0;
    /**
     * Scales the exp other units earn by hurting or defeating this one.
     */
    public short expValue = 0;
    /**
     * Entries left in the creation block after the passive pairs; load uses its length to set
     * specialCounter.
     */
    public short[] skillPool = new short[0];
    /**
     * Pairs of (id, value) that playEffects queues when the unit is defeated.
     */
    public short[] passiveSkills = new short[0];
    /**
     * -1 while gold can still be stolen and -2 otherwise; the steal effect moves it from -1 to -2,
     * so it succeeds once per unit. load sets it to skillPool.length - 3 when the pool has three
     * or more entries.
     */
    public byte specialCounter = -2;
    /**
     * Flat x,y lists: reach from markReach, the planned path, the attack selection area and the
     * effect area.
     */
    public int[] reachTiles;
    public int[] moveTiles;
    public int[] attackTiles;
    public int[] skillTiles;
    /**
     * Markers added to the board for the matching tile lists, kept so the hide methods can remove
     * exactly these.
     */
    private NodeMarker[] reachMarkers;
    private NodeMarker[] attackMarkers;
    private NodeMarker[] skillMarkers;
    /**
     * Exp values collected during the current action, kept largest first and summed with falling
     * weights by awardExp.
     */
    public Vector expGains = new Vector();
    /**
     * -1 idle, 0 hit animation, 1 miss animation, 2 recovery bar; set together with busy and
     * played out by update and draw.
     */
    public short stateCode = -1;
    public boolean busy = false;
    public byte shape = 0;
    /**
     * Role id; it selects the name, sprite, aura, overlay, growth row and a few special cases in
     * targeting and movement.
     */
    public short id;
    public boolean showIcon = false;
    public Sprite[] targetArrows = null;
    public boolean dead = false;
    public boolean dying = false;
    public Sprite hitAnim = null;
    public Sprite deathAnim = null;
    public Sprite auraSprite = null;
    public Sprite actionSprite = null;
    public Sprite aura = null;
    public Sprite effectSprite = null;
    /**
     * Neighbour offsets tried by astarPath, in the order +x, +y, -x, -y in tile coordinates.
     */
    public static final int[] DX = {1, 0, -1, 0};
    public static final int[] DY = {0, 1, 0, -1};
    /**
     * Vertical offset of the floating number, rising from -10 to -16 one pixel per tick.
     */
    public int floatY = -10;
    public boolean showHit = false;
    public boolean floating = false;
    /**
     * Hp bar state: start time of the width animation, current width out of 28 pixels, and the
     * hold ticks left once the number has risen.
     */
    public long hpBarStart = 0L;
    public int hpBarWidth = 28;
    public int hpBarTicks;
    /**
     * Bar images shared by all roles, loaded on first use by startHpBar.
     */
    public static Image hpBackImage = null;
    public static Image hpBarImage = null;
    public boolean showHpBar = false;
    /**
     * Running count of body frames advanced; update adds the frame difference each change.
     */
    public short animCounter = 0;

    /**
     * Maps a role id to its sprite resource through GameData's id conversion table.
     */
    private static short toSpriteId(int id) {
        return GameData.getIdConvertTarget((short) id);
    }

    /**
     * Returns the Frame asset registered as the id's extra entry, or null when the table reports
     * -1.
     */
    public static final Frame findCard(short id) {
        short miscId;
        if ((miscId = GameData.getIdConvertExtra(id)) != -1) {
            return (Frame) Asset.get(miscId);
        }
        return null;
    }

    /**
     * Drops the role's extra asset from ResourceCache so it is reloaded on next use, or a fixed
     * cache entry when the id has no extra asset.
     */
    public static final void removeCache(short id) {
        short miscId;
        if ((miscId = GameData.getIdConvertExtra(id)) != -1) {
            ResourceCache.cache.remove(new Integer(miscId));
        } else {
            ResourceCache.cache.remove(new Integer(168));
        }
    }

    /**
     * Evicts the cached resource of each learned skill; role.skills must already be set.
     */
    public static final void removeSkills(Role role) {
        for (int i = 0; i < role.skills.length; i++) {
            ResourceCache.cache.remove(new Integer(GameData.getSkillId((byte) role.skills[i])));
        }
    }

    /**
     * Evicts one cache entry per equip slot, including empty slots with id 0, using the key
     * GameData.getEventTypeId returns.
     */
    public static final void removeEquips(Role role) {
        for (int i = 0; i < role.equipIds.length; i++) {
            ResourceCache.cache.remove(new Integer(GameData.getEventTypeId((short) role.equipIds[i])));
        }
    }

    public Role() {
    }

    /**
     * Builds a unit from a flat parameter array laid out as: [1] level, [2] hp, [3] mp, [4] max
     * sp, [5] to [11] baseStats 0 to 6, five equip ids, a skill count followed by the skill ids,
     * two attack zone ids, a flag count followed by the flags, the shape, a reward block led by
     * its length, and the AI id as the last element. With null params only the overlay, aura,
     * name, screenPos and sprite are set up.
     */
    public Role(short id, short[] params) {
        this.id = id;
        // Ids whose high byte is 0x7F, 0x7D or 0x7E (32512 to 32767, 32000 to 32255, 32256 to
        // 32511) get a looping overlay sprite.
        if (id != 2 && id != 1) {
            if ((id & 65280) == 32512) {
                this.effectSprite = new Sprite(692, 0, 0);
                this.effectSprite.play(0, -1);
            } else if ((id & 65280) == 32000) {
                this.effectSprite = new Sprite(691, 0, 0);
                this.effectSprite.play(0, -1);
            } else if ((id & 65280) == 32256) {
                this.effectSprite = new Sprite(690, 0, 0);
                this.effectSprite.play(0, -1);
            }
        }
        setAura(this);
        this.name = new String(GameData.getIdConvertName(this.id));
        if (this.screenPos == null) {
            this.screenPos = new int[4];
        }
        if (params != null) {
            this.level = params[1];
            // Ids 257 to 304 start with 70 percent of the listed hp: params[2] = 500 gives 350 for
            // id 260 and 500 for id 100.
            this.hp = this.maxHp = (short) (params[2] * (id >= 257 && id <= 304 ? 70 : 100) / 100);
            this.mp = this.maxMp = params[3];
            this.sp = this.maxSp = params[4];
            // Current sp always starts at 20, whatever maxSp is; resetAll does the same.
            this.sp = 20;
            this.baseStats[0] = params[5];
            // Ids up to 10 have 50 taken off baseStats[1], which computeStats later halves, so 90
            // becomes 40 here and 20 in displayStats[1].
            this.baseStats[1] = (short) (params[6] - (this.id <= 10 ? 50 : 0));
            this.baseStats[2] = params[7];
            this.baseStats[3] = params[8];
            this.baseStats[4] = params[9];
            this.baseStats[5] = params[10];
            this.baseStats[6] = params[11];
            // Display stats must exist before rebuildEffects below, which reads displayStats[6] to
            // [9].
            computeStats(this);
            for (int i = 0; i < this.equipIds.length; ++i) {
                this.equipIds[i] = params[12 + i];
            }
            // index now points at the skill count: 12 plus the five equip slots gives 17.
            int index = 12 + this.equipIds.length;
            this.skillIds = new short[params[index]];
            index++;
            for (int i = 0; i < this.skillIds.length; ++i) {
                this.skillIds[i] = params[index + i];
            }
            index += this.skillIds.length;
            this.attackAnims = new short[2];
            this.attackAnims[0] = params[index];
            this.attackAnims[1] = params[index + 1];
            index += 2;
            this.attackFlags = new byte[params[index]];
            index++;
            for (int i = 0; i < this.attackFlags.length; ++i) {
                this.attackFlags[i] = (byte) params[index + i];
            }
            index += this.attackFlags.length;
            this.shape = (byte) params[index];
            index++;
            // params[index] is the length of the reward block after it: gold, exp value, passive
            // pair count, the pairs, then the skill pool. A length of 0 skips the block and keeps
            // the empty defaults.
            if (params[index] != 0) {
                this.stealableGold = params[index + 1] * 1;
                this.expValue = params[index + 2];
                if (params[index + 3] > 0) {
                    this.passiveSkills = new short[params[index + 3] * 2];
                    for (int i = 0; i < this.passiveSkills.length; ++i) {
                        this.passiveSkills[i] = params[index + 4 + i];
                    }
                }
                // The pool takes what is left of the block after the pairs and the three fixed
                // entries: a block length of 9 with 2 pairs gives 9 - 4 - 3 = 2 pool entries.
                this.skillPool = new short[params[index] - params[index + 3] * 2 - 2 - 1];
                for (int i = 0; i < this.skillPool.length; ++i) {
                    this.skillPool[i] = params[index + 4 + this.passiveSkills.length + i];
                }
                // Only units carrying gold start stealable.
                if (this.stealableGold >= 1) {
                    this.specialCounter = -1;
                } else {
                    this.specialCounter = -2;
                }
            }
            // The AI id is read from the final element, independent of the variable-length layout
            // before it.
            this.aiId = params[params.length - 1];
            this.expRatio = 100;
            // Bonuses must be filled before rebuildEffects, which adds them into finalStats;
            // updateSkills then fills skills and pendingSkills from the current level.
            applyEquipBonuses(this);
            rebuildEffects(this);
            updateSkills(this);
        }
        short place = toSpriteId(this.id);
        this.sprite = new Sprite(place, 0, 0);
    }

    /**
     * Derives stats from baseStats alone, writing the same values into displayStats and
     * finalStats[0] to [5]: [0] is baseStats[0], [1] half of baseStats[1], [2] and [3] copy
     * baseStats[3] and [4], [4] is a quarter of baseStats[2] and [5] that quarter plus 100.
     * Indices 6 to 9 go to displayStats only. Example: baseStats[2] = 60 gives [4] = 15 and [5] =
     * 115.
     */
    public static final void computeStats(Role role) {
        if (role.displayStats == null) {
            role.displayStats = new short[10];
        }
        role.displayStats[0] = role.finalStats[0] = role.baseStats[0];
        role.displayStats[1] = role.finalStats[1] = (short) (role.baseStats[1] / 2);
        role.displayStats[2] = role.finalStats[2] = role.baseStats[3];
        role.displayStats[3] = role.finalStats[3] = role.baseStats[4];
        role.displayStats[4] = role.finalStats[4] = (short) (role.baseStats[2] / 4);
        role.displayStats[5] = role.finalStats[5] = (short) (role.finalStats[4] + 100);
        role.displayStats[6] = role.baseStats[5];
        role.displayStats[7] = role.baseStats[6];
        role.displayStats[8] = role.maxHp;
        role.displayStats[9] = role.maxMp;
        // baseStats[7] sums displayStats 0, 1, 4 and 5 and baseStats[8] sums 2 and 3, each capped
        // at 9999.
        role.baseStats[7] = (short) (role.displayStats[0] + role.displayStats[1] + role.displayStats[4] + role.displayStats[5]);
        role.baseStats[7] = role.baseStats[7] > 9999 ? 9999 : role.baseStats[7];
        role.baseStats[8] = (short) (role.displayStats[2] + role.displayStats[3]);
        role.baseStats[8] = role.baseStats[8] > 9999 ? 9999 : role.baseStats[8];
    }

    /**
     * Ids 257 and 272 to 287 get one looping aura sprite, 304 to 319 another and 320 to 511 a
     * third; all other ids keep aura null.
     */
    private static void setAura(Role role) {
        if (role.id != 257 && (role.id >= 288 || role.id <= 271)) {
            if (role.id < 320 && role.id > 303) {
                role.aura = new Sprite(665, 0, 0);
                role.aura.play(0, -1);
                return;
            } else {
                if (role.id < 512 && role.id > 319) {
                    role.aura = new Sprite(666, 0, 0);
                    role.aura.play(0, -1);
                }
            }
        } else {
            role.aura = new Sprite(668, 0, 0);
            role.aura.play(0, -1);
        }
    }

    /**
     * Recomputes the pixel position and the screenPos cache from the tile and facing; screenPos[0]
     * becomes tileY * board.height + tileX and screenPos[1] is 2, the mirror transform, for odd
     * facings.
     */
    public static final void updateScreenPos(Role role, Battle battle) {
        role.pixelX = battle.board.tileToPixelX(role.tileX, role.tileY);
        role.pixelY = battle.board.tileToPixelY(role.tileX, role.tileY);
        if (role.screenPos == null) {
            role.screenPos = new int[4];
        }
        role.screenPos[0] = role.tileY * battle.board.height + role.tileX;
        role.screenPos[1] = role.direction % 2 != 0 ? 2 : 0;
        role.screenPos[2] = role.pixelX;
        role.screenPos[3] = role.pixelY;
    }

    /**
     * Sets tile and facing without touching the pixel position or the board; the sequence played
     * is offset + direction / 2.
     */
    public static final void setPosition(Role role, short tileX, short tileY, int offset, short direction) {
        role.tileX = tileX;
        role.tileY = tileY;
        role.direction = direction;
        role.sprite.play(offset + direction / 2, -1);
    }

    /**
     * Rebuilds bonuses from scratch over the five equip slots, skipping empty ones (id 0). Effect
     * kinds 1 to 10 add up across slots, so two items with kind 3 and values 5 and 7 give
     * bonuses[2] = 12. Kinds above 10 overwrite their slot with the first value, or 1 when the
     * item lists none, so the last slot in order wins.
     */
    public static final void applyEquipBonuses(Role role) {
        for (int i = 0; i < role.bonuses.length; ++i) {
            role.bonuses[i] = 0;
        }
        for (int i = 0; i < role.equipIds.length; ++i) {
            if (role.equipIds[i] != 0) {
                short[] kinds = GameData.getEquipEffectKinds((short) role.equipIds[i]);
                short[][] values = GameData.getEquipEffectValues((short) role.equipIds[i]);
                for (int j = 0; j < kinds.length; ++j) {
                    if (kinds[j] != 0) {
                        if (kinds[j] <= 10) {
                            role.bonuses[kinds[j] - 1] += values[j][0];
                        } else {
                            role.bonuses[kinds[j] - 1] = values[j] != null && values[j].length != 0 ? values[j][0] : 1;
                        }
                    }
                }
                // ids above 65535 carry extra stats registered at runtime
                if (role.equipIds[i] > 65535) {
                    // Each runtime entry is {equip id, amount added to bonuses[0], values copied
                    // into bonuses[30] onward}; a matching entry overwrites those slots rather
                    // than adding to them.
                    for (int j = 0; j < ItemEffectManager.itemStats.size(); ++j) {
                        int[] stats;
                        if ((stats = (int[]) ItemEffectManager.itemStats.elementAt(j))[0] == role.equipIds[i]) {
                            role.bonuses[0] += stats[1];
                            for (int k = 2; k < stats.length; ++k) {
                                role.bonuses[30 + k - 2] = stats[k];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the skills whose required level the role has reached, and separately those reached
     * since prevStats[0], the level before the last exp gain. When the learned count is unchanged
     * it returns before touching skills or pendingSkills, so a level up that reaches no new skill
     * leaves both as they were.
     */
    public static final void updateSkills(Role role) {
        if (role.skillIds != null) {
            short[] learned = new short[role.skillIds.length];
            int count = 0;
            Vector newSkills = new Vector();
            for (int i = 0; i < role.skillIds.length; ++i) {
                byte requiredLevel = GameData.getRoleState(role.skillIds[i]);
                // A skill requiring level 4 is new after leveling from 3 to 5 but not after 4 to
                // 5. At creation prevStats[0] is still 0, so every reached skill requiring level 1
                // or more counts as new.
                if (role.prevStats[0] < requiredLevel && role.level >= requiredLevel) {
                    newSkills.addElement(new Short(role.skillIds[i]));
                }
                if (role.level >= requiredLevel) {
                    learned[count] = role.skillIds[i];
                    count++;
                }
            }
            // Only the count is compared, not the ids.
            if (role.skills != null && role.skills.length == count) {
                return;
            }
            role.skills = null;
            role.skills = new short[count];
            for (int i = 0; i < role.skills.length; ++i) {
                role.skills[i] = learned[i];
            }
            // pendingSkills is replaced only when something new was reached; otherwise the
            // previous list stays.
            if (newSkills.size() != 0) {
                pendingSkills = null;
                pendingSkills = new short[newSkills.size()];
                for (int i = 0; i < pendingSkills.length; ++i) {
                    pendingSkills[i] = ((Short) newSkills.elementAt(i)).shortValue();
                }
            }
        }
    }

    /**
     * Recomputes finalStats from baseStats, the timed modifiers and the equipment bonuses, then
     * rebuilds the cycling status sprites. It must run after any change to statusTimers,
     * equipStats or bonuses for that change to reach combat values.
     */
    public static final void rebuildEffects(Role role) {
        for (int i = 0; i < role.statBonus.length; ++i) {
            // Column 0 raises and column 1 lowers: a +12 raise with a -5 lowering and no
            // equipBonus gives statBonus 7.
            role.statBonus[i] = (short) (role.equipStats[i][0] - role.equipStats[i][1] + role.equipBonus[i]);
        }
        role.finalStats[0] = (short) (role.baseStats[0] + role.statBonus[0] + role.bonuses[0]);
        // Modifiers are added before halving or quartering, as computeStats scales, and bonuses
        // after: baseStats[1] 40, statBonus[1] 10 and bonuses[1] 3 give 50 / 2 + 3 = 28.
        role.finalStats[1] = (short) ((role.baseStats[1] + role.statBonus[1]) / 2 + role.bonuses[1]);
        role.finalStats[2] = (short) (role.baseStats[3] + role.statBonus[3] + role.bonuses[2]);
        role.finalStats[3] = (short) (role.statBonus[4] + role.baseStats[4] + role.bonuses[3]);
        role.finalStats[4] = (short) ((role.baseStats[2] + role.statBonus[2]) / 4 + role.bonuses[4]);
        role.finalStats[5] = (short) ((role.baseStats[2] + role.statBonus[2]) / 4 + 100 + role.bonuses[5]);
        // Indices 6 to 9 start from displayStats, so computeStats must have run; timed modifiers
        // do not affect them.
        role.finalStats[6] = (short) (role.displayStats[6] + role.bonuses[6]);
        role.finalStats[7] = (short) (role.displayStats[7] + role.bonuses[7]);
        role.finalStats[8] = (short) (role.displayStats[8] + role.bonuses[8]);
        role.finalStats[9] = (short) (role.displayStats[9] + role.bonuses[9]);
        Sprite effect;
        // Old sprites are disposed before the list is emptied, so each rebuild starts from a fresh
        // set.
        if (role.effects != null) {
            for (int i = 0; i < role.effects.size(); ++i) {
                effect = (Sprite) role.effects.elementAt(i);
                effect.dispose();
            }
            role.effects.removeAllElements();
        } else {
            role.effects = new Vector();
        }
        for (int i = 0; i < role.statusTimers.length; ++i) {
            if (role.statusTimers[i] != 0) {
                effect = new Sprite(statusIds[i], 0, 0);
                role.effects.addElement(effect);
            }
        }
        // Only the first five stat rows have modifier sprites; entry (i, j) uses buffIds[i * 2 +
        // j], so raising and lowering the same stat show different sprites.
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < role.equipStats[i].length; ++j) {
                if (role.equipStats[i][j] != 0) {
                    effect = new Sprite(buffIds[i * role.equipStats[i].length + j], 0, 0);
                    role.effects.addElement(effect);
                }
            }
        }
        // The cycle restarts at its first sprite on every rebuild, and effectTime starts the
        // one-second spacing that update uses.
        if (role.effects.size() != 0) {
            role.effectIndex = 0;
            effect = (Sprite) role.effects.elementAt(0);
            effect.play(0, 3);
            role.effectTime = System.currentTimeMillis();
        }
    }

    /**
     * Ends one turn: each status timer and each modifier's turn count drops by one without going
     * below 0, and a modifier whose count is 0 loses its value. A modifier applied for 3 turns is
     * gone after the third call.
     */
    public static final void tickStatus(Role role) {
        for (int i = 0; i < role.statusTimers.length; ++i) {
            role.statusTimers[i] = (byte) (role.statusTimers[i] - 1 < 0 ? 0 : role.statusTimers[i] - 1);
        }
        for (int i = 0; i < role.equipStats.length; ++i) {
            for (int j = 0; j < role.equipStats[i].length; ++j) {
                role.equipTurns[i][j] = (short) (role.equipTurns[i][j] - 1 < 0 ? 0 : role.equipTurns[i][j] - 1);
                if (role.equipTurns[i][j] == 0) {
                    role.equipStats[i][j] = 0;
                }
            }
        }
        rebuildEffects(role);
    }

    public static final void removeFromMap(Role role, Battle battle) {
        battle.board.removeMarker(role);
    }

    /**
     * Same as removeFromMap but does nothing when the battle has no board.
     */
    public static final void removeFromMapIfPresent(Role role, Battle battle) {
        if (battle.board != null) {
            battle.board.removeMarker(role);
        }
    }

    /**
     * Hands the role to the board's relayObject; the movement code calls it whenever the role's
     * tile changes.
     */
    public static final void placeOnMap(Role role, Battle battle) {
        battle.board.relayObject(role);
    }

    /**
     * Plans a straight move with no cost or obstacle check; moveTiles is null when the destination
     * shares neither row nor column with the role. Resetting pathIndex and stepIndex makes
     * stepPath start at the first segment.
     */
    public static final void planMove(Role role, int desX, int desY) {
        role.pathIndex = 0;
        role.stepIndex = 0;
        role.moveTiles = straightLine(role.tileX, role.tileY, desX, desY);
    }

    /**
     * Plans a move through findPath, which applies the role's own movement budget; moveTiles is
     * null when no path fits.
     */
    public static final void planMoveTo(Role role, Battle battle, int desX, int desY, Hashtable occupied) {
        role.pathIndex = 0;
        role.stepIndex = 0;
        role.moveTiles = findPath(role, battle, new int[]{role.tileX, role.tileY}, new int[]{desX, desY}, occupied);
    }

    /**
     * Plans a move through astarPath with an explicit cost budget instead of the movement stat.
     */
    public static final void planMoveSkill(Role role, Battle battle, int desX, int desY, Hashtable occupied, short skillRange) {
        role.pathIndex = 0;
        role.stepIndex = 0;
        role.moveTiles = astarPath(role, battle, new int[]{role.tileX, role.tileY}, new int[]{desX, desY}, occupied, skillRange);
    }

    /**
     * Advances movement by one frame and returns true while frames remain. moveTiles holds n tiles
     * as 2n ints and so n - 1 segments, each played over pathX.length frames. For a three-tile
     * path (6 ints) the call that finishes the second segment returns false.
     */
    public static final boolean stepPath(Role role, int[] moveTiles, Battle battle, int offset) {
        if (moveTiles != null && battle != null) {
            // Already at the last tile: nothing left to play.
            if (role.pathIndex == moveTiles.length / 2 - 1) {
                return false;
            }
            // At the start of each segment the per-frame pixel positions and the facing are
            // recomputed from the heights of the two tiles.
            if (role.stepIndex == 0) {
                computePathDirs(role, moveTiles, battle);
                // Hops and level steps with other than two frames toggle the walk frame between 1
                // and 3; with two frames an odd frame is reset to 0 before the cycling below.
                if (role.pathX.length != 2) {
                    role.moveDir = role.moveDir == 1 ? (byte) 3 : (byte) 1;
                } else {
                    role.moveDir = role.moveDir % 2 > 0 ? (byte) 0 : role.moveDir;
                }
            }
            if (role.stepIndex < role.pathX.length) {
                role.pixelX = role.pathX[role.stepIndex];
                role.pixelY = role.pathY[role.stepIndex];
                role.screenPos[2] = role.pixelX;
                role.screenPos[3] = role.pixelY;
                // the tile switches early when moving towards higher coordinates, halfway otherwise
                if (role.stepIndex == 0) {
                    if (role.tileX < moveTiles[role.pathIndex * 2 + 2] || role.tileY < moveTiles[role.pathIndex * 2 + 3]) {
                        // screenPos[0] and the board registration change together with the tile,
                        // so lookups by tile index find the role at its new tile.
                        role.tileX = moveTiles[role.pathIndex * 2 + 2];
                        role.tileY = moveTiles[role.pathIndex * 2 + 3];
                        role.screenPos[0] = battle.board.tileIndex(role.tileX, role.tileY);
                        placeOnMap(role, battle);
                    }
                } else if (role.stepIndex == role.pathX.length / 2
                        && (role.tileX > moveTiles[role.pathIndex * 2 + 2] || role.tileY > moveTiles[role.pathIndex * 2 + 3])) {
                    // With two frames per step the halfway frame is stepIndex 1; with four it is
                    // 2.
                    role.tileX = moveTiles[role.pathIndex * 2 + 2];
                    role.tileY = moveTiles[role.pathIndex * 2 + 3];
                    role.screenPos[0] = battle.board.tileIndex(role.tileX, role.tileY);
                    placeOnMap(role, battle);
                }
                // With two frames the walk frame advances 0, 1, 2, 3 cyclically every frame;
                // otherwise the frame chosen at segment start is held.
                if (role.pathX.length == 2) {
                    role.moveDir = (byte) ((1 + role.moveDir) % 4);
                    role.sprite.setSequence(offset + role.direction / 2, role.moveDir);
                } else {
                    role.sprite.setSequence(offset + role.direction / 2, role.moveDir);
                }
                role.stepIndex++;
            }
            // After the last frame, move on to the next segment; the next call rebuilds pathX and
            // pathY for it.
            if (role.stepIndex == role.pathX.length) {
                role.pathIndex++;
                role.stepIndex = 0;
            }
            if (role.pathIndex == moveTiles.length / 2 - 1) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills pathX and pathY with the pixel position of each frame of the step from pair pathIndex
     * to the next. Facings 0 and 1 move down the screen and 2 and 3 up; a change in height uses
     * four fixed hop offsets, while a level step uses moveRange frames spread evenly over half a
     * tile height.
     */
    private static void computePathDirs(Role role, int[] moveTiles, Battle battle) {
        role.direction = pathDirection(role, moveTiles);
        if (role.direction != 3 && role.direction != 2) {
            if (role.direction == 0 || role.direction == 1) {
                int climb;
                // climb is the next tile's height minus the current one. For these facings a drop
                // uses offsets -4, 0, 8, 16 and a rise -4, -8, -4, 0.
                if ((climb = battle.heightAt(moveTiles[role.pathIndex * 2 + 2], moveTiles[role.pathIndex * 2 + 3])
                        - battle.heightAt(moveTiles[role.pathIndex * 2], moveTiles[role.pathIndex * 2 + 1])) < 0) {
                    role.pathX = new int[4];
                    role.pathY = new int[4];
                    role.pathY[0] = role.pixelY - 4;
                    role.pathY[1] = role.pixelY - 0;
                    role.pathY[2] = role.pixelY + 8;
                    role.pathY[3] = role.pixelY + 16;
                } else if (climb <= 0) {
                    // Level step: with moveRange 2 and a halfTileHeight of 16 the frames land at
                    // +8 and +16.
                    role.pathX = new int[role.moveRange];
                    role.pathY = new int[role.moveRange];
                    int step = battle.board.halfTileHeight / role.pathY.length;
                    for (int i = 1; i <= role.pathY.length; ++i) {
                        role.pathY[i - 1] = role.pixelY + step * i;
                    }
                } else {
                    role.pathX = new int[4];
                    role.pathY = new int[4];
                    role.pathY[0] = role.pixelY - 4;
                    role.pathY[1] = role.pixelY - 8;
                    role.pathY[2] = role.pixelY - 4;
                    role.pathY[3] = role.pixelY;
                }
            }
        } else {
            int climb;
            // For facings 2 and 3 a drop uses -4, -8, -4, 0 and a rise climbs to -18 and settles
            // at -16.
            if ((climb = battle.heightAt(moveTiles[role.pathIndex * 2 + 2], moveTiles[role.pathIndex * 2 + 3])
                    - battle.heightAt(moveTiles[role.pathIndex * 2], moveTiles[role.pathIndex * 2 + 1])) < 0) {
                role.pathX = new int[4];
                role.pathY = new int[4];
                role.pathY[0] = role.pixelY - 4;
                role.pathY[1] = role.pixelY - 8;
                role.pathY[2] = role.pixelY - 4;
                role.pathY[3] = role.pixelY;
            } else if (climb <= 0) {
                role.pathX = new int[role.moveRange];
                role.pathY = new int[role.moveRange];
                int step = battle.board.halfTileHeight / role.pathY.length;
                for (int i = 1; i <= role.pathY.length; ++i) {
                    role.pathY[i - 1] = role.pixelY - step * i;
                }
            } else {
                role.pathX = new int[4];
                role.pathY = new int[4];
                role.pathY[0] = role.pixelY - 8;
                role.pathY[1] = role.pixelY - 18;
                role.pathY[2] = role.pixelY - 18;
                role.pathY[3] = role.pixelY - 16;
            }
        }

        // Horizontal frames: facings 1 and 3 move right by half a tile width, 0 and 2 left. When
        // the width does not divide evenly the last frame is snapped to the edge: halfTileWidth 15
        // over 4 frames gives steps of 3 and a last frame of 15 instead of 12.
        if (role.direction == 3 || role.direction == 1) {
            int step = battle.board.halfTileWidth / role.pathX.length;
            for (int i = 1; i <= role.pathX.length; ++i) {
                role.pathX[i - 1] = role.pixelX + step * i;
            }
            if (battle.board.halfTileWidth % role.pathX.length != 0) {
                role.pathX[role.pathX.length - 1] = role.pixelX + battle.board.halfTileWidth;
            }
            return;
        }
        if (role.direction == 0 || role.direction == 2) {
            int step = -battle.board.halfTileWidth / role.pathX.length;
            for (int i = 1; i <= role.pathX.length; ++i) {
                role.pathX[i - 1] = role.pixelX + step * i;
            }
            if (battle.board.halfTileWidth % role.pathX.length != 0) {
                role.pathX[role.pathX.length - 1] = role.pixelX - battle.board.halfTileWidth;
            }
        }
    }

    /**
     * Facing of the segment starting at pathIndex: x decreasing gives 2, x increasing 1, y
     * decreasing 3, y increasing 0, and equal tiles -1. Paths from astarPath and straightLine
     * change one axis per segment, so exactly one test decides.
     */
    private static short pathDirection(Role role, int[] path) {
        int nextX = path[role.pathIndex * 2 + 2];
        int nextY = path[role.pathIndex * 2 + 3];
        int curX = path[role.pathIndex * 2];
        int curY = path[role.pathIndex * 2 + 1];
        int dx = nextX - curX;
        int dy = nextY - curY;
        if (dx < 0) {
            return 2;
        } else if (dx > 0) {
            return 1;
        } else if (dy < 0) {
            return 3;
        } else if (dy > 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Facing toward a target along the dominant axis. On exact diagonals the sign of x picks
     * between two facings and dy breaks the tie, and the role's own tile keeps the current facing.
     * Target 3 right and 1 down gives 1, 2 right and 2 up gives 3, 2 left and 2 down gives 0.
     */
    public static final short directionTo(Role role, int targetX, int targetY) {
        int dx = targetX - role.tileX;
        int dy = targetY - role.tileY;
        int diff;
        if ((diff = Math.abs(dx) - Math.abs(dy)) > 0) {
            return (short) (dx > 0 ? 1 : 2);
        }
        if (diff < 0) {
            return (short) (dy > 0 ? 0 : 3);
        }
        if (dx > 0) {
            return (short) (dy > 0 ? 1 : 3);
        }
        if (dx < 0) {
            return (short) (dy > 0 ? 0 : 2);
        }
        return role.direction;
    }

    public static final short faceTowards(Role role, int targetX, int targetY) {
        role.direction = directionTo(role, targetX, targetY);
        return role.direction;
    }

    /**
     * Moves the role outright: tile, pixel position, tile index and board registration are all
     * updated, unlike setPosition.
     */
    public static final void setTile(Role role, Battle battle, int tileX, int tileY) {
        role.tileX = tileX;
        role.tileY = tileY;
        role.pixelX = battle.board.tileToPixelX(tileX, tileY);
        role.pixelY = battle.board.tileToPixelY(tileX, tileY);
        role.screenPos[0] = battle.board.tileIndex(tileX, tileY);
        placeOnMap(role, battle);
        role.screenPos[2] = role.pixelX;
        role.screenPos[3] = role.pixelY;
    }

    /**
     * Computes every tile reachable with baseStats[6] and adds a kind 1 marker per tile, offset
     * -14, -7 from the tile's pixel position. Call clearHighlight before marking again, because
     * reachMarkers is replaced and only the markers it lists get removed.
     */
    public static final void markReach(Role role, Battle battle, Hashtable occupied) {
        role.reachTiles = findRoute(role, battle, new int[]{role.tileX, role.tileY}, role.baseStats[6], occupied);

        if (role.reachTiles != null) {
            NodeMarker[] markers = new NodeMarker[role.reachTiles.length / 2];
            role.reachMarkers = markers;
            for (int i = 0; i < markers.length; ++i) {
                short tileId = battle.board.tileIndex(role.reachTiles[i * 2], role.reachTiles[i * 2 + 1]);
                short pixelX = (short) (battle.board.tileToPixelX(role.reachTiles[i * 2], role.reachTiles[i * 2 + 1]) - 14);
                short pixelY = (short) (battle.board.tileToPixelY(role.reachTiles[i * 2], role.reachTiles[i * 2 + 1]) - 7);
                markers[i] = new NodeMarker((byte) 1, tileId, pixelX, pixelY, (short) 0, (short) 0, (short) 0, (short) 1, (short) 1);
                battle.board.addMarker(markers[i]);
            }
        }
    }

    /**
     * Forgets the reach tiles and removes their markers; a null role is ignored.
     */
    public static final void clearHighlight(Role role, Battle battle) {
        if (role == null) {
            return;
        }
        role.reachTiles = null;
        if (role.reachMarkers != null) {
            for (int i = 0; i < role.reachMarkers.length; ++i) {
                battle.board.removeMarker(role.reachMarkers[i]);
            }

            role.reachMarkers = null;
        }

    }

    /**
     * Builds the selection area of the current action around the role's tile from range bytes 0 to
     * 2 and marks each on-board tile with a kind 2 marker. It does nothing while attackTiles is
     * set, so hideAttackRange must run before the area changes, for example after a move or a new
     * action choice.
     */
    public static final void markAttackArea(Role role, Battle battle) {
        if (role.attackTiles == null) {
            byte[] rangeInfo = null;
            rangeInfo = getRangeInfo(role, role.actionId);
            role.attackTiles = tilesInRange(role, rangeInfo[0], rangeInfo[1], rangeInfo[2], role.tileX, role.tileY);
            NodeMarker[] markers = new NodeMarker[role.attackTiles.length / 2];
            role.attackMarkers = markers;

            for (int i = 0; i < markers.length; ++i) {
                // Off-board tiles get no marker and leave their slot in attackMarkers null.
                if (!battle.isOffBoard(role.attackTiles[i * 2], role.attackTiles[i * 2 + 1])) {
                    short tileId = battle.board.tileIndex(role.attackTiles[i * 2], role.attackTiles[i * 2 + 1]);
                    short pixelX = (short) (battle.board.tileToPixelX(role.attackTiles[i * 2], role.attackTiles[i * 2 + 1]) - 14);
                    short pixelY = (short) (battle.board.tileToPixelY(role.attackTiles[i * 2], role.attackTiles[i * 2 + 1]) - 7);
                    markers[i] = new NodeMarker((byte) 2, tileId, pixelX, pixelY, (short) 0, (short) 0, (short) 0, (short) 0, (short) 1);
                    battle.board.addMarker(markers[i]);
                }
            }
        }

    }

    /**
     * Clears the selection tiles, which also makes getTargets return null until the area is marked
     * again.
     */
    public static final void hideAttackRange(Role role, Battle battle) {
        role.attackTiles = null;
        if (role.attackMarkers != null) {
            for (int i = 0; i < role.attackMarkers.length; ++i) {
                battle.board.removeMarker(role.attackMarkers[i]);
            }

            role.attackMarkers = null;
        }

    }

    /**
     * Marks the effect area (range bytes 3 to 5) centred on the chosen tile with kind 3 markers.
     * skillTiles is rebuilt on every call, but skillMarkers is replaced, so hideEffectArea should
     * run before the next call.
     */
    public static final void showAreaAt(Role role, Battle battle, int tileX, int tileY) {
        byte[] rangeInfo = null;
        rangeInfo = getRangeInfo(role, role.actionId);
        role.skillTiles = null;
        role.skillTiles = tilesInRange(role, rangeInfo[3], rangeInfo[4], rangeInfo[5], tileX, tileY);
        NodeMarker[] markers = new NodeMarker[role.skillTiles.length / 2];
        role.skillMarkers = markers;

        for (int i = 0; i < markers.length; ++i) {
            if (!battle.isOffBoard(role.skillTiles[i * 2], role.skillTiles[i * 2 + 1])) {
                short tileId = battle.board.tileIndex(role.skillTiles[i * 2], role.skillTiles[i * 2 + 1]);
                short pixelX = (short) (battle.board.tileToPixelX(role.skillTiles[i * 2], role.skillTiles[i * 2 + 1]) - 14);
                short pixelY = (short) (battle.board.tileToPixelY(role.skillTiles[i * 2], role.skillTiles[i * 2 + 1]) - 7);
                markers[i] = new NodeMarker((byte) 3, tileId, pixelX, pixelY, (short) 0, (short) 0, (short) 0, (short) 0, (short) 1);
                battle.board.addMarker(markers[i]);
            }
        }

    }

    public static final void hideEffectArea(Role role, Battle battle) {
        if (role.skillMarkers != null) {
            for (int i = 0; i < role.skillMarkers.length; ++i) {
                battle.board.removeMarker(role.skillMarkers[i]);
            }

            role.skillMarkers = null;
        }

    }

    /**
     * Decides whether a tile in range can actually be struck. Any action other than the basic
     * attack passes. For the basic attack the target must be on the current map and differ in
     * height from the start tile by less than 2, except that ids 5 and 8 (among ids up to 255)
     * and, above 255, shapes 4 and 5 skip both checks. A null role never hits.
     */
    private static boolean canHit(Role role, int startX, int startY, int targetX, int targetY) {
        if (role != null) {
            if (role.actionId != 0) {
                return true;
            }

            if (role.id <= 255) {
                if (role.id != 5 && role.id != 8) {
                    if (GameMain.currentMap.isOffBoard(targetX, targetY)) {
                        return false;
                    }

                    // Heights 3 and 4 differ by 1 and pass; 3 and 5 differ by 2 and fail.
                    if (Math.abs(GameMain.currentMap.heightAt(startX, startY) - GameMain.currentMap.heightAt(targetX, targetY)) >= 2) {
                        return false;
                    }
                }
            } else if (role.shape != 4 && role.shape != 5) {
                if (GameMain.currentMap.isOffBoard(targetX, targetY)) {
                    return false;
                }

                if (Math.abs(GameMain.currentMap.heightAt(startX, startY) - GameMain.currentMap.heightAt(targetX, targetY)) >= 2) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Lists the tiles of a shape around a centre as flat x,y pairs: 0 is a diamond ring by
     * Manhattan distance, 1 a square ring by the larger axis distance, 2 a cross along the axes, 3
     * a line in the role's facing. Tiles failing canHit stay in the list as -1, -1, so the length
     * depends only on shape and ranges. An unknown kind, or max below min for shapes 1 to 3,
     * returns null.
     */
    public static final int[] tilesInRange(Role role, byte kind, int minRange, int maxRange, int centerX, int centerY) {
        int[] attackTiles = null;
        int index;
        int dx;
        int dy;
        int total;

        switch (kind) {
            case 0:
                // Tiles at distance d number 4d, so distances min to max add up to (max - min +
                // 1)(max + min) * 2, plus the centre when min is 0; min 1 and max 2 give 12 tiles.
                attackTiles = new int[((maxRange - minRange + 1) * (maxRange + minRange) * 2 + (minRange == 0 ? 1 : 0)) * 2];
                dx = 0;
                dy = -maxRange;
                // total is the size of the full diamond, 2 * max * (max + 1) + 1, which is 13 for
                // max 2; the walk below covers it row by row from the top tip.
                total = (maxRange + 1) * maxRange * 2 + 1;
                index = 0;

                for (int i = 0; i < total; ++i) {
                    if (Math.abs(dx) + Math.abs(dy) >= minRange && Math.abs(dx) + Math.abs(dy) <= maxRange) {
                        attackTiles[index * 2] = centerX + dx;
                        attackTiles[index * 2 + 1] = centerY + dy;
                        if (!canHit(role, centerX, centerY, attackTiles[index * 2], attackTiles[index * 2 + 1])) {
                            attackTiles[index * 2] = -1;
                            attackTiles[index * 2 + 1] = -1;
                        }

                        ++index;
                    }

                    // At the right edge of a row, step down a row and jump to its left edge, dx =
                    // |dy| - max. For max 2 the rows dy = -2 to 2 have widths 1, 3, 5, 3, 1.
                    if (Math.abs(dx) + Math.abs(dy) == maxRange && dx >= 0) {
                        dx = Math.abs(++dy) - maxRange;
                    } else {
                        ++dx;
                    }
                }
                break;
            case 1:
                int tileSize;
                if (maxRange >= minRange) {
                    if (maxRange == 0) {
                        attackTiles = new int[]{centerX, centerY};
                    } else {
                        // (r + r(r - 1) / 2) * 8 + 1 equals (2r + 1)^2, the tiles in a square of
                        // radius r. The inner square of radius min - 1 is subtracted, so min 1 and
                        // max 2 give 25 - 1 = 24 tiles; min 0 subtracts nothing.
                        tileSize = minRange == 0 ? 0 : (minRange - 1 + (minRange - 1) * (minRange - 1 - 1) / 2) * 8 + 1;
                        attackTiles = new int[((maxRange + maxRange * (maxRange - 1) / 2) * 8 + 1 - tileSize) * 2];
                        // Scan the full bounding square row by row and keep the tiles inRange
                        // accepts; obstacles are checked by canHit afterwards, not by inRange.
                        total = (maxRange * 2 + 1) * (maxRange * 2 + 1);
                        dx = -maxRange;
                        dy = -maxRange;
                        index = 0;

                        for (int i = 0; i < total; ++i) {
                            if (inRange(role, kind, (byte) minRange, (byte) maxRange, centerX, centerY, centerX + dx, centerY + dy, false)) {
                                attackTiles[index * 2] = centerX + dx;
                                attackTiles[index * 2 + 1] = centerY + dy;
                                if (!canHit(role, centerX, centerY, attackTiles[index * 2], attackTiles[index * 2 + 1])) {
                                    attackTiles[index * 2] = -1;
                                    attackTiles[index * 2 + 1] = -1;
                                }

                                ++index;
                            }

                            ++dx;
                            if (dx > maxRange) {
                                dx = -maxRange;
                                ++dy;
                            }
                        }
                    }
                }
                break;
            case 2:
                if (maxRange >= minRange) {
                    if (maxRange == 0) {
                        attackTiles = new int[]{centerX, centerY};
                    } else {
                        // Each arm holds max - min + 1 tiles; with min 0 the centre would be
                        // counted by all four arms, hence minus 3. Min 0 and max 2 give 9 tiles.
                        attackTiles = new int[((maxRange - minRange + 1) * 4 - (minRange == 0 ? 3 : 0)) * 2];
                        total = (maxRange * 2 + 1) * (maxRange * 2 + 1);
                        dx = -maxRange;
                        dy = -maxRange;
                        index = 0;

                        for (int i = 0; i < total; ++i) {
                            if (inRange(role, kind, (byte) minRange, (byte) maxRange, centerX, centerY, centerX + dx, centerY + dy, false)) {
                                attackTiles[index * 2] = centerX + dx;
                                attackTiles[index * 2 + 1] = centerY + dy;
                                if (!canHit(role, centerX, centerY, attackTiles[index * 2], attackTiles[index * 2 + 1])) {
                                    attackTiles[index * 2] = -1;
                                    attackTiles[index * 2 + 1] = -1;
                                }

                                ++index;
                            }

                            ++dx;
                            if (dx > maxRange) {
                                dx = -maxRange;
                                ++dy;
                            }
                        }
                    }
                }
                break;
            case 3:
                if (maxRange >= minRange) {
                    if (maxRange == 0) {
                        attackTiles = new int[]{centerX, centerY};
                    } else {
                        // The line holds max - min + 1 tiles starting min past the centre. Its
                        // facing is taken from the role's tile toward the centre, so when the
                        // centre is the role's own tile the current facing is used.
                        attackTiles = new int[(maxRange - minRange + 1) * 2];
                        switch (directionTo(role, centerX, centerY)) {
                            case 0:
                                for (dx = 0; dx < attackTiles.length / 2; ++dx) {
                                    attackTiles[dx * 2] = centerX;
                                    attackTiles[dx * 2 + 1] = centerY + minRange + dx;
                                    if (!canHit(role, centerX, centerY, attackTiles[dx * 2], attackTiles[dx * 2 + 1])) {
                                        attackTiles[dx * 2] = -1;
                                        attackTiles[dx * 2 + 1] = -1;
                                    }
                                }
                                break;
                            case 1:
                                for (dx = 0; dx < attackTiles.length / 2; ++dx) {
                                    attackTiles[dx * 2] = centerX + minRange + dx;
                                    attackTiles[dx * 2 + 1] = centerY;
                                    if (!canHit(role, centerX, centerY, attackTiles[dx * 2], attackTiles[dx * 2 + 1])) {
                                        attackTiles[dx * 2] = -1;
                                        attackTiles[dx * 2 + 1] = -1;
                                    }
                                }
                                break;
                            case 2:
                                for (dx = 0; dx < attackTiles.length / 2; ++dx) {
                                    attackTiles[dx * 2] = centerX - minRange - dx;
                                    attackTiles[dx * 2 + 1] = centerY;
                                    if (!canHit(role, centerX, centerY, attackTiles[dx * 2], attackTiles[dx * 2 + 1])) {
                                        attackTiles[dx * 2] = -1;
                                        attackTiles[dx * 2 + 1] = -1;
                                    }
                                }
                                break;
                            case 3:
                                for (dx = 0; dx < attackTiles.length / 2; ++dx) {
                                    attackTiles[dx * 2] = centerX;
                                    attackTiles[dx * 2 + 1] = centerY - minRange - dx;
                                    if (!canHit(role, centerX, centerY, attackTiles[dx * 2], attackTiles[dx * 2 + 1])) {
                                        attackTiles[dx * 2] = -1;
                                        attackTiles[dx * 2 + 1] = -1;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }

        return attackTiles;
    }

    /**
     * Returns six range bytes: selection shape, min and max, then effect-area shape, min and max.
     * Basic attacks use attackFlags and skills the GameData table. Items get a diamond whose min
     * is 1 when flag bit 16 is clear and whose max is 1 when bit 64 or 128 is set. When min would
     * exceed max, as with none of these bits, the range falls back to 0 to 1, the own tile and its
     * four neighbours. The effect area of an item is always the aimed tile alone.
     */
    public static final byte[] getRangeInfo(Role role, short actionId) {
        byte[] rangeInfo = null;
        if (actionId == 0) {
            rangeInfo = role.attackFlags;
        } else if (actionId < 4096) {
            rangeInfo = GameData.getRoleIcons(actionId);
        } else {
            short flags = GameData.getItemLevel(actionId);
            byte minRange = 0;
            if ((flags & 16) == 0) {
                minRange = 1;
            }
            byte rangeX = 0;
            if ((flags & 192) != 0) {
                rangeX = 1;
            }
            if (minRange <= rangeX) {
                rangeInfo = new byte[]{0, minRange, rangeX, 0, 0, 0};
            } else {
                rangeInfo = new byte[]{0, 0, 1, 0, 0, 0};
            }
        }

        return rangeInfo;
    }

    /**
     * Returns the roles affected when the current action is aimed at a tile. It returns null when
     * the aim lies outside the selection area, when nobody is affected, or when attackTiles is
     * null because markAttackArea has not run. Candidate group ids depend on team, status 1 and
     * the action's flags: 0 is the role itself, 1 mainCharacters, 2 companions, 3 enemies and 4
     * summons.
     */
    public static final Vector getTargets(Role role, int targetX, int targetY) {
        if (role.attackTiles != null) {
            boolean includeDead = false;
            Vector groups = new Vector();
            byte[] rangeInfo;
            if (role.actionId == 0) {
                rangeInfo = role.attackFlags;
                // Status 1 opens groups 2, 3 and 1 regardless of team.
                if (role.statusTimers[1] != 0) {
                    groups.addElement(new Short((short) 2));
                    groups.addElement(new Short((short) 3));
                    groups.addElement(new Short((short) 1));
                } else if (role.team != 3 && role.team != 2) {
                    groups.addElement(new Short((short) 2));
                    groups.addElement(new Short((short) 3));
                    groups.addElement(new Short((short) 4));
                } else {
                    groups.addElement(new Short((short) 1));
                    groups.addElement(new Short((short) 4));
                }
            } else if (role.actionId < 4096) {
                // Action 27 needs a unit standing on the aimed tile.
                if (role.actionId == 27
                        && !GameMain.charactersByPos.containsKey(new Short(GameMain.currentMap.board.tileIndex(targetX, targetY)))) {
                    return null;
                }

                rangeInfo = GameData.getRoleIcons(role.actionId);
                byte flags = GameData.getRoleFlags(role.actionId);
                if (role.statusTimers[1] != 0) {
                    groups.addElement(new Short((short) 2));
                    groups.addElement(new Short((short) 3));
                    groups.addElement(new Short((short) 1));
                } else if (role.team != 3 && role.team != 2) {
                    // Flags 16 and 32 name sides relative to the user: for teams other than 2 and
                    // 3, 16 selects group 1 and 32 groups 3 and 2, and for teams 2 and 3 the two
                    // swap. Flag 64 adds summons.
                    if ((flags & 16) != 0) {
                        groups.addElement(new Short((short) 1));
                    }
                    if ((flags & 32) != 0) {
                        groups.addElement(new Short((short) 3));
                        groups.addElement(new Short((short) 2));
                    }
                } else {
                    if ((flags & 16) != 0) {
                        groups.addElement(new Short((short) 3));
                        groups.addElement(new Short((short) 2));
                    }
                    if ((flags & 32) != 0) {
                        groups.addElement(new Short((short) 1));
                    }
                }

                if ((flags & 64) != 0) {
                    groups.addElement(new Short((short) 4));
                }
            } else {
                rangeInfo = getRangeInfo(role, role.actionId);
                short flags = GameData.getItemLevel(role.actionId);
                // Item flag 32 lets units at 0 hp be chosen. Flags 64 and 128 pick sides the same
                // relative way as skill flags 16 and 32, 256 adds summons and 16 adds the user.
                if ((flags & 32) != 0) {
                    includeDead = true;
                }

                if (role.statusTimers[1] != 0) {
                    groups.addElement(new Short((short) 2));
                    groups.addElement(new Short((short) 3));
                    groups.addElement(new Short((short) 1));
                } else if (role.team != 3 && role.team != 2) {
                    if ((flags & 64) != 0) {
                        groups.addElement(new Short((short) 1));
                    }
                    if ((flags & 128) != 0) {
                        groups.addElement(new Short((short) 3));
                        groups.addElement(new Short((short) 2));
                    }
                } else {
                    if ((flags & 64) != 0) {
                        groups.addElement(new Short((short) 3));
                        groups.addElement(new Short((short) 2));
                    }
                    if ((flags & 128) != 0) {
                        groups.addElement(new Short((short) 1));
                    }
                }

                if ((flags & 256) != 0) {
                    groups.addElement(new Short((short) 4));
                }

                if ((flags & 16) != 0) {
                    groups.addElement(new Short((short) 0));
                }
            }

            // The aimed tile must lie in the selection area and pass canHit before any unit is
            // considered.
            if (inRange(role, rangeInfo[0], rangeInfo[1], rangeInfo[2], role.tileX, role.tileY, targetX, targetY, true)) {
                Vector targets = new Vector();
                for (int i = 0; i < groups.size(); ++i) {
                    Vector group;
                    // An unknown group id aborts the whole lookup with null.
                    if ((group = getTargetGroup(role, ((Short) groups.elementAt(i)).shortValue())) == null) {
                        return null;
                    }

                    byte areaKind = rangeInfo[3];
                    // For line areas the facing toward the aimed tile goes into the upper nibble,
                    // the form inRange reads: facing 2 with shape 3 gives 0x23.
                    if (rangeInfo[3] == 3) {
                        byte dir = (byte) directionTo(role, targetX, targetY);
                        areaKind = (byte) (dir << 4 | rangeInfo[3]);
                    }

                    for (int j = 0; j < group.size(); ++j) {
                        Role other = (Role) group.elementAt(j);
                        // Skips units already listed. Dead units pass only when the skill has flag
                        // 8 or the item flag 32, and every unit must stand inside the effect area
                        // around the aimed tile.
                        if (!targets.contains(other) && (role.actionId != 0
                                && (role.actionId <= 0 || role.actionId >= 4096 || (GameData.getRoleFlags(role.actionId) & 8) != 0)
                                && (role.actionId < 4096 || (GameData.getItemLevel(role.actionId) & 32) != 0) || !other.dead)
                                && inRange(role, areaKind, rangeInfo[4], rangeInfo[5], targetX, targetY, other.tileX, other.tileY, true)) {
                            // Units at 0 hp or below are then added only for items with flag 32;
                            // all others need hp above 0.
                            if (includeDead && other.hp <= 0) {
                                targets.addElement(other);
                            } else if (other.hp > 0) {
                                targets.addElement(other);
                                Log.log("r = " + other.id);
                            }
                        }
                    }
                }

                // Under status 1 the user drops out of its own target list unless the skill's flag
                // 16 is set.
                if (role.statusTimers[1] != 0 && (GameData.getRoleFlags(role.actionId) & 16) == 0) {
                    targets.removeElement(role);
                }

                return targets.size() != 0 ? targets : null;
            }
        }
        return null;
    }

    /**
     * Tests one tile against a shape: the low nibble of kind is the shape and, for shape 3, the
     * high nibble is the facing. Ranges are inclusive, and checkObstacle adds canHit. For shape 1
     * with min 2 and max 3, offset (1, 3) passes because 3 reaches min, (1, 1) fails with both
     * below 2, and (4, 0) fails because 4 exceeds max.
     */
    public static final boolean inRange(Role role, byte kind, byte minRange, byte maxRange, int originX, int originY, int targetX, int targetY, boolean checkObstacle) {
        byte shapeKind = (byte) (kind & 15);
        int distX;
        int distY;
        switch (shapeKind) {
            case 0:
                int distance;
                if ((distance = Math.abs(targetX - originX) + Math.abs(targetY - originY)) <= maxRange && distance >= minRange && (!checkObstacle || canHit(role, originX, originY, targetX, targetY))) {
                    return true;
                }
                break;
            case 1:
                distX = Math.abs(targetX - originX);
                distY = Math.abs(targetY - originY);
                if (distX < minRange && distY < minRange || distX > maxRange || distY > maxRange || checkObstacle && !canHit(role, originX, originY, targetX, targetY)) {
                    break;
                }
                return true;
            case 2:
                // Cross: the target must share a row or a column with the origin.
                if (originX == targetX || originY == targetY) {
                    distX = Math.abs(targetX - originX);
                    distY = Math.abs(targetY - originY);
                    if (distX + distY >= minRange && distX + distY <= maxRange && (!checkObstacle || canHit(role, originX, originY, targetX, targetY))) {
                        return true;
                    }
                }
                break;
            case 3:
                // the upper nibble holds the facing direction
                switch ((short) ((kind & 240) >> 4)) {
                    case 0:
                        if (targetX == originX && targetY - originY >= minRange && targetY - originY <= maxRange && (!checkObstacle || canHit(role, originX, originY, targetX, targetY))) {
                            return true;
                        }
                        break;
                    case 1:
                        if (targetY == originY && targetX - originX >= minRange && targetX - originX <= maxRange && (!checkObstacle || canHit(role, originX, originY, targetX, targetY))) {
                            return true;
                        }
                        break;
                    case 2:
                        if (targetY == originY && originX - targetX >= minRange && originX - targetX <= maxRange && (!checkObstacle || canHit(role, originX, originY, targetX, targetY))) {
                            return true;
                        }
                        break;
                    case 3:
                        if (targetX == originX && originY - targetY >= minRange && originY - targetY <= maxRange && (!checkObstacle || canHit(role, originX, originY, targetX, targetY))) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Maps a group id to one of GameMain's shared lists; 0 wraps the role itself in a new
     * one-element list, and an unknown id logs and returns null.
     */
    private static Vector getTargetGroup(Role role, short teamId) {
        Vector group = null;
        switch (teamId) {
            case 0:
                group = new Vector(1);
                group.addElement(role);
                break;
            case 1:
                group = GameMain.mainCharacters;
                break;
            case 2:
                group = GameMain.companions;
                break;
            case 3:
                group = GameMain.enemies;
                break;
            case 4:
                group = GameMain.summons;
                break;
            default:
                Log.log("force is error!");
                return null;
        }

        return group;
    }

    /**
     * True for a team 2 unit that may still act and has no status 0.
     */
    public static final boolean isPlayerControlled(Role role) {
        return role != null && role.team == 2 && role.canAct && role.statusTimers[0] == 0;
    }

    /**
     * Linear scan over reachTiles; false when markReach has not run or its result was cleared.
     */
    public static final boolean isReachable(Role role, int tileX, int tileY) {
        if (role.reachTiles != null) {
            int count = role.reachTiles.length / 2;

            for (int i = 0; i < count; ++i) {
                if (role.reachTiles[i * 2] == tileX && role.reachTiles[i * 2 + 1] == tileY) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Lists the tiles reachable within moveRange / 50 moves. It scans the diamond of that radius
     * around start and keeps each tile findPath reaches in at most that many moves; moveRange 150
     * gives 3 moves and 25 candidates, each searched separately. findPath's budget is baseStats[6]
     * plus statBonus[6], so slopes, modifiers and status 3 can shrink or widen what fits within
     * the move count.
     */
    public static final int[] findRoute(Role role, Battle battle, int[] start, int moveRange, Hashtable occupied) {
        if (battle == null) {
            return null;
        } else {
            int steps = moveRange / 50;
            // 2s(s + 1) + 1 tiles, written as s(4 + 2(s - 1)) + 1; 25 for s = 3.
            int total = steps * (4 + (steps - 1) * 2) + 1;
            int dx = 0;
            int dy = -steps;
            Vector found = new Vector();

            for (int i = 0; i < total; ++i) {
                int[] tile = new int[]{start[0] + dx, start[1] + dy};
                // Same row-by-row diamond walk as tilesInRange; tile was taken before the step, so
                // each candidate is searched once.
                if (Math.abs(dx) + Math.abs(dy) == steps && dx >= 0) {
                    dy++;
                    dx = Math.abs(dy) - steps;
                } else {
                    dx++;
                }
                int[] path;
                // path.length / 2 - 1 is the number of moves: a four-tile path (8 ints) is 3
                // moves.
                if ((path = findPath(role, battle, start, tile, occupied)) != null && path.length / 2 - 1 <= steps) {
                    found.addElement(tile);
                }
            }

            int[] result = new int[found.size() * 2];

            for (int i = 0; i < found.size(); ++i) {
                int[] tile = (int[]) found.elementAt(i);
                result[i * 2] = tile[0];
                result[i * 2 + 1] = tile[1];
            }

            return result;
        }
    }

    /**
     * Returns the tiles from start to end inclusive as x,y pairs when they share a column or a
     * row, and null otherwise. (2, 5) to (2, 3) gives 2,5 2,4 2,3; equal points give just the
     * start.
     */
    public static final int[] straightLine(int startX, int startY, int endX, int endY) {
        int step;
        int[] result;
        int i;
        if (startX == endX) {
            step = endY - startY < 0 ? -1 : 1;
            result = new int[2 * Math.abs(endY - startY) + 2];
            result[0] = startX;
            result[1] = startY;

            for (i = 2; i < result.length; i += 2) {
                result[i] = startX;
                result[i + 1] = result[i - 1] + step;
            }
            return result;
        } else if (startY == endY) {
            step = endX - startX < 0 ? -1 : 1;
            result = new int[2 * Math.abs(endX - startX) + 2];
            result[0] = startX;
            result[1] = startY;

            for (i = 2; i < result.length; i += 2) {
                result[i] = result[i - 2] + step;
                result[i + 1] = startY;
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Runs astarPath with the role's movement budget, baseStats[6] plus statBonus[6]. Status 3
     * sets the budget to 0, so no step fits and only a search whose start equals its end succeeds.
     */
    public static final int[] findPath(Role role, Battle battle, int[] start, int[] end, Hashtable occupied) {
        short maxCost = (short) (role.baseStats[6] + role.statBonus[6]);
        if (role.statusTimers[3] != 0) {
            maxCost = 0;
        }
        return astarPath(role, battle, start, end, occupied, maxCost);
    }

    /**
     * A* search over the board's four-neighbour grid. Each move costs 50, or 62 going up and 38
     * going down, and no step may take g above maxCost. Returns the path from start to end
     * inclusive as x,y pairs, a single pair when start equals end, and null when the battle is
     * missing, a point lies outside the tiles, the end is not walkable or listed in occupied, or
     * no route fits the budget.
     */
    public static final int[] astarPath(Role role, Battle battle, int[] start, int[] end, Hashtable occupied, short maxCost) {
        if (battle == null) {
            return null;
        }
        short[][] map = battle.board.tiles;

        // x is checked against the row length of tiles and y against the number of rows.
        if (map == null || start == null || end == null ||
                start[0] < 0 || start[0] > map[0].length - 1 ||
                start[1] < 0 || start[1] > map.length - 1 ||
                end[0] < 0 || end[0] > map[0].length - 1 ||
                end[1] < 0 || end[1] > map.length - 1) {
            return null;
        } else if (!battle.isWalkable(end[0], end[1])) {
            return null;
        } else if (start[0] == end[0] && start[1] == end[1]) {
            return new int[]{start[0], start[1]};
        } else if (occupied != null && occupied.containsKey(new Short(battle.board.tileIndex(end[0], end[1])))) {
            return null;
        } else {
            Vector open = new Vector();
            Vector closed = new Vector();
            boolean isFind = false;
            int heuristic = Math.abs(end[0] - start[0]) + Math.abs(end[1] - start[1]);
            if (heuristic == 0) {
                return start;
            }

            // node layout: {f, g, h, x, y, parentX, parentY}
            int[] tmp = new int[]{0 + heuristic, 0, heuristic, start[0], start[1], start[0], start[1]};
            // The open list stays sorted by f ascending, so pollBest takes its first element.
            insertSorted(tmp, open);

            // Each expanded node moves from open to closed; the loop ends when the destination
            // turns up as a neighbour or open runs empty.
            while (!isFind && (tmp = pollBest(open)) != null) {
                open.removeElement(tmp);
                closed.addElement(tmp);

                for (int i = 0; i < DX.length; ++i) {
                    int curX = tmp[3] + DX[i];
                    int curY = tmp[4] + DY[i];
                    Role other;

                    // A neighbour is tried when it lies within board.height columns and
                    // board.width rows, is free or held by a unit of the same team according to
                    // occupied (an entry whose unit stands elsewhere is ignored), passes canStep
                    // with the shared maxClimb, and is not already closed.
                    if (curX >= 0 && curY >= 0 && curX <= battle.board.height - 1 && curY <= battle.board.width - 1
                            && (occupied == null
                            || (other = (Role) occupied.get(new Short(battle.board.tileIndex(curX, curY)))) == null
                            || other.tileX != curX || other.tileY != curY
                            || (role.team != 2 && role.team != 3 || other.team != 1) && role.team == other.team)
                            && battle.canStep(tmp[3], tmp[4], curX, curY, maxClimb)
                            && indexOfNode(closed, curX, curY) == -1) {
                        int climb = battle.heightAt(curX, curY) - battle.heightAt(tmp[3], tmp[4]);
                        // 50 * 25 / 100 is 12 in integer division, so any rise costs 62 and any
                        // drop 38, whatever the size of the height gap.
                        int stepCost = 50 + 50 * (climb > 0 ? 25 : (climb < 0 ? -25 : 0)) / 100;
                        if (tmp[1] + stepCost <= maxCost) {
                            // The destination is accepted the first time any expanded node reaches
                            // it within budget; it never enters the open list.
                            if (curX == end[0] && curY == end[1]) {
                                isFind = true;
                                break;
                            }

                            int idx = indexOfNode(open, curX, curY);
                            int g = tmp[1] + stepCost;

                            if (idx == -1) {
                                heuristic = manhattan(curX, curY, end[0], end[1]);
                                int[] n = new int[]{g + heuristic, g, heuristic, curX, curY, tmp[3], tmp[4]};
                                insertSorted(n, open);
                            } else {
                                int[] old = (int[]) open.elementAt(idx);
                                // A cheaper route to a node already in open updates its g, f and
                                // parent and re-sorts it; h is kept.
                                if (g < old[1]) {
                                    int f = g + old[2];
                                    open.removeElement(old);
                                    old[0] = f;
                                    old[1] = g;
                                    old[5] = tmp[3];
                                    old[6] = tmp[4];
                                    insertSorted(old, open);
                                }
                            }
                        }
                    }
                }
            }

            if (!isFind) {
                return null;
            } else {
                // Walks back from the node that reached the destination through parent coordinates
                // in closed, then reverses; end is added first so it ends up last.
                Vector path = new Vector();
                path.addElement(end);
                boolean done = false;

                while (!done) {
                    path.addElement(new int[]{tmp[3], tmp[4]});
                    if (tmp[3] == start[0] && tmp[4] == start[1]) {
                        done = true;
                    } else {
                        int pIdx = indexOfNode(closed, tmp[5], tmp[6]);
                        int[] parent = (int[]) closed.elementAt(pIdx);
                        tmp = parent;
                    }
                }

                int[] result = new int[path.size() * 2];
                int idx = 0;

                for (int i = path.size() - 1; i >= 0; --i) {
                    int[] step = (int[]) path.elementAt(i);
                    result[idx * 2] = step[0];
                    result[idx * 2 + 1] = step[1];
                    ++idx;
                }

                return result;
            }
        }
    }

    /**
     * The first element has the lowest f because insertSorted keeps open ordered; the caller
     * removes it.
     */
    private static int[] pollBest(Vector openSet) {
        if (openSet.size() == 0) {
            return null;
        } else {
            return (int[]) openSet.elementAt(0);
        }
    }

    /**
     * Inserts before the first node whose f is greater or equal, so among equal f the newest node
     * is expanded first. A node already in the list by reference is left alone.
     */
    private static void insertSorted(int[] node, Vector openSet) {
        if (openSet.indexOf(node) != -1) {
            return;
        }
        int i = 0;
        while (i < openSet.size()) {
            if (node[0] <= ((int[]) openSet.elementAt(i))[0]) {
                openSet.insertElementAt(node, i);
                return;
            }
            i++;
        }

        openSet.addElement(node);
    }

    /**
     * Linear search by coordinates, node[3] and node[4]; -1 when absent.
     */
    private static int indexOfNode(Vector v, int x, int y) {
        int[] n;
        for (int i = 0; i < v.size(); i++) {
            n = (int[]) v.elementAt(i);

            if (n[3] == x && n[4] == y) {
                return i;
            }
        }

        return -1;
    }

    private static int manhattan(int x1, int y1, int x2, int y2) {
        return Math.abs(x2 - x1) + Math.abs(y2 - y1);
    }

    /**
     * Clears any planned move and switches between the ready sequence (2 + direction / 2) and the
     * idle one (0 + direction / 2). Deactivating also cancels a pending counter and sets
     * actionsLeft to 0.
     */
    public static final void setActive(Role role, boolean active) {
        role.moveTiles = null;
        if (active) {
            role.canAct = true;
            role.sprite.play(2 + role.direction / 2, -1);
        } else {
            role.canAct = false;
            role.sprite.play(0 + role.direction / 2, -1);
            role.willCounter = false;
            role.actionsLeft = 0;
        }
    }

    /**
     * Returns to the idle sequence, except for negative ids and id 31487.
     */
    public static final void refreshAnim(Role role) {
        if (role.id >= 0 && role.id != 31487) {
            role.sprite.play(0 + role.direction / 2, -1);
        }
    }

    /**
     * Resolves the attacker's current action against one target and records the outcome on both.
     * Basic attacks roll to hit, deal damage, fire packed on-hit effects and may arm a counter;
     * items apply each listed item effect; skills roll once and then apply every listed effect.
     * Team 2 attackers also collect exp and, on a kill, queue the target's passive skills.
     */
    public static final void addTarget(Role attacker, Role target) {
        target.hpDelta = 0;
        if (attacker.actionId == 0) {
            // Hit chance is the attacker's finalStats[5] minus the target's finalStats[4], clamped
            // to 5..99, or 100 with bonuses[10]: 115 against 20 gives 95, and 40 against 60 gives
            // 5.
            int hitDiff = attacker.finalStats[5] - target.finalStats[4];
            int hitChance = hitDiff > 99 ? 99 : (hitDiff < 5 ? 5 : hitDiff);
            int chance = attacker.bonuses[10] != 0 ? 100 : hitChance;
            // A target with status 0 is never missed. On a miss the target may still counter,
            // which spends one of its counters.
            if (GameMain.randomInt(100) >= chance && target.statusTimers[0] == 0) {
                setMissState(target);
                if (canCounter(target, attacker)) {
                    target.willCounter = true;
                    --target.countersLeft;
                    return;
                }
                target.willCounter = false;
                return;
            }

            int damage;
            // Damage is attack minus defence, plus 45 on a critical, plus randomInt of
            // finalStats[6], then cut by reduceDamage; a result of 8 or less is replaced by 8 plus
            // randomInt(12).
            if ((damage = reduceDamage(target, attacker.finalStats[0] - target.finalStats[1] + (attacker.critical ? 45 : 0) + GameMain.randomInt(attacker.finalStats[6]))) <= 8) {
                damage = 8 + GameMain.randomInt(12);
            }
            int boosted = damage + attacker.bonuses[11];
            // bonuses[11] adds flat damage and the target's bonuses[17] then adds that percentage:
            // 30 with bonuses[17] = 20 gives 36.
            int total = boosted + target.bonuses[17] * boosted / 100;
            // Taking a hit gives the target 8 sp, 10 on a critical; the attacker gains 4 sp at the
            // end.
            changeSp(target, 8 + (attacker.critical ? 2 : 0));
            target.hpDelta = changeHp(target, -total);
            setHitState(target);

            // bonuses 30..34 pack chance in the top byte and values in the lower bytes
            if (attacker.bonuses[30] != 0) {
                // Example: bonuses[30] = 0x32050014 gives chance 0x32 = 50, value 0x14 = 20 and
                // turns 0x05 = 5, a 50 percent chance to lower the target's baseStats[1] by 20
                // percent of the attacker's value for 5 turns.
                applyBuff(attacker, (short) 9,
                        new short[]{(short) ((attacker.bonuses[30] & ~0xffffff) >> 24), (short) (attacker.bonuses[30] & 0xffff),
                                (short) ((attacker.bonuses[30] & 0xff0000) >> 16)}, target);
            }

            // The other packed words carry only chance and turns; applyBuff codes 16, 18, 17 and
            // 15 set statusTimers[1], [3], [2] and [0].
            if (attacker.bonuses[31] != 0) {
                applyBuff(attacker, (short) 16,
                        new short[]{(short) ((attacker.bonuses[31] & ~0xffffff) >> 24), (short) ((attacker.bonuses[31] & 0xff0000) >> 16)},
                        target);
            }

            if (attacker.bonuses[32] != 0) {
                applyBuff(attacker, (short) 18,
                        new short[]{(short) ((attacker.bonuses[32] & ~0xffffff) >> 24), (short) ((attacker.bonuses[32] & 0xff0000) >> 16)},
                        target);
            }

            if (attacker.bonuses[33] != 0) {
                applyBuff(attacker, (short) 17,
                        new short[]{(short) ((attacker.bonuses[33] & ~0xffffff) >> 24), (short) ((attacker.bonuses[33] & 0xff0000) >> 16)},
                        target);
                // poisonHp is overwritten from the negated word's low 16 bits after the buff call,
                // replacing whatever applyBuff computed.
                target.poisonHp = (short) (-attacker.bonuses[33] & 0xffff);
            }

            if (attacker.bonuses[34] != 0) {
                applyBuff(attacker, (short) 15,
                        new short[]{(short) ((attacker.bonuses[34] & ~0xffffff) >> 24), (short) ((attacker.bonuses[34] & 0xff0000) >> 16)},
                        target);
            }

            // A kill grants one extra action while killActions is 0 and below bonuses[13].
            if (attacker.killActions < 1 && target.hp <= 0 && attacker.killActions < attacker.bonuses[13]) {
                ++attacker.killActions;
                ++attacker.actionsLeft;
            }

            // maxDamage keeps the largest damage of this action across all targets. The attacker
            // then heals bonuses[15] percent of the damage dealt: 40 damage with 25 heals 10.
            maxDamage = target.hpDelta < 0 && maxDamage < -target.hpDelta ? -target.hpDelta : maxDamage;
            changeHp(attacker, -target.hpDelta * attacker.bonuses[15] / 100);

            // The target may strike back when the attacker stands inside its basic attack range;
            // each armed counter spends one of the target's countersLeft.
            if (canCounter(target, attacker)) {
                target.willCounter = true;
                --target.countersLeft;
            } else {
                target.willCounter = false;
            }

            changeSp(attacker, 4);
        } else if (attacker.actionId >= 4096) {
            short[] effectCodes = GameData.getItemEffects(attacker.actionId);
            short[][] effectParams = GameData.getItemEffectLists(attacker.actionId);
            if (effectCodes != null) {
                for (int i = 0; i < effectCodes.length; ++i) {
                    applyItemEffect(attacker, effectCodes[i], effectParams[i], target);
                }
            }
        } else if (attacker.actionId > 0) {
            // Skill 25 passes the attacker, not the target, to its effects.
            Role buffTarget = target;
            if (attacker.actionId == 25) {
                buffTarget = attacker;
            }

            short[] effectCodes = GameData.getRoleTargets(attacker.actionId);
            short[][] effectParams = GameData.getRoleEffects(attacker.actionId);

            if (effectCodes != null) {
                short baseChance = GameData.getRoleValue(attacker.actionId);
                short chance = attacker.bonuses[10] != 0 ? (short) 100 : baseChance;
                // One roll for the whole skill: GameData.getRoleValue gives the base chance,
                // bonuses[10] makes it 100, and a target with status 0 always resists.
                if (GameMain.randomInt(100) < chance && target.statusTimers[0] == 0) {
                    for (int i = 0; i < effectCodes.length; ++i) {
                        applyBuff(attacker, effectCodes[i], effectParams[i], buffTarget);
                    }

                    maxDamage = buffTarget.hpDelta < 0 && maxDamage < -buffTarget.hpDelta ? -buffTarget.hpDelta : maxDamage;
                } else {
                    setMissState(target);
                }
            }
        }

        if (attacker.team == 2) {
            short value;
            // Targets that just dodged (stateCode 1) give no exp, and zero values are dropped.
            if (target.stateCode != 1 && (value = calcExpGain(attacker, target)) != 0) {
                boolean inserted = false;

                // keep the list sorted from largest to smallest
                for (int i = 0; i < attacker.expGains.size(); ++i) {
                    if (value > ((Short) attacker.expGains.elementAt(i)).shortValue()) {
                        attacker.expGains.insertElementAt(new Short(value), i);
                        inserted = true;
                        break;
                    }
                }

                if (!inserted) {
                    attacker.expGains.addElement(new Short(value));
                }
            }

            // On a kill the target's passive skill pairs are queued.
            if (target.hp <= 0) {
                playEffects(target, attacker.baseStats[5] + attacker.statBonus[5]);
            }
        }

    }

    /**
     * Predicts damage without randomness or side effects. A basic attack with a hit margin below
     * 10 counts as 0 and otherwise as attack minus defence; skills use the effect 23 or 24 formula
     * with a minimum of 1, the last such effect winning; items and other actions give 0.
     */
    public static final int estimateDamage(Role attacker, Role target, short actionId) {
        int damage = 0;
        if (actionId == 0) {
            if (attacker.finalStats[5] - target.finalStats[4] < 10) {
                return 0;
            }
            damage = attacker.finalStats[0] - target.finalStats[1];
        } else if (actionId >= 4096) {
            GameData.getItemEffects(actionId);
        } else if (actionId > 0) {
            short[] effectCodes = GameData.getRoleTargets(actionId);
            short[][] effectParams = GameData.getRoleEffects(actionId);
            if (effectCodes != null) {
                for (int i = 0; i < effectCodes.length; ++i) {
                    int value;
                    switch (effectCodes[i]) {
                        case 23:
                            damage = (value = attacker.finalStats[0] * effectParams[i][0] / 100 - target.finalStats[1]) <= 0 ? 1 : value;
                            break;
                        case 24:
                            damage = (value = attacker.finalStats[2] * effectParams[i][0] * (100 - target.finalStats[3]) / 10000) <= 0 ? 1 : value;
                            break;
                        default:
                            break;
                    }
                }

                return damage;
            }
        }

        return damage;
    }

    /**
     * Queues the role's passive skill pairs (id, value) with ItemEffectManager; units on teams 2
     * and 3 and units without passives queue nothing.
     */
    public static final void playEffects(Role target, int value) {
        if (target != null && target.team != 2 && target.team != 3) {
            if (target.passiveSkills.length != 0) {
                for (int i = 0; i < target.passiveSkills.length; i += 2) {
                    ItemEffectManager.addPending(target.passiveSkills[i], target.passiveSkills[i + 1]);
                }

            }
        }
    }

    /**
     * Checks whether the actor can pay for an action: rank 0 costs sp and is blocked by status 4,
     * rank 1 costs mp and is blocked by status 5, and rank 2 costs shared gold. Any other rank,
     * including rank 3 whose hp cost actOnTile charges, reports false; basic attacks and items
     * always pass.
     */
    public static final boolean canUseItem(Role actor, short actionId) {
        if (actionId == 0) {
            return true;
        } else {
            if (actionId < 4096) {
                switch (GameData.getRoleRank(actionId)) {
                    case 0:
                        if (actor.statusTimers[4] == 0 && GameData.getRoleLevel(actionId) <= actor.sp) {
                            return true;
                        }
                        break;
                    case 1:
                        if (actor.statusTimers[5] == 0 && GameData.getRoleLevel(actionId) <= actor.mp) {
                            return true;
                        }
                        break;
                    case 2:
                        if (GameData.getRoleLevel(actionId) <= GameMain.gold) {
                            return true;
                        }
                        break;
                    default:
                }
            } else {
                if (actionId >= 4096) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * The first argument is the unit that would strike back and the second the unit it strikes. A
     * counter needs hp above 0 on the second, a counter left and a different team on the first,
     * and the second inside the first's basic attack range with canHit. When the second has id
     * 258, the first must also lie inside the second's range.
     */
    public static final boolean canCounter(Role attacker, Role defender) {
        if (defender.hp <= 0) {
            return false;
        } else if (attacker.countersLeft > 0 && defender.team != attacker.team) {

            if (defender.id == 258) {
                if (inRange(attacker, defender.attackFlags[0], defender.attackFlags[1], defender.attackFlags[2], defender.tileX, defender.tileY, attacker.tileX, attacker.tileY, true) && inRange(attacker, attacker.attackFlags[0], attacker.attackFlags[1], attacker.attackFlags[2], attacker.tileX, attacker.tileY, defender.tileX, defender.tileY, true)) {
                    return true;
                }
            } else {
                if (inRange(attacker, attacker.attackFlags[0], attacker.attackFlags[1], attacker.attackFlags[2], attacker.tileX, attacker.tileY, defender.tileX, defender.tileY, true)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Loads the zone for an action at the target tile and returns it; basic attacks roll a
     * critical at baseStats[5] percent and pick the matching attack zone. Unlike actOnTile it
     * charges no cost.
     */
    public static final Zone actWith(Role role, short actionId, int targetX, int targetY) {
        if (actionId == 0) {
            if (GameMain.randomInt(100) < role.baseStats[5]) {
                role.critical = true;
                Zone.loadZone(role.attackAnims[1], targetX, targetY);
                return Zone.current;
            } else {
                role.critical = false;
                Zone.loadZone(role.attackAnims[0], targetX, targetY);
                return Zone.current;
            }
        } else {
            Zone.loadZone(actionId, targetX, targetY);
            return Zone.current;
        }
    }

    /**
     * Exp for one hit: the level ratio in percent, times the share of max hp removed in percent,
     * times expValue, over 10000, plus 30 percent of the ratio-scaled expValue on a kill. Both at
     * level 10, 50 of 200 hp removed and expValue 40 give 100 * 50 * 100 / 200 * 40 / 10000 = 10,
     * plus 12 on a kill. Non-damaging actions give 1.
     */
    public static final short calcExpGain(Role role, Role target) {
        short value = 0;
        if (target.hpDelta < 0) {
            value = (short) (target.level * 100 / role.level * -target.hpDelta * 100 / target.maxHp * target.expValue / 10000);
            if (target.hp <= 0) {
                value += target.level * 100 / role.level * target.expValue * 30 / 10000;
            }

            if (role.level > target.level) {
                // A role 3 levels above the target divides by 3, and the result is raised to at
                // least 1.
                value /= role.level - target.level;
                if (value == 0) {
                    value = 1;
                }
            }
        } else if (target.hpDelta >= 0) {
            value = 1;
        }

        return value;
    }

    /**
     * Sums expGains with halving weights, each entry giving at least 1: gains 20, 10 and 6 add 20
     * + 5 + 1 = 26. The sum goes through addExp and the list is emptied.
     */
    public static final void awardExp(Role role) {
        short sum = 0;
        short weight = 100;
        // every further entry counts half as much as the previous one
        for (int i = 0; i < role.expGains.size(); ++i) {
            short value = ((Short) role.expGains.elementAt(i)).shortValue();
            sum += value * weight / 100 > 0 ? value * weight / 100 : 1;
            weight = (short) (weight * 50 / 100);
        }

        addExp(role, sum);
        role.expGained = sum;
        role.expGains.removeAllElements();
    }

    /**
     * Adds exp and snapshots level and pool maxima into prevStats before any level up, so
     * updateSkills can compare against them; every 100 exp is one levelUp, so 80 plus 250 levels
     * up three times and leaves 30.
     */
    public static final void addExp(Role role, short amount) {
        role.exp += amount;
        role.pendingLevelUp = false;
        role.prevStats[0] = role.level;
        role.prevStats[1] = role.maxHp;
        role.prevStats[2] = role.maxMp;
        role.prevStats[3] = role.maxSp;
        role.prevStats[4] = role.baseStats[7];
        role.prevStats[5] = role.baseStats[8];
        role.pendingSkillLearn = false;

        while (role.exp >= 100) {
            levelUp(role);
            role.pendingLevelUp = true;
        }

    }

    /**
     * Consumes 100 exp, grows maxHp, maxMp and baseStats[0] to [3] by the LEVEL_STATS row for ids
     * 1 to 10 and then refills hp and mp, raises the level up to 99, and clears statuses and
     * lowering modifiers. pendingSkillLearn is set when updateSkills changes the skill count, so
     * role.skills must already exist.
     */
    public static final void levelUp(Role role) {
        role.exp = (short) (role.exp - 100 < 0 ? 0 : role.exp - 100);

        if (role.id - 1 < LEVEL_STATS.length) {
            byte[] stats = LEVEL_STATS[role.id - 1];
            changeBaseStat(role, stats[2], 0);
            changeBaseStat(role, stats[5], 3);
            changeBaseStat(role, stats[4], 2);
            changeBaseStat(role, stats[3], 1);
            changeMaxHp(role, stats[0]);
            changeMaxMp(role, stats[1]);
            role.hp = role.maxHp;
            role.mp = role.maxMp;
        }

        role.level = (short) (role.level + 1 > 99 ? 99 : role.level + 1);
        // computeStats must follow the growth so displayStats and the sums in baseStats[7] and [8]
        // pick it up.
        computeStats(role);
        clearStatus(role);
        int skillCount = role.skills.length;
        updateSkills(role);
        if (skillCount != role.skills.length) {
            role.pendingSkillLearn = true;
        }
    }

    /**
     * Removes every status, every lowering modifier (column 1) and poison but keeps raising
     * modifiers, then rebuilds stats and sprites.
     */
    public static final void clearStatus(Role role) {
        for (int i = 0; i < role.statusTimers.length; ++i) {
            role.statusTimers[i] = 0;
        }

        for (int i = 0; i < role.equipStats.length; ++i) {
            role.equipStats[i][1] = 0;
            role.equipTurns[i][1] = 0;
        }

        role.poisonHp = 0;
        rebuildEffects(role);
    }

    /**
     * Full restore: clears statuses and both modifier columns, revives the unit, drops the death
     * sprites, refills hp and mp and sets sp to 20.
     */
    public static final void resetAll(Role role) {
        for (int i = 0; i < role.statusTimers.length; ++i) {
            role.statusTimers[i] = 0;
        }

        for (int i = 0; i < role.equipStats.length; ++i) {
            role.equipStats[i][1] = 0;
            role.equipTurns[i][1] = 0;
            role.equipStats[i][0] = 0;
            role.equipTurns[i][0] = 0;
        }

        role.poisonHp = 0;
        rebuildEffects(role);
        role.dead = false;
        role.deathAnim = null;
        role.auraSprite = null;
        role.dying = false;
        role.hp = role.maxHp;
        role.mp = role.maxMp;
        role.sp = 20;
    }

    /**
     * Applies one item effect code with its parameters to target. Codes 7 to 12 cure status code -
     * 7, 31 to 37 change baseStats[code - 31] permanently, 1 to 3 restore a fixed amount of hp, mp
     * or sp and 4 to 6 a percentage of the maximum. Code 13 cures all statuses, 14 revives with a
     * percentage of max hp, 16 deals the attacker's max hp times the parameter, 17 queues exp on
     * the target, and 38 and 39 raise the maximum and current hp or mp.
     */
    public static final void applyItemEffect(Role attacker, short effectCode, short[] params, Role target) {
        if (effectCode >= 7 && effectCode <= 12) {
            target.statusTimers[effectCode - 7] = 0;
            if (effectCode == 9) {
                // Code 9 cures status 2, which also carries the poison damage.
                target.poisonHp = 0;
            }

            rebuildEffects(target);
        }

        if (effectCode >= 31 && effectCode <= 37) {
            changeBaseStat(target, params[0], effectCode - 31);
        }

        switch (effectCode) {
            case 1:
                target.hpDelta = changeHp(target, params[0]);
                startHpDisplay(target);
                return;
            case 2:
                target.spDelta = changeMp(target, params[0]);
                startHpDisplay(target);
                return;
            case 3:
                target.fpDelta = changeSp(target, params[0]);
                startHpDisplay(target);
                return;
            case 4:
                // Percent of maximum: 30 with maxHp 250 restores 75.
                target.hpDelta = changeHp(target, params[0] * target.maxHp / 100);
                startHpDisplay(target);
                return;
            case 5:
                target.spDelta = changeMp(target, params[0] * target.maxMp / 100);
                startHpDisplay(target);
                return;
            case 6:
                target.fpDelta = changeSp(target, params[0] * target.maxSp / 100);
                startHpDisplay(target);
                return;
            case 13:
                for (int i = 0; i < target.statusTimers.length; ++i) {
                    target.statusTimers[i] = 0;
                }

                rebuildEffects(target);
                return;
            case 14:
                target.hpDelta = changeHp(target, params[0] * target.maxHp / 100);
                target.dead = false;
                startHpDisplay(target);
                return;
            case 16: {
                // Code 16 records exp for the attacker directly, without the team check that
                // addTarget applies.
                target.hpDelta = changeHp(target, -attacker.maxHp * params[0]);
                short value = calcExpGain(attacker, target);
                attacker.expGains.addElement(new Short(value));
                setHitState(target);
                return;
            }
            case 17:
                // Queued as params[0] * 100; as a single entry awardExp counts it in full, so 1
                // becomes 100 exp, exactly one level.
                target.expGains.addElement(new Short((short) (params[0] * 100)));
                return;
            case 38:
                changeMaxHp(target, params[0]);
                target.hpDelta = changeHp(target, params[0]);
                startHpDisplay(target);
                return;
            case 39:
                changeMaxMp(target, params[0]);
                target.spDelta = changeMp(target, params[0]);
                startHpDisplay(target);
                break;
            default:
                break;
        }
    }

    /**
     * Applies one skill effect code with its parameters. Codes 1 to 7 raise and 8 to 14 lower
     * baseStats index code - 1 or code - 8 by params[1] percent of the attacker's base value for
     * params[2] turns, with params[0] as the chance. Codes 15 to 20 set statuses, and 21 and above
     * are direct effects.
     */
    public static final void applyBuff(Role attacker, short skillId, short[] params, Role target) {

        if (skillId >= 1 && skillId <= 7 && GameMain.randomInt(100) < params[0]) {
            // Stacking onto an active modifier averages value and turns: 10 for 2 turns plus a new
            // 20 for 4 gives 15 for 3.
            if (target.equipTurns[skillId - 1][0] != 0) {
                target.equipStats[skillId - 1][0] = (short) ((attacker.baseStats[skillId - 1] * params[1] / 100 + target.equipStats[skillId - 1][0]) / 2);
                target.equipTurns[skillId - 1][0] = (short) ((params[2] + target.equipTurns[skillId - 1][0]) / 2);
            } else {
                target.equipStats[skillId - 1][0] = (short) (attacker.baseStats[skillId - 1] * params[1] / 100);
                target.equipTurns[skillId - 1][0] = params[2];
            }

            rebuildEffects(target);
        }

        if (skillId >= 8 && skillId <= 14 && GameMain.randomInt(100) < params[0]) {
            if (target.equipTurns[skillId - 8][1] != 0) {
                target.equipStats[skillId - 8][1] = (short) ((attacker.baseStats[skillId - 8] * params[1] / 100 + target.equipStats[skillId - 8][1]) / 2);
                target.equipTurns[skillId - 8][1] = (short) ((params[2] + target.equipTurns[skillId - 8][1]) / 2);
            } else {
                target.equipStats[skillId - 8][1] = (short) (attacker.baseStats[skillId - 8] * params[1] / 100);
                target.equipTurns[skillId - 8][1] = params[2];
            }

            rebuildEffects(target);
        }

        if (skillId >= 15 && skillId <= 20) {
            boolean notResisted = false;
            switch (skillId - 15) {
                case 0:
                    // Each status has its own resistance in bonuses[19] to [24]; a resistance of
                    // 30 blocks 30 percent of attempts before the chance roll.
                    if (GameMain.randomInt(100) < 100 - target.bonuses[19]) {
                        notResisted = true;
                    }
                    break;
                case 1:
                    if (GameMain.randomInt(100) < 100 - target.bonuses[20]) {
                        notResisted = true;
                    }
                    break;
                case 2:
                    if (GameMain.randomInt(100) < 100 - target.bonuses[21]) {
                        notResisted = true;
                    }
                    break;
                case 3:
                    if (GameMain.randomInt(100) < 100 - target.bonuses[22]) {
                        notResisted = true;
                    }
                    break;
                case 4:
                    if (GameMain.randomInt(100) < 100 - target.bonuses[23]) {
                        notResisted = true;
                    }
                    break;
                case 5:
                    if (GameMain.randomInt(100) < 100 - target.bonuses[24]) {
                        notResisted = true;
                    }
                    break;
                default:
                    break;
            }

            if (notResisted && GameMain.randomInt(100) < params[0]) {
                if (skillId - 15 == 2) {
                    // Poison per turn is 30 percent of the attacker's finalStats[2] minus the
                    // target's finalStats[2] reduced by its finalStats[3] percent, at least 10:
                    // 100 against 50 with 20 gives (100 - 10) * 30 / 100 = 27, stored as -27.
                    target.poisonHp = (short) -((attacker.finalStats[2] - target.finalStats[2] * target.finalStats[3] / 100) * 30 / 100);
                    target.poisonHp = target.poisonHp > -10 ? -10 : target.poisonHp;
                }

                // The status lasts params[1] turns, replacing any time still left.
                target.statusTimers[skillId - 15] = (byte) params[1];
                rebuildEffects(target);
            }
        }

        switch (skillId) {
            case 21:
                clearStatus(target);
                return;
            case 22:
                target.hpDelta = changeHp(target, params[0]);
                startHpDisplay(target);
                return;
            case 23: {
                // Code 23 is a physical hit at params[0] percent of attack, minus defence, with
                // the same floor of 8 plus randomInt(12) as basic attacks.
                int damage = reduceDamage(target, attacker.finalStats[0] * params[0] / 100 - target.finalStats[1]);
                damage = damage <= 8 ? 8 + GameMain.randomInt(12) : damage;
                target.hpDelta = changeHp(target, -(damage + attacker.bonuses[11]));
                setHitState(target);
                changeSp(target, 8);
                return;
            }
            case 24: {
                // Code 24 scales finalStats[2] by params[0] percent and by the target's 100 minus
                // finalStats[3] percent: 80, 150 and 25 give 80 * 150 * 75 / 10000 = 90.
                int damage = reduceDamage(target, attacker.finalStats[2] * params[0] * (100 - target.finalStats[3]) / 10000);
                damage = damage <= 8 ? 8 + GameMain.randomInt(12) : damage;
                target.hpDelta = changeHp(target, -(damage + attacker.bonuses[11]));
                setHitState(target);
                changeSp(target, 8);
                return;
            }
            case 25:
                params[0] = 50;
                // The steal chance is 50 plus bonuses[27], and moving specialCounter from -1 to -2
                // lets each unit be robbed once.
                if (GameMain.randomInt(100) < params[0] + attacker.bonuses[27] && target.specialCounter == -1) {
                    goldGained += target.stealableGold;
                    --target.specialCounter;
                    return;
                }
                break;
            case 26:
                return;
            case 27:
                // Costs the attacker params[0] percent of its max hp but leaves it at least 1 hp.
                changeHp(attacker, -attacker.maxHp * params[0] / 100);
                if (attacker.hp <= 0) {
                    attacker.hp = 1;
                    return;
                }
                break;
            case 28:
                target.hpDelta = changeHp(target, params[0] * target.maxHp / 100);
                startHpDisplay(target);
                return;
            case 29:
                // params[0] is both the chance and the percentage of max hp removed; the change is
                // added to hpDelta rather than replacing it.
                if (GameMain.randomInt(100) < params[0]) {
                    int damage = params[0] * target.maxHp / 100;
                    target.hpDelta += changeHp(target, -damage);
                    setHitState(target);
                    changeSp(target, 8);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Returns the parameters of effect 26 of skill 12 when the target has learned it: [0] chance,
     * [1] percent cut; otherwise null.
     */
    private static short[] findReduceSkill(Role target) {
        for (int i = 0; i < target.skills.length; ++i) {
            if (target.skills[i] == 12) {
                short[] effectCodes = GameData.getRoleTargets(target.skills[i]);
                short[][] effectParams = GameData.getRoleEffects(target.skills[i]);
                if (effectCodes != null) {
                    for (int j = 0; j < effectCodes.length; ++j) {
                        if (effectCodes[j] == 26) {
                            return effectParams[j];
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * With params {30, 50}, a 30 percent roll halves 40 damage to 20 and sets reducedDamage so
     * update plays the guard sequence.
     */
    public static final int reduceDamage(Role target, int pending) {
        short[] params;
        if ((params = findReduceSkill(target)) != null && GameMain.randomInt(100) < params[0]) {
            target.reducedDamage = true;
            return pending * (100 - params[1]) / 100;
        } else {
            return pending;
        }
    }

    /**
     * Reuses one hit sprite per role and replays it; update and draw show it instead of the body
     * until it stops.
     */
    public static final void startHitAnim(Role role) {
        if (role.hitAnim == null) {
            role.hitAnim = new Sprite(464, 0, 0);
        }
        role.hitAnim.play(0, 1);
    }

    /**
     * Clears statuses, starts the death sprite and marks the unit dead and dying, which also
     * deactivates it for the turn.
     */
    public static final void kill(Role role) {
        clearStatus(role);
        if (role.deathAnim == null) {
            role.deathAnim = new Sprite(511, 0, 0);
        }
        role.deathAnim.play(0, 1);
        role.dead = true;
        role.dying = true;
        setActive(role, false);
    }

    /**
     * Per-frame state machine. A dead unit plays its death sprite and, for teams 2 and 3 with
     * GameMain.showDeathMarks on, a mark sprite that ends held on one frame. A live unit with
     * hitAnim plays only that. Otherwise body, aura, cycled status sprites, overlay and target
     * arrows advance, and busy units play their stateCode animation until done, then return to
     * idle or ready.
     */
    public final void update() {
        if (this.dead) {
            if (this.dying) {
                if (this.deathAnim != null) {
                    // The mark starts on frame 2 of the death sprite and keeps updating after
                    // that.
                    if ((this.team == 2 || this.team == 3) && GameMain.showDeathMarks) {
                        if (this.deathAnim.frameIndex == 2) {
                            if (this.auraSprite == null) {
                                this.auraSprite = new Sprite(972, 0, 0);
                            }
                            this.auraSprite.play(0, 1);
                        }
                        if (this.deathAnim.frameIndex > 2) {
                            this.auraSprite.update();
                            if (!this.auraSprite.playing) {
                                this.auraSprite.setSequence(0, 3);
                            }
                        }
                    }
                    this.deathAnim.update();
                    if (!this.deathAnim.playing) {
                        this.deathAnim.dispose();
                        this.deathAnim = null;
                        // Team 2 stays dying until the mark below finishes; other teams stop dying
                        // when the death sprite ends.
                        if (this.team != 2) {
                            this.dying = false;
                        }
                    }
                }
                if (this.auraSprite != null && GameMain.showDeathMarks) {
                    this.auraSprite.update();
                    if (!this.auraSprite.playing) {
                        this.auraSprite.setSequence(0, 3);
                        this.dying = false;
                        return;
                    }
                }
            } else if ((this.team == 2 || this.team == 3) && GameMain.showDeathMarks) {
                if (this.auraSprite == null) {
                    this.auraSprite = new Sprite(972, 0, 0);
                }
                this.auraSprite.setSequence(0, 3);
                return;
            }
        } else if (this.hitAnim != null) {
            this.hitAnim.update();
            if (!this.hitAnim.playing) {
                this.hitAnim.dispose();
                this.hitAnim = null;
                return;
            }
        } else {
            if (this.aura != null) {
                this.aura.update();
            }

            int frame = this.sprite.frameIndex;
            this.sprite.update();
            if (frame != this.sprite.frameIndex) {
                // Adds the frame difference, which is negative when the sequence loops back, and
                // wraps the count to 0 at 32767.
                this.animCounter += this.sprite.frameIndex - frame;
                if (this.animCounter == 32767) {
                    this.animCounter = 0;
                }
            }

            // cycle through the status effect sprites, one per second
            if (this.effects != null && this.effects.size() != 0) {
                Sprite effect;
                (effect = (Sprite) this.effects.elementAt(this.effectIndex)).update();
                if (!effect.playing) {
                    // A finished status sprite waits until a second after it last played, then the
                    // next one starts, wrapping to the first.
                    if (System.currentTimeMillis() - this.effectTime > 1000L) {
                        this.effectIndex = this.effectIndex + 1 > this.effects.size() - 1 ? 0 : this.effectIndex + 1;
                        effect = (Sprite) this.effects.elementAt(this.effectIndex);
                        effect.play(0, 3);
                    }
                } else {
                    this.effectTime = System.currentTimeMillis();
                }
            }

            if (this.effectSprite != null) {
                this.effectSprite.update();
            }

            // The first arrow sprite plays once, then the second takes over.
            if (this.showIcon) {
                this.targetArrows[0].update();
                if (!this.targetArrows[0].playing) {
                    this.targetArrows[1].update();
                }
            } else if (this.targetArrows != null) {
                this.targetArrows = null;
            }

            if (this.busy) {
                // Hit: after a damage cut the body plays guard sequence 14 + direction / 2;
                // otherwise a spark sprite plays over sequence 4 + direction / 2. Each starts the
                // hp bar and refreshes effects once.
                if (this.stateCode == 0) {
                    if (this.reducedDamage) {
                        int sequence;
                        if ((sequence = this.sprite.sequence) < 14 || sequence > 15) {
                            this.sprite.play(14 + this.direction / 2, 1);
                            startHpBar(this);
                            rebuildEffects(this);
                        }
                    } else {
                        if (this.actionSprite == null) {
                            this.actionSprite = new Sprite(1, 0, 0);
                            this.actionSprite.play(0, 1);
                            this.sprite.play(4 + this.direction / 2, 1);
                            startHpBar(this);
                            rebuildEffects(this);
                        }

                        this.actionSprite.update();
                    }

                    // The hit ends when both the body sequence and the hp bar are done; the unit
                    // then returns to ready or idle depending on canAct.
                    if (!this.sprite.playing && !updateHpBar(this)) {
                        if (this.actionSprite != null) {
                            this.actionSprite.dispose();
                        }

                        this.actionSprite = null;
                        this.stateCode = -1;
                        this.busy = false;
                        if (!this.canAct) {
                            this.sprite.play(0 + this.direction / 2, -1);
                        } else {
                            this.sprite.play(2 + this.direction / 2, -1);
                        }

                        this.reducedDamage = false;
                        return;
                    }
                } else {
                    // Miss: a dodge sprite plays over sequence 6 + direction / 2, and the unit
                    // returns to its stance when it ends.
                    if (this.stateCode == 1) {
                        if (this.actionSprite == null) {
                            this.actionSprite = new Sprite(363, 0, 0);
                            this.actionSprite.play(0, 1);
                            this.sprite.play(6 + this.direction / 2, 1);
                        }

                        this.actionSprite.update();
                        if (this.actionSprite.playing) {
                            return;
                        }

                        this.actionSprite.dispose();
                        this.actionSprite = null;
                        this.stateCode = -1;
                        this.busy = false;
                        if (!this.canAct) {
                            this.sprite.play(0 + this.direction / 2, -1);
                            return;
                        }
                        this.sprite.play(2 + this.direction / 2, -1);
                        return;
                    }
                    if (this.stateCode == 2) {
                        // Recovery shows hp, then mp, then sp gains in turn, each rising and then
                        // holding for three ticks; resetHpBar restarts the float for the next one.
                        // With showHpBar off, effects are rebuilt and the unit returns to idle.
                        if (this.showHpBar) {
                            if (this.hpDelta > 0) {
                                if (!tickHpBar(this)) {
                                    this.hpDelta = 0;
                                    if (this.spDelta <= 0 && this.fpDelta <= 0) {
                                        this.showHpBar = false;
                                        return;
                                    }
                                    resetHpBar(this);
                                    return;
                                }
                            } else if (this.spDelta > 0) {
                                if (!tickHpBar(this)) {
                                    this.spDelta = 0;
                                    if (this.fpDelta > 0) {
                                        resetHpBar(this);
                                        return;
                                    }
                                    this.showHpBar = false;
                                    return;
                                }
                            } else if (this.fpDelta > 0 && !tickHpBar(this)) {
                                this.fpDelta = 0;
                                this.showHpBar = false;
                                return;
                            }
                        } else {
                            rebuildEffects(this);
                            this.stateCode = -1;
                            this.busy = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the unit at screenPos[2], [3] minus the view offset x, y, following the same states as
     * update: death sprite and mark, the hit sprite alone, or aura, body, status sprite, overlay,
     * arrows and the action overlay.
     */
    public final void draw(Graphics g, int x, int y) {
        if (this.dead) {
            if (this.dying) {
                if (this.deathAnim != null) {
                    if ((this.team == 2 || this.team == 3) && GameMain.showDeathMarks && this.deathAnim.frameIndex > 2) {
                        this.auraSprite.setPosition(this.screenPos[2] - x, this.screenPos[3] - y);
                        this.auraSprite.draw(g, 0);
                    }
                    this.deathAnim.setPosition(this.screenPos[2] - x, this.screenPos[3] - y);
                    if (this.deathAnim.playing) {
                        this.deathAnim.draw(g, 0);
                    }
                }
                if (this.auraSprite != null && GameMain.showDeathMarks) {
                    this.auraSprite.setPosition(this.screenPos[2] - x, this.screenPos[3] - y);
                    this.auraSprite.draw(g, 0);
                    return;
                }
            } else if ((this.team == 2 || this.team == 3) && GameMain.showDeathMarks) {
                this.auraSprite.setPosition(this.screenPos[2] - x, this.screenPos[3] - y);
                this.auraSprite.draw(g, 0);
                return;
            }
        } else {
            if (this.hitAnim != null) {
                this.hitAnim.setPosition(this.screenPos[2] - x, this.screenPos[3] - y);
                this.hitAnim.draw(g, 0);
                return;
            }

            if (this.aura != null) {
                this.aura.setPosition(this.screenPos[2] - x, this.screenPos[3] - y);
                this.aura.draw(g, 0);
            }

            // Ids 31488 to 31999 are never mirrored.
            this.screenPos[1] = this.id >= 31488 && this.id <= 31999 ? 0 : (this.direction % 2 != 0 ? 2 : 0);
            if (this.screenPos[1] == 2) {
                // mirrored frames are shifted so they stay centred on the tile
                short offsetX = this.sprite.animation.getOffsetX(this.sprite.sequence);
                int width = this.sprite.animation.getWidth(this.sprite.sequence);
                this.sprite.setPosition(this.screenPos[2] - x - (width / 2 - offsetX) * 2, this.screenPos[3] - y);
            } else {
                this.sprite.setPosition(this.screenPos[2] - x, this.screenPos[3] - y);
            }

            this.sprite.draw(g, this.screenPos[1]);
            Sprite effect;
            if (this.effects != null && this.effects.size() != 0 && (effect = (Sprite) this.effects.elementAt(this.effectIndex)).playing) {
                effect.setPosition(this.screenPos[2] - x, this.screenPos[3] - y);
                effect.draw(g, 0);
            }

            if (this.effectSprite != null) {
                this.effectSprite.setPosition(this.screenPos[2] - x, this.screenPos[3] - y);
                this.effectSprite.draw(g, 0);
            }

            if (this.showIcon) {
                this.targetArrows[0].update();
                if (this.targetArrows[0].playing) {
                    this.targetArrows[0].setPosition(this.screenPos[2] - x, this.screenPos[3] - y);
                    this.targetArrows[0].draw(g, 0);
                } else {
                    this.targetArrows[1].setPosition(this.screenPos[2] - x, this.screenPos[3] - y);
                    this.targetArrows[1].draw(g, 0);
                }
            }

            if (this.busy) {
                if (this.stateCode == 0) {
                    if (!this.reducedDamage) {
                        int transform = 0;
                        // The spark is mirrored for facings 1 and 3 and is drawn at pixelX, pixelY
                        // rather than at screenPos.
                        if (this.direction == 3 || this.direction == 1) {
                            transform = 2;
                        }

                        if (this.actionSprite != null) {
                            this.actionSprite.setPosition(this.pixelX - x, this.pixelY - y);
                            if (this.actionSprite.playing) {
                                this.actionSprite.draw(g, transform);
                            }
                        }
                    }

                    // The hp bar appears only once the hit sequence has ended, 14 left of and 20
                    // above the unit.
                    if (!this.sprite.playing && this.showHpBar) {
                        drawHpBar(g, this, this.pixelX - x - 14, this.pixelY - y - 20);
                        return;
                    }
                } else if (this.stateCode == 1) {
                    if (this.actionSprite != null) {
                        this.actionSprite.setPosition(this.pixelX - x, this.pixelY - y);
                        if (this.actionSprite.playing) {
                            this.actionSprite.draw(g, 0);
                            return;
                        }
                    }
                } else if (this.stateCode == 2 && this.showHpBar) {
                    // Chooses the label by priority hp, mp, sp, the same order update plays them
                    // in.
                    drawStatusIcon(g, this, this.hpDelta > 0 ? (byte) 0 : (this.spDelta > 0 ? (byte) 1 : (this.fpDelta > 0 ? (byte) 2 : (byte) -1)), x, y);
                }
            }
        }
    }

    /**
     * Disposes the body and status sprites; the status list is emptied.
     */
    public static final void releaseSprites(Role role) {
        if (role.sprite != null) {
            role.sprite.dispose();
        }

        if (role.effects != null) {
            for (int i = 0; i < role.effects.size(); ++i) {
                Sprite effect = (Sprite) role.effects.elementAt(i);
                effect.dispose();
            }

            role.effects.removeAllElements();
        }

    }

    public final void setCounter(int counter) {
        this.animCounter = (short) counter;
    }

    /**
     * Tile index cached in screenPos[0]; it changes whenever the unit moves tile.
     */
    public final short getId() {
        return (short) this.screenPos[0];
    }

    public final byte getKind() {
        return 6;
    }

    public final short getPixelX() {
        return (short) this.pixelX;
    }

    public final short screenY() {
        return (short) this.pixelY;
    }

    /**
     * Starts the floating exp number at offset -10, hidden until the first tickExpFloat.
     */
    public static final void startExpFloat(Role role) {
        role.floatY = -10;
        role.showHit = false;
        role.floating = true;
    }

    /**
     * Raises the exp number one pixel per call from -10 to -16, so it returns true six times and
     * then false, hiding it.
     */
    public static final boolean tickExpFloat(Role role) {
        if (role.floating && role.floatY > -16) {
            --role.floatY;
            role.showHit = true;
            return true;
        } else {
            role.floating = false;
            role.showHit = false;
            return false;
        }
    }

    /**
     * Draws the gained exp and its label above the unit while showHit is set; positions subtract
     * both the passed offset and the map canvas offset.
     */
    public static final void drawEffects(Graphics g, Role role, int offsetX, int offsetY) {
        if (role.showHit) {
            Hud.drawNumber(g, role.expGained, -offsetX + role.pixelX - GameMain.currentMap.canvas.offsetX, -offsetY + role.pixelY - 14 - GameMain.currentMap.canvas.offsetY + role.floatY, 7, false, 20);
            Asset.drawImageRegion(g, ResourceCache.loadImageResource(525, false).image, 0, 21, 16, 7, 0, -offsetX + role.pixelX - 16 - GameMain.currentMap.canvas.offsetX, -offsetY + role.pixelY + role.floatY - 14 - GameMain.currentMap.canvas.offsetY, 0);
        }
    }

    /**
     * One-shot: loads zone 16 at the unit's tile and clears the flag, returning whether it did.
     */
    public static final boolean checkLevelUp(Role role) {
        if (role.pendingLevelUp) {
            Zone.loadZone((short) 16, role.tileX, role.tileY);
            role.pendingLevelUp = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * One-shot: loads zone 17 at the unit's tile and clears the flag, returning whether it did.
     */
    public static final boolean checkSkillLearn(Role role) {
        if (role.pendingSkillLearn) {
            Zone.loadZone((short) 17, role.tileX, role.tileY);
            role.pendingSkillLearn = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the bar at the width before the change: with hp 100 of 200 after a 50 hit, 28 * 150 /
     * 200 = 21 pixels. maxHp must be nonzero. The images are loaded once and shared, and a failed
     * load is only printed.
     */
    public static final void startHpBar(Role role) {
        role.hpBarTicks = 3;
        role.hpBarWidth = 28 * (role.hp - role.hpDelta) / role.maxHp;
        role.floatY = -10;

        try {
            if (hpBackImage == null) {
                hpBackImage = Image.createImage("/bHpBack.png");
            }

            if (hpBarImage == null) {
                hpBarImage = Image.createImage("/bHpBar.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        role.hpBarStart = System.currentTimeMillis();
        role.showHpBar = true;
    }

    /**
     * The bar moves one pixel per 30 ms toward 28 * hp / maxHp; in the example above the 7-pixel
     * change takes 210 ms to reach 14. Then the number rises to -16 and holds for three more calls
     * before the bar hides and hpDelta resets, the only point where this returns false.
     */
    public static final boolean updateHpBar(Role role) {
        long elapsed = System.currentTimeMillis() - role.hpBarStart;
        long ticks = elapsed / 30L;
        int change = Math.abs(28 * role.hpDelta / role.maxHp);
        if (ticks < change) {
            // Damage shrinks the bar from new + change down to new; healing grows it from new -
            // change up to new.
            role.hpBarWidth = (int) (28 * role.hp / role.maxHp + (role.hpDelta > 0 ? -(change - ticks) : change - ticks));
        } else {
            role.hpBarWidth = 28 * role.hp / role.maxHp;
            if (role.floatY > -16) {
                --role.floatY;
            } else {
                --role.hpBarTicks;
                if (role.hpBarTicks <= 0) {
                    role.showHpBar = false;
                    role.hpDelta = 0;
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Draws the back image and a slice of the bar image hpBarWidth wide; the number shows only
     * once the width has settled at the current hp.
     */
    public static final void drawHpBar(Graphics g, Role r, int x, int y) {
        g.drawImage(hpBackImage, x, y - 10, 0);
        Asset.drawImageRegion(g, hpBarImage, 0, 0, r.hpBarWidth, 5, 0, x + 12, y - 10 + 2, 0);
        if (r.hpBarWidth == 28 * r.hp / r.maxHp) {
            Hud.drawNumber(g, r.hpDelta, x + 14, y + r.floatY, 6, true, 17);
        }
    }

    /**
     * Restarts the float at -10 with three hold ticks.
     */
    public static final void resetHpBar(Role role) {
        role.floatY = -10;
        role.hpBarTicks = 3;
    }

    /**
     * Same rise and hold as the end of updateHpBar without the width animation; a null role just
     * returns true.
     */
    public static final boolean tickHpBar(Role role) {
        if (role != null) {
            if (role.floatY > -16) {
                --role.floatY;
            } else {
                --role.hpBarTicks;
                if (role.hpBarTicks <= 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * shift picks the label row in image 525 (y 0 for hp, 7 for mp, 35 for sp) and the number
     * style; -1 draws nothing.
     */
    public static final void drawStatusIcon(Graphics g, Role role, byte shift, int offsetX, int offsetY) {
        if (shift != -1) {
            Image image = ResourceCache.loadImageResource(525, false).image;
            switch (shift) {
                case 0:
                    Asset.drawImageRegion(g, image, 0, 0, 16, 7, 0, role.pixelX - 16 - offsetX, role.pixelY + role.floatY - offsetY, 36);
                    Hud.drawNumber(g, role.hpDelta, role.pixelX - offsetX, role.pixelY + role.floatY - offsetY, 0, true, 36);
                    break;
                case 1:
                    Asset.drawImageRegion(g, image, 0, 7, 16, 7, 0, role.pixelX - 16 - offsetX, role.pixelY + role.floatY - offsetY, 36);
                    Hud.drawNumber(g, role.spDelta, role.pixelX - offsetX, role.pixelY + role.floatY - offsetY, 1, true, 36);
                    break;
                case 2:
                    Asset.drawImageRegion(g, image, 0, 35, 16, 7, 0, role.pixelX - 16 - offsetX, role.pixelY + role.floatY - offsetY, 36);
                    Hud.drawNumber(g, role.fpDelta, role.pixelX - offsetX, role.pixelY + role.floatY - offsetY, 3, true, 36);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Carries out the AI's chosen action at a tile. Targets are gathered first because getTargets
     * needs attackTiles, which hideAttackRange clears right after. The cost is charged and the
     * zone loaded only when someone is affected; then each target is resolved and bonuses[18]
     * percent of the largest damage returns as mp.
     */
    public static final void runAi(Role role, BattleScene scene, int targetX, int targetY) {
        role.actionId = AiController.lastSkillId;
        Log.log("AI Act " + targetX + ", " + targetY);
        scene.attackTargets = getTargets(role, targetX, targetY);
        if (scene.attackTargets == null) {
            scene.attackTargets = new Vector();
        }

        faceTowards(role, targetX, targetY);
        hideEffectArea(role, scene.mapView);
        hideAttackRange(role, scene.mapView);
        clearHighlight(role, scene.mapView);
        setActive(role, false);
        if (scene.attackTargets.size() != 0) {
            actOnTile(role, (short) targetX, (short) targetY);
        }

        role.expGains.removeAllElements();

        for (int i = 0; i < scene.attackTargets.size(); ++i) {
            addTarget(role, (Role) scene.attackTargets.elementAt(i));
        }

        changeMp(role, maxDamage * role.bonuses[18] / 100);
        maxDamage = 0;
    }

    /**
     * Charges the action's cost and loads its zone. Basic attacks roll a critical at baseStats[5]
     * / 3 plus bonuses[12] percent, so 30 and 5 give 15. Skills pay sp, mp, shared gold or hp by
     * rank, and items consume one unit and pick zone 92 or 12 by item flag 128.
     */
    public static final void actOnTile(Role role, int targetX, int targetY) {
        if (role.actionId == 0) {
            role.critical = false;
            if (GameMain.randomInt(100) < role.baseStats[5] / 3 + role.bonuses[12]) {
                role.critical = true;
                Zone.loadZone(role.attackAnims[1], targetX, targetY);
                return;
            } else {
                role.critical = false;
                Zone.loadZone(role.attackAnims[0], targetX, targetY);
            }
        } else {
            if (role.actionId < 4096) {
                switch (GameData.getRoleRank(role.actionId)) {
                    case 0:
                        changeSp(role, -GameData.getRoleLevel(role.actionId));
                        break;
                    case 1:
                        changeMp(role, -GameData.getRoleLevel(role.actionId));
                        break;
                    case 2:
                        GameMain.gold -= GameData.getRoleLevel(role.actionId);
                        break;
                    case 3:
                        changeHp(role, -GameData.getRoleLevel(role.actionId));
                        break;
                    default:
                        break;
                }

                Zone.loadZone(GameData.getRoleKind(role.actionId), targetX, targetY);
            } else if (role.actionId >= 4096) {
                ItemEffectManager.consume(role.actionId, 1);
                short flags = GameData.getItemLevel(role.actionId);
                if ((flags & 128) != 0) {
                    Zone.loadZone((short) 92, targetX, targetY);
                } else {
                    Zone.loadZone((short) 12, targetX, targetY);
                }
            }
        }

    }

    /**
     * Clamps hp to 0..maxHp and returns the actual change: hp 90 of 100 healed by 30 returns 10,
     * and hp 5 hit for 20 returns -5.
     */
    public static final int changeHp(Role role, int delta) {
        short previous = role.hp;
        int value = role.hp + delta;
        role.hp = value < 0 ? (short) 0 : (value > role.maxHp ? role.maxHp : (short) value);
        return role.hp - previous;
    }

    /**
     * Same clamping for mp against maxMp; returns the actual change.
     */
    public static final int changeMp(Role role, int delta) {
        short previous = role.mp;
        int value = role.mp + delta;
        role.mp = value < 0 ? (short) 0 : (value > role.maxMp ? role.maxMp : (short) value);
        return role.mp - previous;
    }

    /**
     * Same clamping for sp against maxSp; returns the actual change.
     */
    public static final int changeSp(Role role, int delta) {
        short previous = role.sp;
        int value = role.sp + delta;
        role.sp = value < 0 ? (short) 0 : (value > role.maxSp ? role.maxSp : (short) value);
        return role.sp - previous;
    }

    /**
     * Clamped to 0..9999; current hp is not adjusted.
     */
    public static final void changeMaxHp(Role role, int delta) {
        delta = role.maxHp + delta;
        role.maxHp = (short) (delta < 0 ? 0 : (delta > 9999 ? 9999 : delta));
    }

    /**
     * Clamped to 0..999; current mp is not adjusted.
     */
    public static final void changeMaxMp(Role role, int delta) {
        delta = role.maxMp + delta;
        role.maxMp = (short) (delta < 0 ? 0 : (delta > 999 ? 999 : delta));
    }

    /**
     * statIndex must be 0 to 6, the range maxStats covers: baseStats[4] at 95 plus 10 stops at 99.
     */
    public static final void changeBaseStat(Role role, int delta, int statIndex) {
        delta = role.baseStats[statIndex] + delta;
        role.baseStats[statIndex] = (short) (delta < 0 ? 0 : (delta > maxStats[statIndex] ? maxStats[statIndex] : delta));
    }

    /**
     * Creates the two arrow sprites once at the unit's pixel position and restarts them: the first
     * plays once, the second loops.
     */
    public static final void showTargetArrows(Role role, short badgeId) {
        if (role.targetArrows == null) {
            role.targetArrows = new Sprite[]{new Sprite(242, role.pixelX, role.pixelY), new Sprite(badgeId, role.pixelX, role.pixelY)};
        }

        role.targetArrows[0].play(0, 1);
        role.targetArrows[1].play(0, -1);
    }

    /**
     * Marks a hit for update (stateCode 0) and clears status 0.
     */
    public static final void setHitState(Role role) {
        role.statusTimers[0] = 0;
        role.stateCode = 0;
    }

    /**
     * Marks a miss for update (stateCode 1) and clears status 0.
     */
    public static final void setMissState(Role role) {
        role.statusTimers[0] = 0;
        role.stateCode = 1;
    }

    /**
     * Only gains are shown: when no pool went up stateCode returns to -1; otherwise stateCode 2
     * starts with a fresh float.
     */
    public static final void startHpDisplay(Role role) {
        if (role.hpDelta <= 0 && role.spDelta <= 0 && role.fpDelta <= 0) {
            role.stateCode = -1;
        } else {
            role.stateCode = 2;
            resetHpBar(role);
            role.showHpBar = true;
        }
    }

    /**
     * Writes the unit in a fixed order that load reads back field for field, so both must change
     * together. Derived stats, sprites and the name are not written but rebuilt on load.
     */
    public static final void save(Role role, DataOutputStream out) throws IOException {
        out.writeShort(role.id);
        out.writeShort(role.team);
        out.writeShort(role.level);
        out.writeShort(role.exp);
        out.writeShort(role.hp);
        out.writeShort(role.maxHp);
        out.writeShort(role.mp);
        out.writeShort(role.maxMp);
        out.writeShort(role.sp);
        out.writeShort(role.maxSp);
        out.writeShort(role.aiId);

        for (int i = 0; i < role.baseStats.length; ++i) {
            out.writeShort(role.baseStats[i]);
        }

        for (int i = 0; i < role.equipIds.length; ++i) {
            out.writeInt(role.equipIds[i]);
        }

        out.writeShort(role.skillIds.length);

        for (int i = 0; i < role.skillIds.length; ++i) {
            out.writeShort(role.skillIds[i]);
        }

        for (int i = 0; i < role.attackAnims.length; ++i) {
            out.writeShort(role.attackAnims[i]);
        }

        // load reads back as many flag bytes as its default attackFlags array holds (six), so this
        // array must have that length for the later fields to line up.
        for (int i = 0; i < role.attackFlags.length; ++i) {
            out.writeByte(role.attackFlags[i]);
        }

        out.writeByte(role.shape);
        // Gold is written as a short, so values outside the short range do not survive a round
        // trip.
        out.writeShort(role.stealableGold);
        out.writeShort(role.expValue);
        if (role.passiveSkills != null) {
            out.writeShort(role.passiveSkills.length);

            for (int i = 0; i < role.passiveSkills.length; ++i) {
                out.writeShort(role.passiveSkills[i]);
            }
        } else {
            out.writeShort(0);
        }

        out.writeShort(role.skillPool.length);

        for (int i = 0; i < role.skillPool.length; ++i) {
            out.writeShort(role.skillPool[i]);
        }

        for (int i = 0; i < role.equipStats.length; ++i) {
            for (int j = 0; j < role.equipStats[i].length; ++j) {
                out.writeShort(role.equipStats[i][j]);
            }
        }
        for (int i = 0; i < role.equipTurns.length; ++i) {
            for (int j = 0; j < role.equipTurns[i].length; ++j) {
                out.writeShort(role.equipTurns[i][j]);
            }
        }
        for (int i = 0; i < role.statusTimers.length; ++i) {
            out.writeByte(role.statusTimers[i]);
        }
        out.writeShort(role.poisonHp);
        out.writeShort(role.tileX);
        out.writeShort(role.tileY);
        out.writeShort(role.direction);
        out.writeBoolean(role.canAct);
        out.writeShort(role.countersLeft);
    }

    /**
     * Rebuilds a unit from save's format, returning null and logging when reading fails. Unlike
     * the constructor it reads stats directly, then reruns bonus, stat, effect and skill
     * derivation before restoring position and stance.
     */
    public static final Role load(DataInputStream in) {
        Role role;
        try {
            role = new Role();
            role.id = in.readShort();
            setAura(role);
            role.team = in.readShort();
            role.level = in.readShort();
            role.exp = in.readShort();
            role.hp = in.readShort();
            // Units saved at 0 hp come back dead.
            if (role.hp <= 0) {
                role.dead = true;
            }

            role.maxHp = in.readShort();
            role.mp = in.readShort();
            role.maxMp = in.readShort();
            role.sp = in.readShort();
            role.maxSp = in.readShort();
            role.aiId = in.readShort();

            for (int i = 0; i < role.baseStats.length; ++i) {
                role.baseStats[i] = in.readShort();
            }

            for (int i = 0; i < role.equipIds.length; ++i) {
                role.equipIds[i] = in.readInt();
            }

            role.skillIds = new short[in.readShort()];

            for (int i = 0; i < role.skillIds.length; ++i) {
                role.skillIds[i] = in.readShort();
            }

            for (int i = 0; i < role.attackAnims.length; ++i) {
                role.attackAnims[i] = in.readShort();
            }

            for (int i = 0; i < role.attackFlags.length; ++i) {
                role.attackFlags[i] = in.readByte();
            }

            role.shape = in.readByte();
            role.stealableGold = in.readShort();
            role.expValue = in.readShort();
            role.passiveSkills = new short[in.readShort()];

            for (int i = 0; i < role.passiveSkills.length; ++i) {
                role.passiveSkills[i] = in.readShort();
            }

            role.skillPool = new short[in.readShort()];

            for (int i = 0; i < role.skillPool.length; ++i) {
                role.skillPool[i] = in.readShort();
            }

            // Pools of three or more entries set specialCounter to length - 3; otherwise it
            // follows stealable gold as in the constructor.
            if (role.skillPool.length / 3 >= 1) {
                role.specialCounter = (byte) (role.skillPool.length - 3);
            } else if (role.stealableGold != 0) {
                role.specialCounter = -1;
            } else {
                role.specialCounter = -2;
            }

            for (int i = 0; i < role.equipStats.length; ++i) {
                for (int j = 0; j < role.equipStats[i].length; ++j) {
                    role.equipStats[i][j] = in.readShort();
                }
            }

            for (int i = 0; i < role.equipTurns.length; ++i) {
                for (int j = 0; j < role.equipTurns[i].length; ++j) {
                    role.equipTurns[i][j] = in.readShort();
                }
            }

            for (int i = 0; i < role.statusTimers.length; ++i) {
                role.statusTimers[i] = in.readByte();
            }

            role.poisonHp = in.readShort();
            role.name = new String(GameData.getIdConvertName(role.id));
            if (role.screenPos == null) {
                role.screenPos = new int[4];
            }

            role.expRatio = 100;
            // applyEquipBonuses and computeStats must precede rebuildEffects, which reads bonuses
            // and displayStats.
            applyEquipBonuses(role);
            computeStats(role);
            rebuildEffects(role);
            updateSkills(role);
            short spriteId = toSpriteId(role.id);
            role.sprite = new Sprite(spriteId, 0, 0);
            role.tileX = in.readShort();
            role.tileY = in.readShort();
            role.direction = in.readShort();
            role.canAct = in.readBoolean();
            role.countersLeft = in.readShort();
            // setActive runs after setPosition, so the ready or idle sequence it picks uses the
            // saved facing.
            setPosition(role, (short) role.tileX, (short) role.tileY, 0, role.direction);
            if (role.canAct) {
                setActive(role, true);
            } else {
                setActive(role, false);
            }

            // Dead team 2 and 3 units show their mark at once, without replaying the death.
            if (role.dead && (role.team == 2 || role.team == 3)) {
                if (role.auraSprite == null) {
                    role.auraSprite = new Sprite(972, 0, 0);
                }

                role.auraSprite.setSequence(0, 3);
            }

            return role;
        } catch (Exception e) {
            e.printStackTrace();
            Log.log("can not read saved role");
            return null;
        }
    }
}
