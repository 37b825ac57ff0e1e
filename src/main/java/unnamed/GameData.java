/*
 * Holds the game's static lookup tables and loads the binary resources they come from. loadScript
 * reads one stream in a fixed order into parallel arrays, and the get... methods find an id's row
 * with a linear indexOfShort scan, then return that row's field or a default when the id is
 * absent. The other loaders open an index resource and scan it for the requested id to get a byte
 * offset. They then skip that far into a content resource and decode one record into a data
 * object; loadBoxData and loadDialog keep their index in a Hashtable after the first call.
 * SceneEvent and SkillStep are step state machines for scripted scenes and skill animations,
 * moving from waiting (0) to running (1) to finished (2) through start, a per-frame update or
 * tick, and finish or stop.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static; the one instance is the private loader, which exists only so that
 * getClass().getResourceAsStream can resolve the '/'-rooted resource names.
 */
public final class GameData {
   /**
    * Finds the role id in roleIds and returns the matching roleContents row, the table's own array
    * rather than a copy, so writes to it change the table; null when the id is not present.
    */
   public static final short[] getRoleContent (short id) {
      int idx;

      if ((idx = indexOfShort(roleIds, id)) >= 0)
         return roleContents[idx];
      else
         return null;
   }

   /**
    * Same lookup as getRoleContent, but returns the second per-role array that readRoles reads
    * after the content row; null for an unknown id.
    */
   public static final short[] getRoleExtra (short id) {
      int idx;

      if ((idx = indexOfShort(roleIds, id)) >= 0)
         return roleExtras[idx];
      else
         return null;
   }

   /**
    * Picks the table by id range: ids strictly between 0x2000 and 0x3000 give the equipment level,
    * and all others, 0x2000 itself included, give the item price. Example: 0x2005 returns
    * getEquipLevel(0x2005) and 0x1001 returns getItemPrice(0x1001); either yields -1 when the id
    * is missing from its table.
    */
   public static final short getEventTypeId (short id) {
      if (id > 0x2000 && id < 0x3000) {
         // equipment
         return getEquipLevel(id);
      } else {
         // items
         return getItemPrice(id);
      }
   }

   /**
    * Returns the live id array; its order is the row order shared by every equip... parallel
    * array, so a caller that reorders it breaks all equipment lookups.
    */
   public static final short[] getEquipIds() {
      return equipIds;
   }

   /**
    * Row index from equipIds, then the same slot of equipLevels; -1 marks an unknown id, and with
    * duplicate ids the first row wins.
    */
   public static final short getEquipLevel (short id) {
      int idx;

      if ((idx = indexOfShort(equipIds, id)) >= 0)
         return equipLevels[idx];
      else
         return -1;
   }

   /**
    * Name characters of the equipment row, or null when the id is unknown.
    */
   public static final char[] getEquipName (short id) {
      int idx;

      if ((idx = indexOfShort(equipIds, id)) >= 0)
         return equipNames[idx];
      else
         return null;
   }

   /**
    * Description characters of the equipment row, or null when the id is unknown.
    */
   public static final char[] getEquipDesc (short id) {
      int idx;

      if ((idx = indexOfShort(equipIds, id)) >= 0)
         return equipDescs[idx];
      else
         return null;
   }

   /**
    * The flags are a full int read with readInt; an unknown id gives 0, which cannot be told apart
    * from a known piece with no flag bits set.
    */
   public static final int getEquipFlags (short id) {
      int idx;

      if ((idx = indexOfShort(equipIds, id)) >= 0)
         return equipFlags[idx];
      else
         return 0;
   }

   /**
    * Effect kinds of one piece; entry j pairs with row j of getEquipEffectValues, because
    * readEquipment fills both from the same loop.
    */
   public static final short[] getEquipEffectKinds(short id) {
      int idx;

      if ((idx = indexOfShort(equipIds, id)) >= 0)
         return equipEffectKinds[idx];
      else
         return null;
   }

   /**
    * One short array of values per effect kind, in the same order as getEquipEffectKinds; null for
    * an unknown id.
    */
   public static final short[][] getEquipEffectValues(short id) {
      int idx;

      if ((idx = indexOfShort(equipIds, id)) >= 0)
         return equipEffectValues[idx];
      else
         return null;
   }

   /**
    * Builds one display string per effect by passing each kind and its value row to
    * formatEquipText, which looks the kind up in the tip table that readRolesExtra fills. An entry
    * is null when its kind has no template there.
    */
   public static final String[] getEquipEffectTexts(short id) {
      int idx = indexOfShort(equipIds, id);

      if (idx >= 0) {
         // Sized from the kinds array; readEquipment gives the values array the same length, so
         // index i is valid in both.
         String[] strs = new String[equipEffectKinds[idx].length];
         for (int i = 0; i < equipEffectKinds[idx].length; i++) {
            strs[i] = formatEquipText(equipEffectKinds[idx][i], equipEffectValues[idx][i]);
         }

         return strs;
      } else {
         return null;
      }
   }

   /**
    * Turns each requirement row of a piece into a label through formatItemLabel: an item or
    * equipment name, a separator, the count ItemEffectManager reports, '/', and the required
    * amount.
    */
   public static final String[] getEquipRequirementTexts(short id) {
      int idx = indexOfShort(equipIds, id);

      if (idx >= 0) {
         String[] strs = new String[equipRequirements[idx].length];
         for (int i = 0; i < equipRequirements[idx].length; i++) {
            strs[i] = formatItemLabel(equipRequirements[idx][i]);
         }

         return strs;
      } else {
         return null;
      }
   }

   /**
    * Returns the raw rows; element 0 of each is the leading short that readEquipment stores first,
    * which formatItemLabel then treats as an item or equipment id.
    */
   public static final short[][] getEquipRequirements(short id) {
      int idx;

      if ((idx = indexOfShort(equipIds, id)) < 0)
         return null;

      return equipRequirements[idx];
   }

   /**
    * Searches the tip table filled by readRolesExtra and returns the text for the id, or null.
    */
   public static final char[] getTipText(short id) {
      int idx;

      if ((idx = indexOfShort(tipIds, id)) >= 0)
         return tipTexts[idx];
      else
         return null;
   }

   /**
    * Price of an item row; -1 when the id is not in itemIds, which lets getEventTypeId report a
    * miss.
    */
   public static final short getItemPrice(short id) {
      int idx;

      if ((idx = indexOfShort(itemIds, id)) >= 0)
         return itemPrices[idx];
      else
         return -1;
   }

   /**
    * Name characters of an item, or null when the id is unknown.
    */
   public static final char[] getItemName(short id) {
      int idx;

      if ((idx = indexOfShort(itemIds, id)) >= 0)
         return itemNames[idx];
      else
         return null;
   }

   /**
    * Count read with readInt for the item; 0 when the id is unknown.
    */
   public static final int getItemCount(short id) {
      int idx;

      if ((idx = indexOfShort(itemIds, id)) >= 0)
         return itemCounts[idx];
      else
         return 0;
   }

   /**
    * Description characters of an item, or null when the id is unknown.
    */
   public static final char[] getItemDesc(short id) {
      int idx;

      if ((idx = indexOfShort(itemIds, id)) >= 0)
         return itemDescs[idx];
      else
         return null;
   }

   /**
    * Level of an item row; 0 when the id is unknown.
    */
   public static final short getItemLevel(short id) {
      int idx;

      if ((idx = indexOfShort(itemIds, id)) >= 0)
         return itemLevels[idx];
      else
         return 0;
   }

   /**
    * Effect type ids of an item; index j pairs with row j of getItemEffectLists.
    */
   public static final short[] getItemEffects(short id) {
      int idx;

      if ((idx = indexOfShort(itemIds, id)) >= 0)
         return itemEffects[idx];
      else
         return null;
   }

   /**
    * Argument rows for the item's effects, in the same order as getItemEffects.
    */
   public static final short[][] getItemEffectLists(short id) {
      int idx;

      if ((idx = indexOfShort(itemIds, id)) >= 0)
         return itemEffectLists[idx];
      else
         return null;
   }

   /**
    * Each effect type and its argument row go through formatSkillText, which uses the event-type
    * table read by readTips; a null result (type not in that table) becomes an empty string, so
    * the returned array holds no nulls.
    */
   public static final String[] getItemEffectTexts(short id) {
      int idx = indexOfShort(itemIds, id);

      if (idx >= 0) {
         String[] strs = new String[itemEffects[idx].length];
         for (int i = 0; i < itemEffects[idx].length; i++) {
            strs[i] = formatSkillText(itemEffects[idx][i], itemEffectLists[idx][i]);
            strs[i] = strs[i] == null ? "" : strs[i];
         }

         return strs;
      } else {
         return null;
      }
   }

   /**
    * Widens the byte id to short and searches the skill table, returning that skill's type short,
    * or -1. Skill ids were stored from single bytes, so only ids -128..127 can ever match.
    */
   public static final short getSkillId(byte id) {
      int idx;

      if ((idx = indexOfShort(skillIds, (short) id)) >= 0)
         return skillTypes[idx];
      else
         return -1;
   }

   /**
    * Searches the skill table (skillIds) and returns that skill's name characters; null for an
    * unknown id.
    */
   public static final char[] getRoleName(short id) {
      int idx;

      if ((idx = indexOfShort(skillIds, id)) >= 0)
         return skillNames[idx];
      else
         return null;
   }

   /**
    * Searches skillIds and returns the skill description characters, or null.
    */
   public static final char[] getRoleDesc(short id) {
      int idx;

      if ((idx = indexOfShort(skillIds, id)) >= 0)
         return skillDescs[idx];
      else
         return null;
   }

   /**
    * Returns the skillValues slot (the short read just before the flags byte) for the skill id; 0
    * when absent.
    */
   public static final short getRoleLevel(short id) {
      int idx;

      if ((idx = indexOfShort(skillIds, id)) >= 0)
         return skillValues[idx];
      else
         return 0;
   }

   /**
    * Returns the skillStates slot for the skill id; 0 when absent.
    */
   public static final byte getRoleRank(short id) {
      int idx;

      if ((idx = indexOfShort(skillIds, id)) >= 0)
         return skillStates[idx];
      else
         return 0;
   }

   /**
    * Returns the skillLevels slot for the skill id; 0 when absent.
    */
   public static final byte getRoleState(short id) {
      int idx;

      if ((idx = indexOfShort(skillIds, id)) >= 0)
         return skillLevels[idx];
      else
         return 0;
   }

   /**
    * Returns the skillRanks slot for the skill id; an unknown id yields 100 instead of 0.
    */
   public static final byte getRoleValue(short id) {
      int idx;

      if ((idx = indexOfShort(skillIds, id)) >= 0)
         return skillRanks[idx];
      else
         return 100;
   }

   /**
    * One string per skill target: the target short and its argument row go to formatEventText,
    * which uses the event text table; entries are null for types that table lacks.
    */
   public static final String[] getRoleExtraTexts(short id) {
      int idx = indexOfShort(skillIds, id);

      if (idx >= 0) {
         String[] strs = new String[skillTargets[idx].length];
         for (int i = 0; i < skillTargets[idx].length; i++) {
            strs[i] = formatEventText(skillTargets[idx][i], skillTargetLists[idx][i]);
         }

         return strs;
      } else {
         return null;
      }
   }

   /**
    * Target shorts of the skill, parallel to the rows returned by getRoleEffects.
    */
   public static final short[] getRoleTargets(short id) {
      int idx;

      if ((idx = indexOfShort(skillIds, id)) >= 0)
         return skillTargets[idx];
      else
         return null;
   }

   /**
    * skillCategories slot for the skill id; 0 when absent.
    */
   public static final byte getRoleKind(short id) {
      int idx;

      if ((idx = indexOfShort(skillIds, id)) >= 0)
         return skillCategories[idx];
      else
         return 0;
   }

   /**
    * Argument rows for the skill's targets, one per entry of getRoleTargets.
    */
   public static final short[][] getRoleEffects(short id) {
      int idx;

      if ((idx = indexOfShort(skillIds, id)) >= 0)
         return skillTargetLists[idx];
      else
         return null;
   }

   /**
    * Byte array read as the skill's effects list; null when the id is unknown.
    */
   public static final byte[] getRoleIcons(short id) {
      int idx;

      if ((idx = indexOfShort(skillIds, id)) >= 0)
         return skillEffects[idx];
      else
         return null;
   }

   /**
    * skillFlags byte for the skill id; 0 when absent.
    */
   public static final byte getRoleFlags(short id) {
      int idx;

      if ((idx = indexOfShort(skillIds, id)) >= 0)
         return skillFlags[idx];
      else
         return 0;
   }

   /**
    * The id-conversion table is loaded on the first call to any of the four getIdConvert...
    * methods; an IOException is only printed. The id is then matched against each entry's single
    * id or inclusive range.
    */
   public static final char[] getIdConvertName (short id) {
      if (idConvertKeys == null) {
         try {
            loadIdConvert();
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

      int i;
      // findRangeIndex returns the first matching entry, so when two entries cover the same id the
      // earlier one supplies the name.
      if ((i = findRangeIndex(idConvertKeys, id)) >= 0)
         return idConvertNames[i];
      else
         return null;
   }

   /**
    * Same lazy load and range match as getIdConvertName, returning the entry's target short or -1.
    */
   public static final short getIdConvertTarget (short id) {
      if (idConvertKeys == null) {
         try {
            loadIdConvert();
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

      int i;
      if ((i = findRangeIndex(idConvertKeys, id)) >= 0)
         return idConvertTargets[i];
      else
         return -1;
   }

   /**
    * Same lazy load and range match, returning the entry's extra short or -1.
    */
   public static final short getIdConvertExtra (short id) {
      if (idConvertKeys == null) {
         try {
            loadIdConvert();
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

      int i;
      if ((i = findRangeIndex(idConvertKeys, id)) >= 0)
         return idConvertExtras[i];
      else
         return -1;
   }

   /**
    * Same lazy load and range match, returning the entry's flag short or -1; loadDialog stores
    * this as a dialog's size.
    */
   public static final short getIdConvertFlag (short id) {
      if (idConvertKeys == null) {
         try {
            loadIdConvert();
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

      int i;
      if ((i = findRangeIndex(idConvertKeys, id)) >= 0)
         return idConvertFlags[i];
      else
         return -1;
   }

   /**
    * Reads idconver.sc: a short entry count, then the data stored column by column rather than
    * entry by entry, meaning all key lists, then all targets, all extras, all names and all flags.
    * The i-th value of every column belongs to entry i.
    */
   public static final void loadIdConvert() throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/idconver.sc");
      DataInputStream dis = new DataInputStream(is);

      // numID
      short numIds = dis.readShort();
      // All five arrays are sized from the one count before reading, so each column loop has a
      // fixed length.
      idConvertKeys = new short[numIds][];
      idConvertTargets = new short[numIds];
      idConvertExtras = new short[numIds];
      idConvertNames = new char[numIds][];
      idConvertFlags = new short[numIds];

      // IDs
      for (int i = 0; i < idConvertKeys.length; i++) {
         // Each key list is length-prefixed; its first short is the match kind for findRangeIndex.
         // Example: a stored length 3 followed by 2, 100, 120 makes an entry that matches ids 100
         // through 120.
         short[] idList = new short[dis.readShort()];
         for (int j = 0; j < idList.length; j++) {
            idList[j] = dis.readShort();
         }
         idConvertKeys[i] = idList;
      }

      // targets
      for (int i = 0; i < idConvertTargets.length; i++) {
         idConvertTargets[i] = dis.readShort();
      }

      // extras
      for (int i = 0; i < idConvertExtras.length; i++) {
         idConvertExtras[i] = dis.readShort();
      }

      // names
      for (int i = 0; i < idConvertNames.length; i++) {
         // Names use readString's format, a short length followed by that many chars.
         idConvertNames[i] = readString(dis);
      }

      // flags
      for (int i = 0; i < idConvertFlags.length; i++) {
         idConvertFlags[i] = dis.readShort();
      }

      // Closing the DataInputStream also closes the resource stream it wraps.
      dis.close();
   }

   /**
    * Scans entries in order and returns the first match. Kind 1 matches when id equals element 1;
    * kind 2 matches when element 1 <= id <= element 2. Example: entries {{1, 7}, {2, 5, 9}} give 0
    * for id 7, 1 for ids 5 through 9 other than 7, and -1 for 10. Entries of any other kind never
    * match.
    */
   public static final int findRangeIndex(short[][] idList, short id) {
      for (int i = 0; i < idList.length; i++) {
         // 1: single id, 2: inclusive id range
         switch (idList[i][0]) {
         case 1:
            if (id == idList[i][1])
               return i;
            break;
         case 2:
            if (idList[i][1] <= id && id <= idList[i][2])
               return i;
            break;
         default:
            break;
         }
      }

      return -1;
   }

   /**
    * Linear scan that returns the first index holding the value, or -1; every table getter in this
    * class costs one such pass over its id array.
    */
   public static final int indexOfShort (short[] array, short value) {
      for (int i = 0; i < array.length; i++) {
         if (array[i] == value)
            return i;
      }

      return -1;
   }

   /**
    * Returns the sprite objects stored for one id in boxdata.sc. The first call reads
    * boxdataidx.sc (a short count, then short id and int byte offset pairs) into
    * GameMain.boxDataIndex, and later calls reuse that table. Returns null when the id has no
    * entry.
    */
   public static final SpriteObject[] loadBoxData (short ai) throws IOException {
      if (GameMain.boxDataIndex == null) {
         GameMain.boxDataIndex = new Hashtable();

         // read index
         InputStream is = loader.getClass().getResourceAsStream("/boxdataidx.sc");
         DataInputStream dis = new DataInputStream(is);

         // push index to cache
         short size = dis.readShort();
         for (int i = 0; i < size; i++) {
            // read
            short id = dis.readShort();
            int offset = dis.readInt();

            // push
            GameMain.boxDataIndex.put(new Short(id), new Integer(offset));
         }

         // clean up
         dis.close();
      }

      Integer offset;
      // Hashtable keys must be objects, so the id is boxed as a Short to match the keys stored
      // above; a missing id returns before boxdata.sc is opened.
      if ((offset = (Integer) GameMain.boxDataIndex.get(new Short(ai))) == null) {
         return null;
      }

      InputStream is = loader.getClass().getResourceAsStream("/boxdata.sc");
      DataInputStream dis = new DataInputStream(is);
      // Index offsets count bytes from the start of boxdata.sc, so a freshly opened stream is
      // skipped forward to the record.
      dis.skipBytes(offset.intValue());

      // Record layout: a short object count, then per object a short sequence, a byte frame count,
      // a byte-counted list of byte frame entries and a byte-counted list of short actions.
      SpriteObject[] sos = new SpriteObject[dis.readShort()];

      for (int i = 0; i < sos.length; i++) {
         short boxSequence = dis.readShort();
         // Every object receives the requested id as its sprite id; the file holds no per-object
         // sprite id.
         short spriteId = ai;
         // Counts and frame entries are signed bytes, so they are limited to -128..127, and a
         // count above 127 in the file would give a negative array size.
         short numFrames = dis.readByte();
         short[] frameSequence = new short[dis.readByte()];
         for (int j = 0; j < frameSequence.length; j++) {
            frameSequence[j] = dis.readByte();
         }
         short[] actions = new short[dis.readByte()];
         for (int j = 0; j < actions.length; j++) {
            actions[j] = dis.readShort();
         }
         sos[i] = new SpriteObject(boxSequence, spriteId, numFrames, frameSequence, actions);
      }

      dis.close();

      return sos;
   }

   /**
    * Scans helpidx.sc, whose entries are a byte type, an int offset and a byte string count, for
    * the requested type. It then reads that many strings from help.sc starting at the offset, or
    * returns null when no entry matches.
    */
   public static final String[] loadHelpText (int type) throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/help.sc");
      DataInputStream dis = new DataInputStream(is);

      InputStream isIdx = loader.getClass().getResourceAsStream("/helpidx.sc");
      DataInputStream disIdx = new DataInputStream(isIdx);

      // search type
      int offset, numTxt;
      offset = -1;
      // numTxt first holds the index entry count and is then overwritten with the string count on
      // a match; the loop breaks immediately after, so the overwrite never affects the loop test.
      numTxt = disIdx.readByte();
      for (int i = 0; i < numTxt; i++) {
         int t = disIdx.readByte();
         int o = disIdx.readInt();
         int ntx = disIdx.readByte();
         if (t == type) {
            offset = o;
            numTxt = ntx;
            break;
         }
      }

      // The -1 sentinel means no index entry matched; both streams are closed before returning
      // null.
      if (offset == -1) {
         dis.close();
         disIdx.close();
         return null;
      }

      // The offset counts bytes from the start of help.sc.
      dis.skipBytes(offset);

      String[] ret = new String[numTxt];
      for (int i = 0; i < ret.length; i++) {
         // Each string is copied from readString's char array into a String.
         ret[i] = new String(readString(dis));
      }

      dis.close();
      disIdx.close();

      return ret;
   }

   /**
    * Draws a key with GameMain.randomInt(count) and returns the tip whose index key equals it.
    * tipsidx.sc holds a short count, then int key and int offset pairs, so a drawn number that no
    * stored key equals gives null.
    */
   public static final String loadTip() throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/tips.sc");
      DataInputStream dis = new DataInputStream(is);

      InputStream isIdx = loader.getClass().getResourceAsStream("/tipsidx.sc");
      DataInputStream disIdx = new DataInputStream(isIdx);

      // pick a random tip
      int offset, numTxt;
      offset = -1;
      // The count is the short at the head of the index and also the bound passed to randomInt.
      numTxt = disIdx.readShort();
      int target = GameMain.randomInt(numTxt);
      for (int i = 0; i < numTxt; i++) {
         int t = disIdx.readInt();
         int o = disIdx.readInt();
         if (t == target) {
            offset = o;
            break;
         }
      }

      if (offset == -1) {
         dis.close();
         disIdx.close();
         return null;
      }

      // Skips to the chosen record in tips.sc; a tip is a single readString record.
      dis.skipBytes(offset);

      String ret = new String(readString(dis));

      dis.close();
      disIdx.close();

      return ret;
   }

   /**
    * Looks up the id in roleidx.sc (short count, then int id and int offset pairs) and reads the
    * record at that offset in rolecont.sc: a short count followed by that many shorts. Returns
    * null for an unknown id.
    */
   public static final short[] loadRoleData(int id) throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/rolecont.sc");
      DataInputStream dis = new DataInputStream(is);

      InputStream isIdx = loader.getClass().getResourceAsStream("/roleidx.sc");
      DataInputStream disIdx = new DataInputStream(isIdx);

      // search id
      int offset = -1;
      int numId = disIdx.readShort();
      for (int i = 0; i < numId; i++) {
         int t = disIdx.readInt();
         int o = disIdx.readInt();
         if (t == id) {
            offset = o;
            break;
         }
      }

      if (offset == -1) {
         dis.close();
         disIdx.close();
         return null;
      }

      dis.skipBytes(offset);

      // The short count allows at most 32767 values; a negative count would make array creation
      // throw.
      short[] ret = new short[dis.readShort()];
      for (int i = 0; i < ret.length; i++) {
         ret[i] = dis.readShort();
      }

      dis.close();
      disIdx.close();

      return ret;
   }

   /**
    * Reads training.sc whole, with no index: a short count, then that many readString records.
    */
   public static final String[] loadTraining() throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/training.sc");
      DataInputStream dis = new DataInputStream(is);

      String[] names = new String[dis.readShort()];
      for (int i = 0; i < names.length; i++) {
         names[i] = new String(readString(dis));
      }

      dis.close();
      return names;
   }

   /**
    * Finds the id in aiparamsidx.sc (short count, int id and int offset pairs) and decodes one
    * AnimData record from aiparams.sc, or returns null when the id is absent.
    */
   public static final AnimData loadAiParams(short id) throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/aiparams.sc");
      DataInputStream dis = new DataInputStream(is);

      InputStream isIdx = loader.getClass().getResourceAsStream("/aiparamsidx.sc");
      DataInputStream disIdx = new DataInputStream(isIdx);

      // search id
      int offset = -1;
      int numAi = disIdx.readShort();
      for (int i = 0; i < numAi; i++) {
         int aid = disIdx.readInt();
         int o = disIdx.readInt();
         if (aid == id) {
            offset = o;
            break;
         }
      }

      if (offset == -1) {
         dis.close();
         disIdx.close();
         return null;
      }

      dis.skipBytes(offset);

      AnimData ad = new AnimData();
      // skipped short
      dis.readShort();
      // After the type byte come three arrays in fixed order, widths, heights and frames, each a
      // short count followed by shorts.
      ad.type = dis.readByte();

      ad.widths = new short[dis.readShort()];
      for (int i = 0; i < ad.widths.length; i++) {
         ad.widths[i] = dis.readShort();
      }
      ad.heights = new short[dis.readShort()];
      for (int i = 0; i < ad.heights.length; i++) {
         ad.heights[i] = dis.readShort();
      }
      ad.frames = new short[dis.readShort()];
      for (int i = 0; i < ad.frames.length; i++) {
         ad.frames[i] = dis.readShort();
      }

      dis.close();
      disIdx.close();

      return ad;
   }

   /**
    * Finds the id in sceneidx.sc and decodes one MapData record from scenecont.sc; returns null
    * when the id is absent.
    */
   public static final MapData loadSceneData(int id) throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/scenecont.sc");
      DataInputStream dis = new DataInputStream(is);

      InputStream isIdx = loader.getClass().getResourceAsStream("/sceneidx.sc");
      DataInputStream disIdx = new DataInputStream(isIdx);

      // search id
      int offset = -1;
      // The index count and ids are single signed bytes, so only ids -128..127 can be found.
      int numAi = disIdx.readByte();
      for (int i = 0; i < numAi; i++) {
         int sid = disIdx.readByte();
         int o = disIdx.readInt();
         if (sid == id) {
            offset = o;
            break;
         }
      }

      if (offset == -1) {
         dis.close();
         disIdx.close();
         return null;
      }

      dis.skipBytes(offset);

      MapData md = new MapData();
      // The width field receives the requested id rather than a value from the file; the record
      // itself starts with the height short.
      md.width = (short) id;
      md.height = dis.readShort();
      // Tile rows: a byte row count, then per row a byte length and byte values, widened to short
      // with their sign kept.
      md.tiles = new short[dis.readByte()][];
      for (int i = 0; i < md.tiles.length; i++) {
         md.tiles[i] = new short[dis.readByte()];
         for (int j = 0; j < md.tiles[i].length; j++) {
            md.tiles[i][j] = dis.readByte();
         }
      }
      // This count is masked with 0xff, so up to 255 row-index shorts are read, while the other
      // counts here are signed and must stay within 0..127 or array creation throws
      // NegativeArraySizeException.
      md.rowIndex = new short[dis.readByte() & 0xff];
      for (int i = 0; i < md.rowIndex.length; i++) {
         md.rowIndex[i] = dis.readShort();
      }
      // Collision, flag and extra grids share the tile grid's layout: byte row count, byte row
      // length, byte values.
      md.collision = new short[dis.readByte()][];
      for (int i = 0; i < md.collision.length; i++) {
         md.collision[i] = new short[dis.readByte()];
         for (int j = 0; j < md.collision[i].length; j++) {
            md.collision[i][j] = dis.readByte();
         }
      }
      md.flags = new short[dis.readByte()][];
      for (int i = 0; i < md.flags.length; i++) {
         md.flags[i] = new short[dis.readByte()];
         for (int j = 0; j < md.flags[i].length; j++) {
            md.flags[i][j] = dis.readByte();
         }
      }
      md.extra = new short[dis.readByte()][];
      for (int i = 0; i < md.extra.length; i++) {
         md.extra[i] = new short[dis.readByte()];
         for (int j = 0; j < md.extra[i].length; j++) {
            md.extra[i][j] = dis.readByte();
         }
      }

      // title
      md.title = new String(readString(dis));
      // The record ends with the title string followed by an id byte stored into md.id.
      md.id = (short) dis.readByte();

      dis.close();
      disIdx.close();

      return md;
   }

   /**
    * Finds the id in battleidx.sc and decodes one LevelData record from battlecont.sc; returns
    * null when absent.
    */
   public static final LevelData loadBattleData(int id) throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/battlecont.sc");
      DataInputStream dis = new DataInputStream(is);

      InputStream isIdx = loader.getClass().getResourceAsStream("/battleidx.sc");
      DataInputStream disIdx = new DataInputStream(isIdx);

      // search id
      int offset = -1;
      // The index count is a short but each id is a byte, so only ids -128..127 can match.
      int numAi = disIdx.readShort();
      for (int i = 0; i < numAi; i++) {
         int sid = disIdx.readByte();
         int o = disIdx.readInt();
         if (sid == id) {
            offset = o;
            break;
         }
      }

      if (offset == -1) {
         dis.close();
         disIdx.close();
         return null;
      }

      dis.skipBytes(offset);

      LevelData ld = new LevelData();
      ld.id = (short) dis.readByte();
      ld.mapIds = new short[dis.readByte()];
      for (int i = 0; i < ld.mapIds.length; i++) {
         ld.mapIds[i] = dis.readShort();
      }
      // Triggers are three levels deep: a byte count of groups, a byte count of lists per group,
      // then a byte count of shorts per list.
      ld.triggers = new short[dis.readByte()][][];
      for (int i = 0; i < ld.triggers.length; i++) {
         ld.triggers[i] = new short[dis.readByte()][];
         for (int j = 0; j < ld.triggers[i].length; j++) {
            ld.triggers[i][j] = new short[dis.readByte()];
            for (int k = 0; k < ld.triggers[i][j].length; k++) {
               ld.triggers[i][j][k] = dis.readShort();
            }
         }
      }
      // triggerActions uses the same three-level layout and directly follows the triggers in the
      // record.
      ld.triggerActions = new short[dis.readByte()][][];
      for (int i = 0; i < ld.triggerActions.length; i++) {
         ld.triggerActions[i] = new short[dis.readByte()][];
         for (int j = 0; j < ld.triggerActions[i].length; j++) {
            ld.triggerActions[i][j] = new short[dis.readByte()];
            for (int k = 0; k < ld.triggerActions[i][j].length; k++) {
               ld.triggerActions[i][j][k] = dis.readShort();
            }
         }
      }
      // The lose checks and the fields after them up to the texts are two-level: byte row count,
      // byte row length, short values.
      ld.loseChecks = new short[dis.readByte()][];
      for (int i = 0; i < ld.loseChecks.length; i++) {
         ld.loseChecks[i] = new short[dis.readByte()];
         for (int j = 0; j < ld.loseChecks[i].length; j++) {
            ld.loseChecks[i][j] = dis.readShort();
         }
      }
      ld.winChecks = new short[dis.readByte()][];
      for (int i = 0; i < ld.winChecks.length; i++) {
         ld.winChecks[i] = new short[dis.readByte()];
         for (int j = 0; j < ld.winChecks[i].length; j++) {
            ld.winChecks[i][j] = dis.readShort();
         }
      }
      ld.loseResults = new short[dis.readByte()][];
      for (int i = 0; i < ld.loseResults.length; i++) {
         ld.loseResults[i] = new short[dis.readByte()];
         for (int j = 0; j < ld.loseResults[i].length; j++) {
            ld.loseResults[i][j] = dis.readShort();
         }
      }
      ld.winResults = new short[dis.readByte()][];
      for (int i = 0; i < ld.winResults.length; i++) {
         ld.winResults[i] = new short[dis.readByte()];
         for (int j = 0; j < ld.winResults[i].length; j++) {
            ld.winResults[i][j] = dis.readShort();
         }
      }
      // Win and lose texts are byte-counted lists of readString records.
      ld.winTexts = new String[dis.readByte()];
      for (int i = 0; i < ld.winTexts.length; i++) {
         ld.winTexts[i] = new String(readString(dis));
      }
      ld.loseTexts = new String[dis.readByte()];
      for (int i = 0; i < ld.loseTexts.length; i++) {
         ld.loseTexts[i] = new String(readString(dis));
      }
      ld.startScripts = new short[dis.readByte()][];
      for (int i = 0; i < ld.startScripts.length; i++) {
         ld.startScripts[i] = new short[dis.readByte()];
         for (int j = 0; j < ld.startScripts[i].length; j++) {
            ld.startScripts[i][j] = dis.readShort();
         }
      }
      ld.reinforceRules = new short[dis.readByte()][];
      for (int i = 0; i < ld.reinforceRules.length; i++) {
         ld.reinforceRules[i] = new short[dis.readByte()];
         for (int j = 0; j < ld.reinforceRules[i].length; j++) {
            ld.reinforceRules[i][j] = dis.readShort();
         }
      }
      ld.reinforcements = new short[dis.readByte()][];
      for (int i = 0; i < ld.reinforcements.length; i++) {
         ld.reinforcements[i] = new short[dis.readByte()];
         for (int j = 0; j < ld.reinforcements[i].length; j++) {
            ld.reinforcements[i][j] = dis.readShort();
         }
      }
      // The record ends with a byte-counted list of byte start actions.
      ld.startActions = new short[dis.readByte()];
      for (int i = 0; i < ld.startActions.length; i++) {
         ld.startActions[i] = dis.readByte();
      }

      dis.close();
      disIdx.close();

      return ld;
   }

   /**
    * Maps Integer dialog id to Integer byte offset in diacont.sc; filled on the first loadDialog
    * call and kept for the rest of the run.
    */
   private static Hashtable diaIndexCache;
   /**
    * Returns the dialog record for an id, or null when the cached index has no entry for it.
    * Reading it also triggers the id-conversion table load, because the record's kind is resolved
    * through getIdConvertName and getIdConvertFlag.
    */
   public static final TextData loadDialog(int id) throws IOException {
      if (diaIndexCache == null) {
         diaIndexCache = new Hashtable();

         InputStream is = loader.getClass().getResourceAsStream("/diaidx.sc");
         DataInputStream dis = new DataInputStream(is);

         // diaidx.sc holds a short count and then int id and int offset pairs; a count of zero or
         // less leaves the cache empty.
         for (int sz = dis.readShort(); sz > 0;) {
            diaIndexCache.put(new Integer(dis.readInt()), new Integer(dis.readInt()));
            sz--;
         }

         dis.close();
      }
      Integer offsearch = (Integer) diaIndexCache.get(new Integer(id));
      if (offsearch == null)
         return null;
      int offset = offsearch.intValue();

      InputStream is = loader.getClass().getResourceAsStream("/diacont.sc");
      DataInputStream dis = new DataInputStream(is);
      // Only the content stream is opened per call; the offset counts bytes from its start.
      dis.skipBytes(offset);

      TextData td = new TextData();
      td.kind = dis.readShort();
      // The kind's text and size come from the first id-conversion entry whose single id or range
      // covers it; both are null or -1 when none does.
      td.text = getIdConvertName(td.kind);
      td.size = getIdConvertFlag(td.kind);
      // The counts in this record are masked with 0xff and read as 0..255, unlike the signed
      // counts in the other loaders.
      td.names = new String[dis.readByte() & 0xff];
      for (int i = 0; i < td.names.length; i++) {
         td.names[i] = new String(readString(dis));
      }
      td.offsets = new short[dis.readByte() & 0xff][];
      for (int i = 0; i < td.offsets.length; i++) {
         td.offsets[i] = new short[dis.readByte() & 0xff];
         for (int j = 0; j < td.offsets[i].length; j++) {
            td.offsets[i][j] = dis.readShort();
         }
      }
      td.attributes = new byte[dis.readByte() & 0xff];
      for (int i = 0; i < td.attributes.length; i++) {
         td.attributes[i] = dis.readByte();
      }
      // Each bounds entry has an unsigned byte length; entries shorter than 3 are consumed from
      // the stream but left null in the array.
      td.bounds = new int[dis.readByte() & 0xff][];
      for (int i = 0; i < td.bounds.length; i++) {
         int len = dis.readByte() & 0xff;
         if (len >= 3) {
            td.bounds[i] = new int[len];
            for (int j = 0; j < td.bounds[i].length; j++) {
               // Element 2 takes three bytes, most significant first, so an entry of length len
               // consumes len + 2 bytes. Example: bytes 0x01 0x02 0x03 give 0x010203, which is
               // 66051; the other elements are single signed bytes.
               if (j == 2) {
                  // 24-bit value stored as three bytes
                  int temp1 = (dis.readByte() & 0xff) << 16;
                  int temp2 = (dis.readByte() & 0xff) << 8;
                  int temp3 = (dis.readByte() & 0xff);
                  td.bounds[i][j] = temp1 | temp2 | temp3;
               } else {
                  td.bounds[i][j] = dis.readByte();
               }
            }
         } else {
            // Short entries are read and discarded so the stream stays aligned with the next
            // entry.
            for (int j = 0; j < len; j++) {
               dis.readByte();
            }
         }
      }
      dis.close();

      return td;
   }

   /**
    * Finds the scene id in animeidx.sc (byte count, byte id and int offset) and builds a Scene
    * from animecont.sc: map id, short-counted commands, byte-counted script, then byte-counted
    * events. Returns null when the id is absent.
    */
   public static final Scene loadAnime(short sid) throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/animecont.sc");
      DataInputStream dis = new DataInputStream(is);

      InputStream isIdx = loader.getClass().getResourceAsStream("/animeidx.sc");
      DataInputStream disIdx = new DataInputStream(isIdx);

      // search sid
      int offset = -1;
      int numAi = disIdx.readByte();
      for (int i = 0; i < numAi; i++) {
         int ssid = disIdx.readByte();
         int o = disIdx.readInt();
         if (ssid == sid) {
            offset = o;
            break;
         }
      }

      if (offset == -1) {
         dis.close();
         disIdx.close();
         return null;
      }

      dis.skipBytes(offset);

      Scene sc = new Scene();
      // The static Scene.nextState is set to the requested id before any record field is read.
      Scene.nextState = sid;
      sc.mapId = dis.readShort();
      sc.commands = new short[dis.readShort()];
      for (int i = 0; i < sc.commands.length; i++) {
         sc.commands[i] = dis.readShort();
      }
      sc.script = new short[dis.readByte()];
      for (int i = 0; i < sc.script.length; i++) {
         sc.script[i] = dis.readShort();
      }
      // Each event's condition and action are byte-counted lists of shorts.
      sc.events = new SceneEvent[dis.readByte()];
      for (int i = 0; i < sc.events.length; i++) {
         sc.events[i] = new SceneEvent(sc);
         // Event ids are position + 1, the numbers that conditions and kind-9 actions pass to
         // sc.findEvent.
         sc.events[i].id = (short) (i + 1);
         sc.events[i].condition = new short[dis.readByte()];
         for (int j = 0; j < sc.events[i].condition.length; j++) {
            sc.events[i].condition[j] = dis.readShort();
         }
         sc.events[i].action = new short[dis.readByte()];
         for (int j = 0; j < sc.events[i].action.length; j++) {
            sc.events[i].action[j] = dis.readShort();
         }
      }

      dis.close();
      disIdx.close();

      return sc;
   }

   /**
    * One timed action of a scene: waits for its condition, then runs its action.
    * State 0 is waiting, 1 running, 2 finished.
    */
   public static final class SceneEvent {
      /**
       * Time in milliseconds when start ran; the timed and interpolating action kinds and other
       * events' kind-2 conditions measure from it.
       */
      public long startTime;
      /**
       * Set once by finish; other events' kind-1 conditions wait a delay after it.
       */
      public long endTime;
      /**
       * 0 waiting, 1 running, 2 finished; update and draw do nothing unless it is 1, and finish
       * does nothing once it is 2.
       */
      public byte state;
      /**
       * One-based position in the scene's event list.
       */
      public short id;
      /**
       * Read as kind, referenced event id, delay in milliseconds.
       */
      public short[] condition;
      /**
       * Element 0 selects the behaviour in start, update and draw; the meaning of later elements
       * depends on that kind.
       */
      public short[] action;
      /**
       * Acting character for kinds 7 and 8, or the character taken off its tile for kinds 15 and
       * 16 and put back when they end.
       */
      public Role role;
      /**
       * Characters whose hp kind 7 changed; emptied by finish.
       */
      public Vector units;
      /**
       * Skill animation returned by Role.actWith for kind 7; update drives it until its process
       * call returns false.
       */
      public Zone zone;
      /**
       * Moving sprite of kind 27, disposed by finish.
       */
      public Sprite sprite;
      /**
       * ARGB copy of an image for kinds 28 and 29; pixelWidth is also its row stride.
       */
      public int[] pixels;
      public int pixelWidth;
      public int pixelHeight;
      /**
       * Owning scene, read for event lookup, map, camera fields and scene state.
       */
      private final Scene sc;

      /**
       * Starts in the waiting state with no data; loadAnime fills condition and action after
       * construction.
       */
      public SceneEvent(Scene sc) {
         this.sc = sc;
         startTime = 0L;
         endTime = 0L;
         state = 0;
         condition = null;
         action = null;
         role = null;
         units = null;
         zone = null;
         sprite = null;
         pixels = null;
      }

      /**
       * True when a waiting event may start: at once if it has no condition, otherwise after a
       * delay tied to another event, or to scene start when that event id is not found. Running or
       * finished events always give false, so an event cannot start twice.
       */
      public final boolean isSatisfied() {
         if (state != 0)
            return false;
         if (condition == null)
            return true;

         switch (condition[0]) {
         case 1: {
            // delay after another event finished
            SceneEvent other;
            // Kind 1 waits for the referenced event to finish. Example: {1, 3, 500} is true 500 ms
            // after event 3's endTime, or, if there is no event 3, 500 ms after the scene's
            // startTime.
            if ((other = sc.findEvent(condition[1])) != null) {
               if (other.state == 2 && System.currentTimeMillis() - other.endTime >= condition[2]) {
                  return true;
               }
               return false;
            }

            if (System.currentTimeMillis() - sc.startTime >= condition[2]) {
               return true;
            }
            return false;
         }
         case 2: {
            // delay after another event started
            SceneEvent other;
            if ((other = sc.findEvent(condition[1])) != null) {
               // Kind 2 counts from the referenced event's start; state != 0 accepts it both while
               // running and after finishing.
               if (other.state != 0 && System.currentTimeMillis() - other.startTime >= condition[2]) {
                  return true;
               }
               return false;
            }

            if (System.currentTimeMillis() - sc.startTime >= condition[2]) {
               return true;
            }
            return false;
         }
         // Unknown condition kinds never start the event.
         default:
            return false;
         }
      }

      /**
       * Called per frame for a running event; ends it when its kind's end test passes. Kinds that
       * finish inside start, and kinds 8 and 29, wait here for finish to be called from elsewhere,
       * such as by a kind-9 event.
       */
      public final void update() {
         if (state != 1)
            return;

         if (action != null) {
            switch (action[0]) {
            // Kinds 1 and 2 already finished in start, so no running work remains.
            case 1:
               return;
            case 2:
               return;
            case 3: {
               // Kind 3 walks a character by id; Role.stepPath advances it along moveTiles and
               // returns false once the walk is over.
               Role target = (Role) GameMain.charactersById.get(new Short(action[1]));
               if (!Role.stepPath(target, target.moveTiles, sc.map, 2)) {
                  if (target.moveTiles != null) {
                     // Re-keys the position map from the first tile pair of moveTiles to the last
                     // pair, the destination, so lookups by tile find the character where it
                     // stopped.
                     GameMain.charactersByPos
                     .remove(new Short(sc.map.board.tileIndex(target.moveTiles[0], target.moveTiles[1])));
                     GameMain.charactersByPos.put(new Short(sc.map.board.tileIndex(
                           target.moveTiles[target.moveTiles.length - 2],
                           target.moveTiles[target.moveTiles.length - 1])), target);
                  }
                  Role.refreshAnim(target);
                  finish();
                  return;
               }
               break;
            }
            case 4:
               // Kind 4 waits until StageManager.advanceText(70) reports the text done and then
               // runs the script. A queued dialog sets scene state 2, a remaining current text
               // keeps scene state 1 and the event running, and otherwise scene state 0 is set and
               // the event finishes.
               if (StageManager.advanceText(70)) {
                  StageManager.runScript();
                  if (GameMain.dialogs.queue.size() != 0) {
                     sc.state = 2;
                     if (StageManager.current == null) {
                        finish();
                        return;
                     }
                     break;
                  }
                  if (StageManager.current != null) {
                     sc.state = 1;
                     return;
                  }
                  sc.state = 0;
                  finish();
                  return;
               }
               break;
            case 5: {
               long deltaTime;
               // Kind 5 pans the camera linearly from the start pixel saved in tickCount and
               // pendingCount. Example: scrollX 100 at 500 ms moves 500*100/1000 = 50 pixels.
               if ((deltaTime = System.currentTimeMillis() - startTime) < action[1]) {
                  sc.retryCount = (int) (sc.tickCount + deltaTime * sc.scrollX / 1000L);
                  sc.loopCount = (int) (sc.pendingCount + deltaTime * sc.scrollY / 1000L);
                  GameMain.setCamera(sc.retryCount * 1000, sc.loopCount * 1000, true);
                  return;
               }
               // Once the duration has passed, the camera snaps to the centred destination tile so
               // integer rounding cannot leave it short.
               sc.retryCount = sc.map.board.tileToPixelX(action[4], action[5]) - sc.screenWidth / 2;
               sc.loopCount = sc.map.board.tileToPixelY(action[4], action[5]) - sc.screenHeight / 2;
               GameMain.setCamera(sc.retryCount * 1000, sc.loopCount * 1000, true);
               finish();
               return;
            }
            case 7:
               // Kind 7 ends when its zone stops processing, or at once when start found no zone.
               if (zone != null) {
                  if (!zone.process(role, units, sc.map)) {
                     finish();
                     return;
                  }
                  break;
               }
               finish();
               return;
            case 8:
               // Kind 8 re-centres the camera on the character every frame and never ends here.
               GameMain.followTarget(role.pixelX, role.pixelY, sc.frameLimit, sc.frameDelay, sc.offsetX,
                     sc.offsetY);
               return;
            case 12:
               // Kind 12 runs the script once StageManager.finishText(0) reports done. Result 0
               // ends with scene state 0, result 1 lays out the next text and keeps running in
               // scene state 3, and results 2 and 3 end with scene state 2 if dialogs are queued
               // or 0 if not.
               if (StageManager.finishText(0)) {
                  short ret;
                  if ((ret = StageManager.runScript()) == 0) {
                     sc.state = 0;
                     finish();
                     return;
                  }
                  if (ret == 1) {
                     StageManager.layoutText();
                     sc.state = 3;
                     return;
                  }
                  if (ret == 2) {
                     if (GameMain.dialogs.queue.size() != 0) {
                        sc.state = 2;
                     } else {
                        sc.state = 0;
                     }
                     finish();
                     return;
                  }
                  if (ret == 3) {
                     if (GameMain.dialogs.queue.size() != 0) {
                        sc.state = 2;
                     } else {
                        sc.state = 0;
                     }
                     finish();
                     return;
                  }
               }
               break;
            case 15: {
               // Kind 15 ends only when every listed character still present has stopped walking;
               // those that arrive are removed from the game.
               boolean finished = true;
               // The character ids start at index 3; indices 1 and 2 are the destination tile used
               // in start.
               for (int i = 3; i < action.length; i++) {
                  Role target;
                  if ((target = GameMain.findCharacter(action[i])) != null) {
                     if (!Role.stepPath(target, target.moveTiles, sc.map, 2))
                        GameMain.removeCharacter(target.id);
                     else
                        finished = false;
                  }
               }
               if (finished) {
                  // Puts the character that start took off the destination tile back into the
                  // position map, keyed by its getId().
                  if (role != null)
                     GameMain.charactersByPos.put(new Short(role.getId()), role);
                  finish();
                  return;
               }
               break;
            }
            case 16: {
               boolean finished = true;
               // Kind 16 groups come in fives from index 3; the group's first value is the
               // character id and its third the sprite applied when that character arrives.
               for (int i = 3; i < action.length; i += 5) {
                  Role target;
                  if ((target = GameMain.findCharacter(action[i])) != null) {
                     if (!Role.stepPath(target, target.moveTiles, sc.map, 2))
                        GameMain.updateCharacterSprite(target.id, action[i + 2], sc.map);
                     else
                        finished = false;
                  }
               }
               if (finished) {
                  if (role != null)
                     GameMain.charactersByPos.put(new Short(role.getId()), role);
                  finish();
                  return;
               }
               break;
            }
            // Kind 17 waits for the dying flag set by Role.kill to clear, then removes the
            // character; a missing character ends the event at once.
            case 17: {
               Role target;
               if ((target = GameMain.findCharacter(action[1])) != null) {
                  if (!target.dying) {
                     GameMain.removeCharacter(action[1]);
                     finish();
                     return;
                  }
                  break;
               }
               finish();
               return;
            }
            // Kind 18 waits for the hit animation to end, meaning hitAnim is null, then removes
            // the character.
            case 18: {
               Role target;
               if ((target = GameMain.findCharacter(action[1])) != null) {
                  if (target.hitAnim == null) {
                     GameMain.removeCharacter(action[1]);
                     finish();
                     return;
                  }
                  break;
               }
               finish();
               return;
            }
            // Kind 19 waits for the hit animation that start began but keeps the character.
            case 19: {
               Role target;
               if ((target = GameMain.findCharacter(action[1])) != null) {
                  if (target.hitAnim == null) {
                     finish();
                     return;
                  }
                  break;
               }
               finish();
               return;
            }
            // Kind 24 runs while GameMain.isBlinkOn reports the blink active for the two timing
            // values; at the end the flash is stopped.
            case 24:
               if (!GameMain.isBlinkOn((long) action[4], (long) action[5])) {
                  GameMain.stopFlash();
                  finish();
                  return;
               }
               break;
            // Timed kinds end when elapsed time exceeds their duration slot: index 19 for kind 25,
            // 5 for 26, 6 for 27 and 8 for 28.
            case 25: {
               long deltaTime;
               if ((deltaTime = System.currentTimeMillis() - startTime) > action[19]) {
                  finish();
                  return;
               }
               break;
            }
            case 26: {
               long deltaTime;
               if ((deltaTime = System.currentTimeMillis() - startTime) > action[5]) {
                  finish();
                  return;
               }
               break;
            }
            case 27: {
               long deltaTime;
               if ((deltaTime = System.currentTimeMillis() - startTime) > action[6]) {
                  finish();
                  return;
               }
               if (sprite != null) {
                  // Linear move from (action[7], action[8]) to (action[9], action[10]) over
                  // action[6] ms. Example: x from 0 to 100 over 1000 ms is 25 at 250 ms.
                  int x = (int) (action[7] + (action[9] - action[7]) * deltaTime / action[6]);
                  int y = (int) (action[8] + (action[10] - action[8]) * deltaTime / action[6]);
                  sprite.setPosition(x, y);
                  sprite.update();
                  // action[4] of -2 marks the looping sequence set by setSequence in start; any
                  // other value also ends the event when the sprite stops playing.
                  if (action[4] != -2 && !sprite.playing) {
                     finish();
                     return;
                  }
                  break;
               }
               finish();
               return;
            }
            case 28: {
               long deltaTime;
               if ((deltaTime = System.currentTimeMillis() - startTime) > action[8]) {
                  finish();
                  return;
               }
               break;
            }
            // Kind 29 keeps drawing its image until some other step finishes the event.
            case 29:
               return;
            // Kind 30 stays running while a charge is available, which covers the dialog that
            // start opened.
            case 30:
               if (!GameMain.hasAvailableCharge()) {
                  finish();
                  return;
               }
               break;
            // Unknown kinds end on their first update.
            default:
               finish();
               break;
            }
         }
      }

      /**
       * Draws the running event's effect; called per frame after update, and draws nothing once
       * the event has finished.
       */
      public final void draw(Graphics g) {
         if (state != 1)
            return;

         if (action != null) {
            switch (action[0]) {
            case 24:
               // The flash fills the whole 320 by 240 area only during the on phase of the blink.
               if (GameMain.flashOn) {
                  g.setColor(GameMain.flashColor);
                  g.fillRect(0, 0, 320, 240);
                  return;
               }
               break;
            case 25: {
               long deltaTime = System.currentTimeMillis() - startTime;

               // The box grows linearly from (action[3], action[4]) to (action[17], action[18])
               // over action[19] ms. Example: width 20 to 100 gives 40 at 250 of 1000 ms. The
               // clamp below covers frames drawn after the duration but before update has finished
               // the event.
               int w = (int) (action[3] + (action[17] - action[3]) * deltaTime / action[19]);
               int h = (int) (action[4] + (action[18] - action[4]) * deltaTime / action[19]);
               int width = w > action[17] ? (int) action[17] : w;
               int height = h > action[18] ? (int) action[18] : h;
               // Each colour is packed from three shorts as 0xRRGGBB; for example 255, 128, 0
               // gives 0xFF8000.
               int bjColor = action[5] << 16 | action[6] << 8 | action[7];
               int inColor = action[8] << 16 | action[9] << 8 | action[10];
               int outColor = action[11] << 16 | action[12] << 8 | action[13];
               // The box is centred on (action[1], action[2]).
               Hud.drawGradientEdges(g, action[1] - width / 2, action[2] - height / 2, width, height, bjColor,
                     inColor, outColor, action[14], action[15], action[16]);
               return;
            }
            case 26: {
               long deltaTime;

               // While within action[5] ms, each of the three colour terms is interpolated from
               // its start value in slots 6 to 8 toward its end in slots 9 to 11 and masked into
               // its byte position, then the rectangle in slots 1 to 4 is filled.
               if ((deltaTime = System.currentTimeMillis() - startTime) <= action[5]) {
                  g.setColor((int) (action[6] + (action[9] - action[6]) * deltaTime / action[5] & 0xff0000L
                        | action[7] + (action[10] - action[7]) * deltaTime / action[5] & 0xff00L
                        | action[8] + (action[11] - action[8]) * deltaTime / action[5] & 0xffL));
                  g.fillRect(action[1], action[2], action[3], action[4]);
                  return;
               }
               break;
            }
            case 27:
               if (sprite != null) {
                  // A zero in action[5] draws the sprite with 0, anything else with 2.
                  sprite.draw(g, action[5] == 0 ? 0 : 2);
                  return;
               }
               break;
            case 28:
               if (pixels != null) {
                  long deltaTime = System.currentTimeMillis() - startTime;

                  // Image moves from (action[2], action[3]) to (action[4], action[5]) and alpha
                  // runs from action[6] to action[7] over action[8] ms, with alpha capped at 255.
                  int x = (int) (action[2] + (action[4] - action[2]) * deltaTime / action[8]);
                  int y = (int) (action[3] + (action[5] - action[3]) * deltaTime / action[8]);

                  int alpha;
                  if ((alpha = (int) (action[6] + (action[7] - action[6]) * deltaTime / action[8])) > 255)
                     alpha = 255;

                  Hud.drawArgbArray(g, pixels, pixelWidth, pixelHeight, x, y, alpha);
                  return;
               }
               // No pixels means the image did not load, so the event ends here.
               finish();
               return;
            case 29:
               if (pixels != null) {
                  // Static image at (action[2], action[3]); drawRGB with processAlpha true keeps
                  // the image's transparency.
                  g.drawRGB(pixels, 0, pixelWidth, action[2], action[3], pixelWidth, pixelHeight, true);
               }
               break;
            default:
               break;
            }
         }
      }

      /**
       * Moves the event to running, records startTime and does its kind's one-time setup. Kinds
       * whose work is instant finish here; the others return with state 1 and are ended by update.
       */
      public final void start() {
         startTime = System.currentTimeMillis();
         state = 1;

         if (action != null) {
            switch (action[0]) {
            case 1:
               // Kind 1 places a character using action slots 1, 2, 4, 5 and 3 in that order, then
               // ends.
               GameMain.placeCharacter(action[1], action[2], action[4], action[5], 0, action[3], sc.map);
               finish();
               return;
            case 2:
               GameMain.removeCharacter(action[1]);
               finish();
               return;
            case 3: {
               // Kind 3 takes the character off the position map and plans its walk to tile
               // (action[2], action[3]); update moves it and re-keys the map.
               Role t = (Role) GameMain.charactersById.get(new Short(action[1]));

               GameMain.charactersByPos.remove(new Short(t.getId()));
               Role.planMoveSkill(t, sc.map, action[2], action[3], GameMain.charactersByPos, (short) 32767);
               return;
            }
            case 4: {
               TextData d;
               // Kind 4 shows a stage text and keeps running while it is on screen; when
               // setStageState gives no text it ends.
               if ((d = StageManager.setStageState(action[1], action[2], action[3])) != null) {
                  StageManager.current = d;
                  sc.state = 1;
                  return;
               }
               finish();
               return;
            }
            case 5:
               // Kind 5 centres the camera on the start tile and saves that pixel in tickCount and
               // pendingCount as the pan origin.
               sc.retryCount = sc.map.board.tileToPixelX(action[2], action[3]) - sc.screenWidth / 2;
               sc.loopCount = sc.map.board.tileToPixelY(action[2], action[3]) - sc.screenHeight / 2;
               GameMain.setCamera(sc.retryCount * 1000, sc.loopCount * 1000, true);
               sc.tickCount = sc.retryCount;
               sc.pendingCount = sc.loopCount;
               // Start and end tiles equal: nothing to pan.
               if (action[2] == action[4] && action[3] == action[5]) {
                  finish();
                  return;
               }

               // if timespan is not set, finish directly
               if (action[1] <= 0) {
                  sc.retryCount = sc.map.board.tileToPixelX(action[4], action[5]) - sc.screenWidth / 2;
                  sc.loopCount = sc.map.board.tileToPixelY(action[4], action[5]) - sc.screenHeight / 2;
                  GameMain.setCamera(sc.retryCount * 1000, sc.loopCount * 1000, true);
                  finish();
                  return;
               }
               // Speed in thousandths of a pixel per millisecond. Example: 200 pixels over
               // action[1] = 2000 ms gives scrollX 100, and update adds elapsed*100/1000.
               sc.scrollX = 1000
               * (sc.map.board.tileToPixelX(action[4], action[5]) - sc.map.board.tileToPixelX(action[2],
                     action[3])) / action[1];
               sc.scrollY = 1000
               * (sc.map.board.tileToPixelY(action[4], action[5]) - sc.map.board.tileToPixelY(action[2],
                     action[3])) / action[1];
               return;
            case 6:
               // Kind 6 changes a character's sprite through updateCharacterSprite and ends.
               GameMain.updateCharacterSprite(action[1], action[2], sc.map);
               finish();
               return;
            case 7: {
               Role target;
               // Kind 7: action[1] is the actor, action[2] the value passed to Role.actWith,
               // action[3] a percentage of max hp, and ids from index 4 the affected characters.
               if ((target = GameMain.findCharacter(action[1])) != null) {
                  role = target;
                  units = new Vector();
                  for (int i = 4; i < action.length; i++) {
                     Role other;
                     if ((other = GameMain.findCharacter(action[i])) != null) {
                        units.addElement(other);

                        // make hp change
                        other.hpDelta = Role.changeHp(other, action[3] * other.maxHp / 100);
                        if (other.hpDelta < 0) {
                           Role.setHitState(other);
                        } else if (other.hpDelta > 0) {
                           Role.startHpDisplay(other);
                        } else {
                           Role.setMissState(other);
                        }
                     }
                  }
                  zone = Role.actWith(role, action[2], 0, 0);
                  return;
               }
               finish();
               return;
            }
            case 8:
               // Kind 8 follows the character; a missing character ends the event at once.
               role = GameMain.findCharacter(action[1]);
               if (role != null) {
                  GameMain.followTarget(role.pixelX, role.pixelY, sc.frameLimit, sc.frameDelay, sc.offsetX,
                        sc.offsetY);
                  return;
               }
               finish();
               return;
            case 9: {
               SceneEvent other;
               // Kind 9 ends another event by id, if it exists, and then itself.
               if ((other = sc.findEvent(action[1])) != null) {
                  other.finish();
               }
               finish();
               return;
            }
            case 10:
               // Kinds 10 and 11 stay running after the quest call; update has no case for them,
               // so its default ends them on the next frame.
               QuestManager.unlockQuest(action[1]);
               return;
            case 11:
               QuestManager.completeQuest(action[1]);
               return;
            case 12: {
               TextData d;
               if ((d = StageManager.setStageState(action[1], action[2], action[3])) != null) {
                  StageManager.current = d;
                  StageManager.layoutText();
                  sc.state = 3;
                  return;
               }
               finish();
               return;
            }
            case 13:
               // Kind 13 switches the scene to a plain background colour taken from action[1].
               Log.log("set pure color");
               sc.clearBackground = true;
               sc.backgroundColor = action[1];
               finish();
               return;
            case 14:
               sc.clearBackground = false;
               finish();
               return;
            case 15: {
               // Kind 15 frees the destination tile (action[1], action[2]), keeping its occupant
               // in role, and plans each listed character's walk to that tile.
               Short tmpPos = new Short(sc.map.board.tileIndex(action[1], action[2]));
               role = (Role) GameMain.charactersByPos.get(tmpPos);
               GameMain.charactersByPos.remove(tmpPos);
               for (int i = 3; i < action.length; i++) {
                  Role p;
                  if ((p = GameMain.findCharacter(action[i])) != null) {
                     GameMain.charactersByPos.remove(new Short(p.getId()));
                     Role.planMoveSkill(p, sc.map, action[1], action[2], GameMain.charactersByPos, (short) 32767);
                  }
               }
               return;
            }
            case 16: {
               // Kind 16 frees the tile the same way; each five-value group places a character at
               // that tile and then plans its walk to the group's fourth and fifth values.
               Short tmpPos = new Short(sc.map.board.tileIndex(action[1], action[2]));
               role = (Role) GameMain.charactersByPos.get(tmpPos);
               GameMain.charactersByPos.remove(tmpPos);
               for (int i = 3; i < action.length; i += 5) {
                  GameMain.placeCharacter(action[i], action[i + 1], action[1], action[2], 0, action[i + 2], sc.map);
                  Role p;
                  if ((p = GameMain.findCharacter(action[i])) != null) {
                     GameMain.charactersByPos.remove(new Short(p.getId()));
                     Role.planMoveSkill(p, sc.map, action[i + 3], action[i + 4], GameMain.charactersByPos,
                           (short) 32767);
                  }
               }
               return;
            }
            case 17: {
               Role target;
               if ((target = GameMain.findCharacter(action[1])) != null) {
                  // Kind 17 starts the kill; update removes the character after the dying flag
                  // clears.
                  Role.kill(target);
                  return;
               }
               finish();
               return;
            }
            case 18: {
               Role target;
               if ((target = GameMain.findCharacter(action[1])) != null) {
                  Role.startHitAnim(target);
                  return;
               }
               finish();
               return;
            }
            case 19: {
               // Kind 19 places the character first, then plays its hit animation.
               GameMain.placeCharacter(action[1], action[2], action[4], action[5], 0, action[3], sc.map);
               Role target;
               if ((target = GameMain.findCharacter(action[1])) != null) {
                  Role.startHitAnim(target);
                  return;
               }
               finish();
               return;
            }
            case 20:
               GameMain.applyTheme(action[1]);
               finish();
               return;
            case 21:
               // Node index in action[1] is one-based; action[3] non-zero sets the flag, zero
               // clears it.
               LevelMap.nodes[action[1] - 1].flags[action[2]] = action[3] != 0;
               finish();
               return;
            case 22:
               // Music is replaced only when enabled; the event ends either way.
               if (GameMain.musicOn) {
                  GameMain.audioPlayer.reset();
                  GameMain.audioPlayer.loadLooped(0, action[1], action[2]);
                  GameMain.audioPlayer.start();
               }
               finish();
               return;
            case 23:
               GameMain.setChargeRange((byte) action[1], (byte) action[2]);
               finish();
               return;
            case 24:
               // Kind 24 starts the flash and stays running until update sees the blink end.
               GameMain.startFlash(action[1], action[2], action[3]);
               return;
            // Kind 25 needs no setup; update and draw use only time and action values.
            case 25:
               return;
            case 27:
               // Kind 27 creates the sprite at (action[7], action[8]); -2 in action[4] sets a
               // sequence, otherwise the sprite plays action[2] with action[4].
               sprite = new Sprite(action[1], action[7], action[8]);
               if (sprite != null) {
                  if (action[4] == -2) {
                     sprite.setSequence(action[2], action[3]);
                     return;
                  }
                  sprite.play(action[2], action[4]);
                  return;
               }
               break;
            case 28: {
               Image image;
               // Kinds 28 and 29 copy the whole image into an ARGB array whose row stride is the
               // image width, so draw can use it without the Image.
               if ((image = ResourceCache.loadImageResource(action[1]).image) != null) {
                  pixelWidth = image.getWidth();
                  pixelHeight = image.getHeight();
                  pixels = new int[pixelWidth * pixelHeight];
                  image.getRGB(pixels, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight);
                  return;
               }
               finish();
               return;
            }
            case 29: {
               Image image;
               if ((image = ResourceCache.loadImageResource(action[1]).image) != null) {
                  pixelWidth = image.getWidth();
                  pixelHeight = image.getHeight();
                  pixels = new int[pixelWidth * pixelHeight];
                  image.getRGB(pixels, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight);
                  return;
               }
               finish();
               return;
            }
            case 30:
               GameMain.setChargeRange((byte) action[1], (byte) action[2]);
               if (GameMain.hasAvailableCharge()) {
                  // Kind 30 sets the charge range and, when a charge is available, puts the scene
                  // into state 4 and shows a two-button dialog with the cost; update ends the
                  // event once no charge remains.
                  sc.state = 4;
                  StringBuffer sb = new StringBuffer(GameMain.chargeCost
                        + "\u5143\u5f00\u542f\u5168\u90e8\u5267\u60c5\u3002");
                  GameMain.dialogs.show(sb.toString(), (byte) 0x3e,
                        new String[] { "\u7f34\u8d39", "\u53d6\u6d88" },
                        new byte[] { 0x4b, 0x3e }, 2);
                  return;
               }
               finish();
               return;
            // Unknown kinds end at once; kind 26 has no case here, so it also ends in start.
            default:
               finish();
               break;
            }
         }
      }

      /**
       * Ends the event once: the state check makes repeated calls harmless. It records endTime for
       * other events' kind-1 conditions and releases the pixels, sprite, role, zone and units.
       */
      public final void finish() {
         if (state != 2) {
            if (pixels != null) {
               pixels = null;
            }

            if (sprite != null)
               sprite.dispose();
            sprite = null;

            endTime = System.currentTimeMillis();
            state = 2;
            role = null;
            zone = null;
            if (units != null)
               units.removeAllElements();
            units = null;
         }
      }
   }

   /**
    * Finds the id in skillanimeidx.sc (byte count, byte id and int offset) and builds a Zone of
    * skill steps from skillanime.sc; returns null when absent.
    */
   public static final Zone loadSkillAnime(short id) throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/skillanime.sc");
      DataInputStream dis = new DataInputStream(is);

      InputStream isIdx = loader.getClass().getResourceAsStream("/skillanimeidx.sc");
      DataInputStream disIdx = new DataInputStream(isIdx);

      // search id
      int offset = -1;
      int numAi = disIdx.readByte();
      for (int i = 0; i < numAi; i++) {
         int sid = disIdx.readByte();
         int o = disIdx.readInt();
         if (sid == id) {
            offset = o;
            break;
         }
      }

      if (offset == -1) {
         dis.close();
         disIdx.close();
         return null;
      }

      dis.skipBytes(offset);

      Zone zone = new Zone();
      // Step count is a signed byte; each step holds a byte-valued prereq list, a byte-valued
      // condition list and a short-valued action list, each with a byte count.
      zone.entries = new SkillStep[dis.readByte()];
      for (int i = 0; i < zone.entries.length; i++) {
         zone.entries[i] = new SkillStep(zone);
         // Step ids are position + 1, the numbers prereq and condition pass to zone.findEntry.
         zone.entries[i].id = (short) (i + 1);

         // pre-condition
         zone.entries[i].prereq = new short[dis.readByte()];
         for (int j = 0; j < zone.entries[i].prereq.length; j++) {
            zone.entries[i].prereq[j] = dis.readByte();
         }

         // run-time condition
         zone.entries[i].condition = new short[dis.readByte()];
         for (int j = 0; j < zone.entries[i].condition.length; j++) {
            zone.entries[i].condition[j] = dis.readByte();
         }

         zone.entries[i].action = new short[dis.readByte()];
         for (int j = 0; j < zone.entries[i].action.length; j++) {
            zone.entries[i].action[j] = dis.readShort();
         }
      }

      dis.close();
      disIdx.close();

      return zone;
   }

   /**
    * One step of a skill animation. State 0 is waiting, 1 running, 2 finished.
    */
   public static final class SkillStep {
      /**
       * One-based position in the zone's step list.
       */
      public short id;
      /**
       * Start rule read by isReady: kind, referenced step id, amount.
       */
      public short[] prereq;
      public short[] action;
      /**
       * End rule read by isDone: kind, then a tick count or a referenced step id and delay.
       */
      public short[] condition;
      /**
       * Zone tick when start ran; tick-based end rules and the kind-7 and kind-10 reveals measure
       * from it.
       */
      public short startTick;
      /**
       * Zone tick when stop ran; other steps' kind-1 prereqs and kind-2 conditions wait a delay
       * after it.
       */
      public short endTick;
      public byte state;
      /**
       * Main effect markers, one per target, tile or caster depending on the action kind.
       */
      private NodeMarker[] nodes;
      /**
       * Second-frame markers created only when the animation has a frame after action[2]; index i
       * mirrors nodes[i].
       */
      private NodeMarker[] nodes2;
      /**
       * Number of markers revealed so far in the chained kinds 7 and 10.
       */
      private int counter;
      /**
       * Owning zone, source of the shared tick counter, origin tile and step lookup.
       */
      private final Zone zone;

      public SkillStep(Zone zone) {
         this.zone = zone;
         startTick = 0;
         endTick = 0;
         state = 0;
         counter = 0;
      }

      /**
       * True when a waiting step may start. With no prereq it starts at once; kind 1 waits after
       * another step ends and kind 2 after another step's progress. When the referenced step does
       * not exist, both compare the zone tick itself with prereq[2].
       */
      public final boolean isReady (Role p) {
         if (state != 0)
            return false;

         if (prereq == null)
            return true;

         switch (prereq[0]) {
         case 1: {
            SkillStep prereqEnt;
            if ((prereqEnt = zone.findEntry(prereq[1])) != null) {
               // Example: prereq {1, 2, 4} starts this step 4 ticks after step 2 stopped.
               if (prereqEnt.state == 2 && zone.tick - prereqEnt.endTick >= prereq[2]) {
                  return true;
               }
            } else if (zone.tick >= prereq[2]) {
               return true;
            }

            return false;
         }
         case 2: {
            SkillStep ent;

            if ((ent = zone.findEntry(prereq[1])) != null) {
               // Progress measure for a running referenced step: for animation kind 1 the caster's
               // animCounter, for marker kind 2 the first marker's tick, and otherwise ticks since
               // that step started.
               if (ent.state == 1) {
                  if (ent.action[0] == 1) {
                     if (p.animCounter >= prereq[2]) {
                        return true;
                     }
                  } else if (ent.action[0] == 2) {
                     if (ent.nodes == null || ent.nodes[0].tick >= prereq[2])
                        return true;
                  } else if (zone.tick - ent.startTick >= prereq[2]) {
                     return true;
                  }
               } else if (ent.state == 2) {
                  return true;
               }
            } else if (zone.tick >= prereq[2]) {
               return true;
            }

            return false;
         }
         default:
            return false;
         }
      }

      /**
       * End test for a running step. Condition kind 0 depends on the action: the animation stops,
       * the markers finish (hp 0) or all targets reach stateCode -1. Kind 1 waits condition[1]
       * ticks, and kind 2 waits after another step stops.
       */
      public final boolean isDone (Role p, Vector obj, Battle battle) {
         switch (condition[0]) {
         case 0:
            // Action kind 1 is done when the caster's sprite stops playing.
            if (action[0] == 1) {
               if (!p.sprite.playing)
                  return true;
            } else if (action[0] == 2) {
               // Action kind 2 is done with no markers or when the first marker's hp reaches 0.
               if (nodes == null)
                  return true;
               if (nodes[0].hp == 0)
                  return true;
            } else {
               // Action kind 3 is done only when every target has stateCode -1; an empty target
               // list counts as done.
               if (action[0] == 3) {
                  boolean finished = true;

                  for (int i = 0; i < obj.size(); i++) {
                     if (((Role) obj.elementAt(i)).stateCode != -1) {
                        finished = false;
                        break;
                     }
                  }

                  return finished;
               }
               // Kinds 6, 8 and 9 share the first-marker test in the else branch below; kinds 7
               // and 10 reveal markers over time.
               if (action[0] != 6 && action[0] != 8 && action[0] != 9) {
                  if (action[0] == 7) {
                     if (nodes != null) {
                        for (int i = 0; i < nodes.length; i++) {
                           // Finished markers are hidden but stay on the board until stop removes
                           // them.
                           if (nodes[i].hp == 0)
                              nodes[i].visible = false;
                        }
                        // Reveals one more marker every action[7] ticks. Example: action[7] = 5
                        // and startTick 100 add marker 1 at tick 105 and marker 2 at tick 110.
                        if (zone.tick - startTick >= action[7] * (counter + 1)) {
                           counter++;
                           if (counter < nodes.length) {
                              battle.board.addMarker(nodes[counter]);
                              if (nodes2 != null) {
                                 battle.board.addMarker(nodes2[counter]);
                              }
                           }
                        }
                        // Done once the last marker in the chain has finished.
                        if (nodes[nodes.length - 1].hp == 0)
                           // last marked
                           return true;
                        return false;
                     }
                     return true;
                  }
                  // Kind 10 is done when every non-null marker, one per on-board skill tile, has
                  // hp 0.
                  if (action[0] == 10) {
                     if (nodes != null) {
                        boolean flag = true;
                        for (int i = 0; i < nodes.length; i++) {
                           if (nodes[i] != null) {
                              if (nodes[i].hp == 0) {
                                 nodes[i].visible = false;
                              } else {
                                 flag = false;
                              }
                           }
                           if (nodes2 != null && nodes2[i] != null && nodes2[i].hp == 0) {
                              nodes2[i].visible = false;
                           }
                        }

                        // Opens the next distance ring every action[9] ticks, with counter
                        // starting at action[7] and stopping after action[8]. Example: action[7] =
                        // 1, action[9] = 4, action[8] = 3 add ring 2 at tick 4 and ring 3 at tick
                        // 8; at tick 12 counter 4 adds nothing.
                        if (zone.tick - startTick >= action[9] * (counter - action[7] + 1)) {
                           counter++;
                           Log.log("markIdx = " + counter);
                           if (counter <= action[8]) {
                              for (int i = 0; i < nodes.length; i++) {
                                 // Manhattan distance from the origin
                                 if (nodes[i] != null && Math.abs(p.skillTiles[i * 2] - zone.originX)
                                       + Math.abs(p.skillTiles[i * 2 + 1] - zone.originY) == counter) {
                                    Log.log("addact");
                                    battle.board.addMarker(nodes[i]);

                                    if (nodes2 != null) {
                                       battle.board.addMarker(nodes2[i]);
                                    }
                                 }
                              }
                           }
                        }
                        // flag stays true only when no marker still has hp above 0.
                        if (flag)
                           return true;
                        return false;
                     }
                     return true;
                  }
               } else {
                  if (nodes == null)
                     return true;
                  if (nodes[0].hp == 0)
                     return true;
               }
            }
            // Other action kinds, such as 4, 5 and 11, are never done under condition kind 0.
            return false;
         // Example: condition {1, 10} ends the step 10 zone ticks after it started.
         case 1:
            if (zone.tick - startTick >= condition[1]) {
               return true;
            }
            return false;
         case 2: {
            SkillStep slot;
            // Waits condition[2] ticks after the referenced step stopped; a missing referenced
            // step ends this one at once.
            if ((slot = zone.findEntry(condition[1])) != null) {
               if (slot.state == 2 && zone.tick - slot.endTick >= condition[2]) {
                  return true;
               }
               break;
            }
            return true;
         }
         default:
            break;
         }

         return false;
      }

      /**
       * Per-tick driver for a running step: runs its action kind's end test and calls stop when it
       * passes.
       */
      public final void tick (Role p, Vector obj, Battle battle) {
         if (action == null)
            return;

         switch (action[0]) {
         case 1:
            if (isDone(p, obj, battle)) {
               // The caster's animation is refreshed before stopping so it leaves the skill
               // sequence.
               Role.refreshAnim(p);
               stop(battle);
               return;
            }
            break;
         case 2:
            if (isDone(p, obj, battle)) {
               stop(battle);
               return;
            }
            break;
         case 3:
            if (isDone(p, obj, battle)) {
               stop(battle);
               return;
            }
            break;
         case 4:
            // Kind 4 continues only while the shake is still running and the end test fails;
            // otherwise the shake stops along with the step.
            if (GameMain.updateShake((long) action[2]) && !isDone(p, obj, battle))
               break;
            GameMain.stopShake();
            stop(battle);
            return;
         case 5:
            // Kind 5 is the same for the flash, using the blink timing in action[4] and action[5].
            if (GameMain.isBlinkOn((long) action[4], (long) action[5]) && !isDone(p, obj, battle))
               break;
            GameMain.stopFlash();
            stop(battle);
            return;
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
            if (isDone(p, obj, battle)) {
               stop(battle);
               return;
            }
            break;
         default:
            if (isDone(p, obj, battle))
               stop(battle);
            break;
         }
      }

      /**
       * Records startTick, marks the step running and does its action's setup; the markers created
       * here are removed again by stop.
       */
      public final void start (Role p, Vector obj, Battle battle) {
         startTick = zone.tick;
         state = 1;

         if (action == null)
            return;

         switch (action[0]) {
         case 1:
            p.setCounter(0);
            // Plays sequence action[1] offset by direction / 2 with action[2]; the caster's
            // counter is reset first so kind-2 prereqs read fresh progress.
            p.sprite.play(action[1] + p.direction / 2, action[2]);
            return;
         case 2:
            // action[4] of 0 puts one marker at the caster's pixel plus offset (action[5],
            // action[6]); 1 puts one at each target. Both use animation action[1], frame action[2]
            // and hp action[3].
            if (action[4] == 0) {
               short objTid = p.getId();
               short objTileX = (short) (p.pixelX + action[5]);
               short objTileY = (short) (p.pixelY + action[6]);
               nodes = new NodeMarker[1];
               nodes[0] = new NodeMarker((byte) 8, objTid, objTileX, objTileY, action[1], action[7], action[2],
                     (short) 0, (short) 1);
               nodes[0].hp = action[3];
               battle.board.addMarker(nodes[0]);
               // A second marker with the next frame is added only when the animation has a frame
               // after action[2].
               if (action[2] + 1 < Asset.getAnimation(action[1]).frames.size()) {
                  nodes2 = new NodeMarker[1];
                  nodes2[0] = new NodeMarker((byte) 5, objTid, objTileX, objTileY, action[1], action[7],
                        (short) (action[2] + 1), (short) 0, (short) 1);
                  nodes2[0].hp = action[3];
                  battle.board.addMarker(nodes2[0]);
                  return;
               }
               break;
            }
            if (action[4] == 1) {
               nodes = new NodeMarker[obj.size()];
               if (action[2] + 1 < Asset.getAnimation(action[1]).frames.size()) {
                  nodes2 = new NodeMarker[obj.size()];
               }
               for (int i = 0; i < obj.size(); i++) {
                  Role t = (Role) obj.elementAt(i);
                  short objTid = t.getId();
                  short objTileX = (short) (t.pixelX + action[5]);
                  short objTileY = (short) (t.pixelY + action[6]);
                  nodes[i] = new NodeMarker((byte) 8, objTid, objTileX, objTileY, action[1], action[7], action[2],
                        (short) 0, (short) 1);
                  nodes[i].hp = action[3];
                  battle.board.addMarker(nodes[i]);
                  if (nodes2 != null) {
                     nodes2[i] = new NodeMarker((byte) 5, objTid, objTileX, objTileY, action[1], action[7],
                           (short) (action[2] + 1), (short) 0, (short) 1);
                     nodes2[i].hp = action[3];
                     battle.board.addMarker(nodes2[i]);
                  }
               }
               return;
            }
            break;
         case 3:
            // Kind 3 marks each target busy; isDone then waits for every target's stateCode to
            // reach -1.
            for (int i = 0; i < obj.size(); i++) {
               Role t = (Role) obj.elementAt(i);
               t.busy = true;
            }
            return;
         case 4:
            GameMain.startShake(action[1]);
            return;
         case 5:
            GameMain.startFlash(action[1], action[2], action[3]);
            return;
         case 6: {
            // Kind 6 is a single marker at the caster, with offsets in action[4] and action[5] and
            // the animation value in action[6].
            short objTid = p.getId();
            short objTileX = (short) (p.pixelX + action[4]);
            short objTileY = (short) (p.pixelY + action[5]);
            nodes = new NodeMarker[1];
            nodes[0] = new NodeMarker((byte) 8, objTid, objTileX, objTileY, action[1], action[6], action[2],
                  (short) 0, (short) 1);
            nodes[0].hp = action[3];
            battle.board.addMarker(nodes[0]);
            if (action[2] + 1 < Asset.getAnimation(action[1]).frames.size()) {
               nodes2 = new NodeMarker[1];
               nodes2[0] = new NodeMarker((byte) 5, objTid, objTileX, objTileY, action[1], action[6],
                     (short) (action[2] + 1), (short) 0, (short) 1);
               nodes2[0].hp = action[3];
               battle.board.addMarker(nodes2[0]);
               return;
            }
            break;
         }
         case 7:
            // Kind 7 builds one marker per target; isDone then adds them to the board one by one.
            nodes = new NodeMarker[obj.size()];
            if (action[2] + 1 < Asset.getAnimation(action[1]).frames.size()) {
               nodes2 = new NodeMarker[obj.size()];
            }
            for (int i = 0; i < obj.size(); i++) {
               Role t = (Role) obj.elementAt(i);
               short objTid = t.getId();
               short objTileX = (short) (t.pixelX + action[4]);
               short objTileY = (short) (t.pixelY + action[5]);
               nodes[i] = new NodeMarker((byte) 8, objTid, objTileX, objTileY, action[1], action[6], action[2],
                     (short) 0, (short) 1);
               nodes[i].hp = action[3];
               // only the first one is shown now, the rest follow one by one
               if (i == 0) {
                  battle.board.addMarker(nodes[i]);
               }
               if (nodes2 != null) {
                  nodes2[i] = new NodeMarker((byte) 5, objTid, objTileX, objTileY, action[1], action[6],
                        (short) (action[2] + 1), (short) 0, (short) 1);
                  nodes2[i].hp = action[3];
                  if (i == 0) {
                     battle.board.addMarker(nodes2[i]);
                  }
               }
            }
            return;
         case 8:
            // Kind 8 puts a marker on every target at once.
            nodes = new NodeMarker[obj.size()];
            if (action[2] + 1 < Asset.getAnimation(action[1]).frames.size()) {
               nodes2 = new NodeMarker[obj.size()];
            }
            for (int i = 0; i < obj.size(); i++) {
               Role t = (Role) obj.elementAt(i);
               short objTid = t.getId();
               short objTileX = (short) (t.pixelX + action[4]);
               short objTileY = (short) (t.pixelY + action[5]);
               nodes[i] = new NodeMarker((byte) 8, objTid, objTileX, objTileY, action[1], action[6], action[2],
                     (short) 0, (short) 1);
               nodes[i].hp = action[3];
               battle.board.addMarker(nodes[i]);
               if (nodes2 != null) {
                  nodes2[i] = new NodeMarker((byte) 5, objTid, objTileX, objTileY, action[1], action[6],
                        (short) (action[2] + 1), (short) 0, (short) 1);
                  nodes2[i].hp = action[3];
                  battle.board.addMarker(nodes2[i]);
               }
            }
            return;
         case 9: {
            short objTid = p.getId();
            // Kind 9 centres its single marker on the zone's origin tile, converted to pixels,
            // plus the offsets.
            short objTileX = (short) (battle.board.tileToPixelX(zone.originX, zone.originY) + action[4]);
            short objTileY = (short) (battle.board.tileToPixelY(zone.originX, zone.originY) + action[5]);
            nodes = new NodeMarker[1];
            nodes[0] = new NodeMarker((byte) 8, objTid, objTileX, objTileY, action[1], action[6], action[2],
                  (short) 0, (short) 1);
            nodes[0].hp = action[3];
            battle.board.addMarker(nodes[0]);
            if (action[2] + 1 < Asset.getAnimation(action[1]).frames.size()) {
               nodes2 = new NodeMarker[1];
               nodes2[0] = new NodeMarker((byte) 5, objTid, objTileX, objTileY, action[1], action[6],
                     (short) (action[2] + 1), (short) 0, (short) 1);
               nodes2[0].hp = action[3];
               battle.board.addMarker(nodes2[0]);
               return;
            }
            break;
         }
         case 10:
            // Kind 10 reads the caster's skillTiles as x, y pairs; off-board tiles get no marker
            // and leave a null slot.
            nodes = new NodeMarker[p.skillTiles.length / 2];
            Log.log("obj1s.length = " + nodes.length);
            if (action[2] + 1 < Asset.getAnimation(action[1]).frames.size()) {
               nodes2 = new NodeMarker[p.skillTiles.length / 2];
            }
            for (int i = 0; i < nodes.length; i++) {
               if (!battle.isOffBoard(p.skillTiles[i * 2], p.skillTiles[i * 2 + 1])) {
                  // The tile index serves as the marker's owner id, in place of a character id.
                  short objTid = battle.board.tileIndex(p.skillTiles[i * 2], p.skillTiles[i * 2 + 1]);
                  short tileX = (short) battle.board.tileToPixelX(p.skillTiles[i * 2], p.skillTiles[i * 2 + 1]);
                  short tileY = (short) battle.board.tileToPixelY(p.skillTiles[i * 2], p.skillTiles[i * 2 + 1]);
                  short objTileX = (short) (tileX + action[4]);
                  short objTileY = (short) (tileY + action[5]);
                  nodes[i] = new NodeMarker((byte) 8, objTid, objTileX, objTileY, action[1], action[6], action[2],
                        (short) 0, (short) 1);
                  nodes[i].hp = action[3];
                  // show only the markers at the starting distance
                  if (Math.abs(p.skillTiles[i * 2] - zone.originX) + Math.abs(p.skillTiles[i * 2 + 1] - zone.originY)
                        == action[7]) {
                     battle.board.addMarker(nodes[i]);
                  }

                  if (nodes2 != null) {
                     nodes2[i] = new NodeMarker((byte) 5, objTid, objTileX, objTileY, action[1], action[6],
                           (short) (action[2] + 1), (short) 0, (short) 1);
                     nodes2[i].hp = action[3];
                     if (Math.abs(p.skillTiles[i * 2] - zone.originX)
                           + Math.abs(p.skillTiles[i * 2 + 1] - zone.originY) == action[7]) {
                        battle.board.addMarker(nodes2[i]);
                     }
                  }
               }
            }
            // Starts the reveal counter at the initial ring distance, so the first ring opened by
            // isDone is action[7] + 1.
            counter = action[7];
            return;
         case 11: {
            // swap places with the first target
            Role p2 = (Role) obj.elementAt(0);
            GameMain.removeCharacter(p2.id);
            GameMain.removeCharacter(p.id);

            // The target's tile, animation base and direction are saved first, because setPosition
            // overwrites them before the caster moves.
            short tmptiles1 = (short) p2.tileX;
            short tmptiles0 = (short) p2.tileY;
            // Sequence minus direction / 2 recovers the animation base that setPosition expects,
            // undoing the offset that start adds for kind 1.
            int animId = p2.sprite.sequence - p2.direction / 2;
            short dir = p2.direction;
            Role.setPosition(p2, (short) p.tileX, (short) p.tileY, p.sprite.sequence - p.direction / 2,
                  p.direction);
            Role.updateScreenPos(p2, battle);
            GameMain.registerCharacter(p2, true);

            Role.setPosition(p, tmptiles1, tmptiles0, animId, dir);
            Role.updateScreenPos(p, battle);
            GameMain.registerCharacter(p, true);
            // The swap is instant, so the step stops during start.
            stop(battle);
            break;
         }
         default:
            break;
         }
      }

      /**
       * Marks the step finished and records endTick for others' rules; for every kind except 1 it
       * also takes its markers off the board and drops them.
       */
      public final void stop(Battle battle) {
         endTick = zone.tick;
         state = 2;

         // Kind 1 creates no markers, so it has nothing to remove.
         if (action[0] != 1) {
            if (nodes != null) {
               for (int i = 0; i < nodes.length; i++) {
                  battle.board.removeMarker(nodes[i]);
               }
            }
            if (nodes2 != null) {
               for (int i = 0; i < nodes2.length; i++) {
                  battle.board.removeMarker(nodes2[i]);
               }
            }
            nodes = null;
            nodes2 = null;
         }
      }
   }

   /**
    * Reads every world map entry from worldmap.sc: a byte entry count, then per entry a kind, byte
    * columns, short rows, a count, a text, two short grids and byte-counted labels, with a false
    * flag per label.
    */
   public static final SpriteData[] loadWorldMap() throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/worldmap.sc");
      DataInputStream dis = new DataInputStream(is);

      SpriteData[] wmaps = new SpriteData[dis.readByte()];
      for (int i = 0; i < wmaps.length; i++) {
         wmaps[i] = new SpriteData();
         wmaps[i].kind = dis.readByte();
         wmaps[i].columns = new short[dis.readByte()];
         for (int j = 0; j < wmaps[i].columns.length; j++) {
            wmaps[i].columns[j] = dis.readByte();
         }
         wmaps[i].rows = new short[dis.readByte()];
         for (int j = 0; j < wmaps[i].rows.length; j++) {
            wmaps[i].rows[j] = dis.readShort();
         }
         wmaps[i].count = dis.readShort();
         wmaps[i].text = new String(readString(dis));
         wmaps[i].frames = new short[dis.readByte()][];
         for (int j = 0; j < wmaps[i].frames.length; j++) {
            wmaps[i].frames[j] = new short[dis.readByte()];
            for (int k = 0; k < wmaps[i].frames[j].length; k++) {
               wmaps[i].frames[j][k] = dis.readShort();
            }
         }
         wmaps[i].frameOffsets = new short[dis.readByte()][];
         for (int j = 0; j < wmaps[i].frameOffsets.length; j++) {
            wmaps[i].frameOffsets[j] = new short[dis.readByte()];
            for (int k = 0; k < wmaps[i].frameOffsets[j].length; k++) {
               wmaps[i].frameOffsets[j][k] = dis.readShort();
            }
         }
         wmaps[i].labels = new String[dis.readByte()];
         for (int j = 0; j < wmaps[i].labels.length; j++) {
            wmaps[i].labels[j] = new String(readString(dis));
         }
         // default flags
         wmaps[i].flags = new boolean[wmaps[i].labels.length];
         // One flag per label, so flags[j] and labels[j] always refer to the same entry.
         for (int j = 0; j < wmaps[i].flags.length; j++) {
            wmaps[i].flags[j] = false;
         }
      }

      dis.close();

      return wmaps;
   }

   /**
    * Reads script.sc as one stream through the readers below in a fixed order; each reader starts
    * where the previous one stopped, so reordering or skipping a call makes every later table read
    * the wrong bytes.
    */
   public static final void loadScript() throws IOException {
      InputStream is = loader.getClass().getResourceAsStream("/script.sc");
      DataInputStream dis = new DataInputStream(is);

      // items
      readItems(dis);

      // tips
      readTips(dis);

      // equipment
      readEquipment(dis);

      // other role data
      readRolesExtra(dis);

      // skills
      readSkills(dis);

      // event head data
      readEventTypes(dis);

      // quests
      QuestManager.load(dis);

      // roles
      readRoles(dis);

      dis.close();
   }

   /**
    * Parallel skill arrays filled by readSkills; for any index i every array describes the skill
    * whose id is skillIds[i].
    */
   public static byte[][] skillEffects;
   public static byte[] skillFlags;
   public static short[] skillTypes;
   public static short[][][] skillTargetLists;

   public static byte[] skillCategories;
   private static short[] skillIds;
   private static char[][] skillNames;
   private static char[][] skillDescs;
   public static byte[] skillLevels;
   public static byte[] skillRanks;
   public static byte[] skillStates;
   public static short[] skillValues;
   private static short[][] skillTargets;

   /**
    * Reads a short skill count, then per skill in this order: byte id, name, description, short
    * type, byte category, byte-counted effect bytes, then level, rank and state bytes, a short
    * value, a byte of flags, and byte-counted targets each with a byte-counted short list.
    */
   private static final void readSkills(DataInputStream dis)
   throws IOException {
      int idx;
      short size;

      // skills
      skillIds = new short[size = dis.readShort()];
      skillNames = new char[size][];
      skillDescs = new char[size][];
      skillTypes = new short[size];
      skillCategories = new byte[size];
      skillEffects = new byte[size][];
      skillLevels = new byte[size];
      skillRanks = new byte[size];
      skillStates = new byte[size];
      skillValues = new short[size];
      skillFlags = new byte[size];
      skillTargets = new short[size][];
      skillTargetLists = new short[size][][];

      for (int i = 0; i < size; i++) {
         // id
         skillIds[i] = dis.readByte();
         // names
         skillNames[i] = readString(dis);
         // desc
         skillDescs[i] = readString(dis);
         // type
         skillTypes[i] = dis.readShort();
         // kind
         skillCategories[i] = dis.readByte();
         // effects
         skillEffects[i] = new byte[dis.readByte()];
         // Effects are stored as raw signed bytes.
         for (int j = 0; j < skillEffects[i].length; j++) {
            skillEffects[i][j] = dis.readByte();
         }
         // level
         skillLevels[i] = dis.readByte();
         // rank
         skillRanks[i] = dis.readByte();
         // state
         skillStates[i] = dis.readByte();
         // value
         skillValues[i] = dis.readShort();
         // flags
         skillFlags[i] = dis.readByte();

         // targets
         skillTargetLists[i] = new short[(idx = dis.readByte())][];
         // Targets and their argument rows share one count, so skillTargets[i][j] and
         // skillTargetLists[i][j] are read as a pair.
         skillTargets[i] = new short[idx];
         for (int j = 0; j < idx; j++) {
            skillTargets[i][j] = dis.readShort();
            skillTargetLists[i][j] = new short[dis.readByte()];
            for (int k = 0; k < skillTargetLists[i][j].length; k++) {
               skillTargetLists[i][j][k] = dis.readShort();
            }
         }
      }// for
   }

   /**
    * Parallel item arrays filled by readItems; row i of each describes itemIds[i].
    */
   public static short[] itemIds;
   public static char[][] itemNames;
   public static short[] itemPrices;
   public static char[][] itemDescs;
   public static int[] itemCounts;
   public static short[] itemLevels;
   public static short[][] itemEffects;
   public static short[][][] itemEffectLists;

   /**
    * Reads a short item count, then per item a short id, name, short price, description, int
    * count, short level and a byte-counted list of effects, each a short type with a byte-counted
    * short argument row.
    */
   public static final void readItems(DataInputStream dis)
   throws IOException {
      short size;
      int idx;

      // items
      itemIds = new short[size = dis.readShort()];
      itemNames = new char[size][];
      itemPrices = new short[size];
      itemDescs = new char[size][];
      itemCounts = new int[size];
      itemLevels = new short[size];
      itemEffectLists = new short[size][][];
      itemEffects = new short[size][];

      for (int i = 0; i < size; i++) {
         // id
         itemIds[i] = dis.readShort();
         // name
         itemNames[i] = readString(dis);
         // price
         itemPrices[i] = dis.readShort();
         // desc
         itemDescs[i] = readString(dis);
         // count
         itemCounts[i] = dis.readInt();
         // level
         itemLevels[i] = dis.readShort();

         // item effect
         itemEffectLists[i] = new short[(idx = dis.readByte())][];
         // Effect types and argument rows share one count, so index j pairs a type with its
         // arguments.
         itemEffects[i] = new short[idx];
         for (int j = 0; j < idx; j++) {
            itemEffects[i][j] = dis.readShort();
            itemEffectLists [i][j] = new short[dis.readByte()];
            for (int k = 0; k < itemEffectLists[i][j].length; k++) {
               itemEffectLists[i][j][k] = dis.readShort();
            }
         }
      }
   }

   /**
    * Event-type templates read by readTips; formatSkillText takes text from here.
    */
   public static short[] eventTypeIds;
   public static char[][] eventTypeNames;

   /**
    * Reads a byte count, then byte id and string pairs, into the event-type table; ids are limited
    * to -128..127.
    */
   public static final void readTips(DataInputStream dis)
   throws IOException {
      short size;

      // effect head data
      eventTypeIds = new short[size = (short) dis.readByte()];
      eventTypeNames = new char[size][];
      for (int i = 0; i < size; i++) {
         eventTypeIds[i] = dis.readByte();
         eventTypeNames[i] = readString(dis);
      }
   }

   /**
    * Parallel equipment arrays filled by readEquipment; row i of each describes equipIds[i].
    */
   public static short[] equipIds;
   public static char[][] equipNames;
   public static short[] equipLevels;
   public static char[][] equipDescs;
   public static int[] equipFlags;
   public static short[][] equipEffectKinds;
   public static short[][][] equipEffectValues;

   // each requirement: flag first, then the requirement values
   public static short[][][] equipRequirements;

   /**
    * Read in equipment: id, name, level, description, flags, effect kinds
    * with their values, and requirements.
    *
    * @param dis DataInputStream
    * @throws IOException
    */
   private static final void readEquipment(DataInputStream dis)
   throws IOException {
      // Effect kinds and their value rows share one count per piece, as do the requirement rows.
      short size;
      int idx, idx2;

      equipIds = new short[size = dis.readShort()];
      equipNames = new char[size][];
      equipLevels = new short[size];
      equipDescs = new char[size][];
      equipFlags = new int[size];
      equipEffectKinds = new short[size][];
      equipEffectValues = new short[size][][];

      equipRequirements = new short[size][][];

      for (int i = 0; i < size; i++) {
         // id
         equipIds[i] = dis.readShort();
         // name
         equipNames[i] = readString(dis);
         // level
         equipLevels[i] = dis.readShort();
         // desc
         equipDescs[i] = readString(dis);
         // flags
         equipFlags[i] = dis.readInt();

         // effects
         equipEffectValues[i] = new short[(idx = dis.readByte())][];
         equipEffectKinds[i] = new short[idx];
         for (int j = 0; j < idx; j++) {
            // effect kind
            equipEffectKinds[i][j] = dis.readShort();

            // its values
            equipEffectValues[i][j] = new short[(idx2 = dis.readByte())];
            for (int k = 0; k < idx2; k++) {
               equipEffectValues[i][j][k] = dis.readShort();
            }
         }

         // requirements
         equipRequirements[i] = new short[(idx2 = dis.readByte())][];
         for (int j = 0; j < idx2; j++) {
            // flag
            short flag = dis.readShort();

            // The row is one longer than the stored count so the leading short can sit at index 0
            // ahead of the values; a stored count of 1 gives a two-element row.
            equipRequirements[i][j] = new short[dis.readByte() + 1];
            equipRequirements[i][j][0] = flag;
            for (int k = 1; k < equipRequirements[i][j].length; k++) {
               equipRequirements[i][j][k] = dis.readShort();
            }
         }
      }
   }

   /**
    * Role tables filled by readRoles, the last step of loadScript.
    */
   public static short[] roleIds;
   public static short[][] roleContents;
   public static short[][] roleExtras;

   /**
    * Reads a byte role count, then per role a byte id, a byte-counted short content row and a
    * byte-counted short extra row.
    */
   public static final void readRoles(DataInputStream dis)
   throws IOException {
      short size;

      roleIds = new short[size = dis.readByte()];
      roleContents = new short[size][];
      roleExtras = new short[size][];

      for (int i = 0; i < size; i++) {
         roleIds[i] = dis.readByte();
         roleContents[i] = new short[dis.readByte()];
         for (int j = 0; j < roleContents[i].length; j++) {
            roleContents[i][j] = dis.readShort();
         }

         roleExtras[i] = new short[dis.readByte()];
         for (int j = 0; j < roleExtras[i].length; j++) {
            roleExtras[i][j] = dis.readShort();
         }
      }
   }

   /**
    * Tip templates filled by readRolesExtra; getTipText and formatEquipText look them up here.
    */
   public static short[] tipIds;
   public static char[][] tipTexts;

   /**
    * Reads a byte count, then byte id and string pairs, into the tip table.
    */
   private static final void readRolesExtra(DataInputStream dis)
   throws IOException {
      short size;

      tipIds = new short[size = dis.readByte()];
      tipTexts = new char[size][];

      for (int i = 0; i < size; i++) {
         tipIds[i] = dis.readByte();
         tipTexts[i] = readString(dis);
      }
   }

   /**
    * Parallel id-conversion columns filled by loadIdConvert on the first getIdConvert... call;
    * they stay null until then.
    */
   public static short[] idConvertKeys[];
   public static short[] idConvertTargets;
   public static short[] idConvertExtras;
   public static char[][] idConvertNames;
   public static short[] idConvertFlags;

   /**
    * Looks the type up in the event text table. For a positive type, each '@' is replaced in order
    * by the next argument, and after the arguments run out by args[0] again. Example: text "@ to
    * @" with args {5} gives "5 to 5". A type of zero or less returns the text unchanged, and an
    * unknown type returns null.
    */
   public static final String formatEventText(short type, short[] args) {
      int idx;

      if ((idx = indexOfShort(eventIds, type)) >= 0) {
         char[] text = eventTexts[idx];
         StringBuffer sb = new StringBuffer();

         if (type > 0) {
            sb.append(text);

            // replace each '@' with the next argument
            int j = 0;
            // Inserting the number after the '@' and then deleting the '@' puts the number exactly
            // where the marker was; the search restarts from the start each time.
            int pos = sb.toString().indexOf('@');
            while (pos >= 0) {
               if (j < args.length)
                  sb.insert(pos + 1, args[j++]);
               else
                  sb.insert(pos + 1, args[0]);
               sb.deleteCharAt(pos);

               pos = sb.toString().indexOf('@');
            }

            return sb.toString();
         } else {
            return new String(text);
         }
      } else {
         return null;
      }
   }

   /**
    * Same '@' substitution over the event-type table, with two special types. 0x18 shows the item
    * name for its first argument, and 0x1a joins the current argument and the following one into
    * one int, high half first. Example for 0x1a: args {1, 2} give 1 << 16 | 2 = 65538.
    */
   public static final String formatSkillText(short type, short[] args) {
      int idx;

      if ((idx = indexOfShort(eventTypeIds, type)) >= 0) {
         char[] text = eventTypeNames[idx];
         StringBuffer sb = new StringBuffer();

         if (type > 0) {
            sb.append(text);

            int j = 0;
            int pos = sb.toString().indexOf('@');
            while (pos >= 0) {
               // args[0] is read before the length check, so args must hold at least one value
               // whenever the text contains '@'.
               short arg = args[0];
               if (j < args.length)
                  arg = args[j++];

               // type 0x18 shows an item name first, type 0x1a joins two shorts
               if (type == 0x18 && j <= 1)
                  sb.insert(pos + 1, ItemEffectManager.getName(arg));
               else if (type == 0x1a)
                  sb.insert(pos + 1, arg << 16 | args[j] & 0xffff);
               else
                  sb.insert(pos + 1, arg);
               sb.deleteCharAt(pos);

               pos = sb.toString().indexOf('@');
            }

            return sb.toString();
         } else {
            return new String(text);
         }
      } else {
         return null;
      }
   }

   /**
    * Same '@' substitution as formatEventText but over the tip table; getEquipEffectTexts uses it
    * to format equipment effects.
    */
   public static final String formatEquipText(short type, short[] args) {
      int idx;

      if ((idx = indexOfShort(tipIds, type)) >= 0) {
         char[] text = tipTexts[idx];
         StringBuffer sb = new StringBuffer();

         if (type > 0) {
            sb.append(text);

            int j = 0;
            int pos = sb.toString().indexOf('@');
            while (pos >= 0) {
               if (j < args.length)
                  sb.insert(pos + 1, args[j++]);
               else
                  sb.insert(pos + 1, args[0]);
               sb.deleteCharAt(pos);

               pos = sb.toString().indexOf('@');
            }

            return sb.toString();
         } else {
            return new String(text);
         }
      } else {
         return null;
      }
   }

   /**
    * Event text table filled by readEventTypes; formatEventText reads it.
    */
   private static short[] eventIds;
   private static char[][] eventTexts;

   /**
    * Reads a byte count, then byte id and string pairs; this is the last table loadScript reads
    * before the quests.
    */
   private static void readEventTypes(DataInputStream dis)
   throws IOException {
      short size;

      // event type data
      eventIds = new short[size = (short) dis.readByte()];
      eventTexts = new char[size][];
      for (int i = 0; i < size; i++) {
         eventIds[i] = dis.readByte();
         eventTexts[i] = readString(dis);
      }
   }

   /**
    * Formats a requirement entry as "name: current/required".
    *
    * @param itemId short[] id and required amount
    * @return String
    */
   public static final String formatItemLabel(short[] itemId) {
      // An id of 0 stands for no requirement and returns a fixed text with no count.
      if (itemId[0] == 0)
         return "\u65e0";

      StringBuffer sb = new StringBuffer();

      // Ids from 0x2000 up to but not including 0x3000 take their name from the equipment table,
      // all others from the item table.
      if (itemId[0] >= 0x2000 && itemId[0] < 0x3000) {
         sb.append(getEquipName(itemId[0]));
      } else {
         sb.append(getItemName(itemId[0]));
      }

      // The current amount comes from ItemEffectManager's entry for the id, element 1, or 0 when
      // there is none. Example: row {id, 3} with an entry holding 1 gives the name, separator,
      // "1/3".
      int[] ient = ItemEffectManager.findEntry((int) itemId[0]);

      sb.append('\uff1a');
      sb.append(ient != null ? ient[1] : 0);
      sb.append('/');
      sb.append(itemId[1]);
      return sb.toString();
   }

   /**
    * Reads a short length and then that many UTF-16 chars via readChar. An IOException, including
    * a stream ending early, is printed and gives null instead of being thrown.
    */
   public static final char[] readString (DataInputStream dis) {
      try {
         char[] chars = new char[dis.readShort()];
         for (int i = 0; i < chars.length; i++) {
            chars[i] = dis.readChar();
         }
         return chars;
      } catch (IOException ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Created when the class loads, so every static loader can call getClass() without an instance
    * of its own.
    */
   private static GameData loader = new GameData();

}
