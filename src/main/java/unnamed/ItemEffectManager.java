/*
 * Keeps an inventory of int arrays {code, amount} in allEntries. Each array is also filed by code
 * range into lowEntries (below 0x2000), midEntries (0x2000–0x2FFF), highEntries (0x3000–0x3FFF),
 * otherEntries (0x4000 and up) or extraEntries (codes of 0xffff and up, whose upper 16 bits hold
 * an index from enhanceItem). addAmount, addEntry and consume change these lists and then call
 * rebuildSplits; the resulting splitEntries, cut into stacks of 30 or 1, is the slot count checked
 * against maxSlots. Items worn in Role.equipIds are counted, consumed and replaced alongside held
 * ones. unlockedCodes feeds rebuildActive and rebuildVisible, itemStats holds enhancement records,
 * writeState and readState persist the inventory, and applyEffects runs reward opcode streams with
 * an undo list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ItemEffectManager {
	/**
	 * Eight codes 0x20 apart, each ending in 8. They are the last code of each group in
	 * buildWeaponTable and fillRangeCodes(1). Opcode 0x4 in applyEffects draws one at random.
	 */
	public static final short tierEightWeaponCodes[] = {(short) 0x2208, (short) 0x2228, (short) 0x2248, (short) 0x2268, (short) 0x2288, (short) 0x22A8, (short) 0x22C8, (short) 0x22E8};
	
	/**
	 * Written in decimal, these are 0x3011, 0x3014, 0x3017, 0x301A and 0x301D. That puts them
	 * inside the 0x300F–0x3020 range used by getSoulEntries and enhanceItem. They are also
	 * appended by buildMaterialAndSoulTable, evicted by clearRangeCodes and drawn by opcode 0x6.
	 */
	public static final short soulCodes[] = {(short) 12305, (short) 12308, (short) 12311, (short) 12314, (short) 12317} ;

	/**
	 * Capacity counted in splitEntries stacks, not in distinct codes. Opcode 0x1 raises it and the
	 * undo path lowers it again. writeState does not save it.
	 */
	public static short maxSlots = 20;

	// pairs of {code, unlocked flag}
	public static short unlockedCodes[] = null;
	
	/**
	 * Eleven codes ending in 1: the first of each weapon group in fillRangeCodes(1), plus 0x2001,
	 * 0x2401 and 0x2601. buildUnlockedCodes leaves them out of unlockedCodes.
	 */
	public static short[] tierOneEquipCodes ={(short) 0x2201, (short) 0x2221, (short) 0x2241,
									(short) 0x2261, (short) 0x2281, (short) 0x22A1,  (short) 0x22C1, (short) 0x22E1, 
									(short) 0x2001, (short) 0x2401, (short) 0x2601  };

	/**
	 * short[2] pairs {code, ready flag}. rebuildActive rebuilds them, and the flag is 1 only when
	 * requirementStatus returns 1.
	 */
	public static Vector activeEffects = null;
	/**
	 * Either a filtered copy for GameMain.selectedCharacter or, when no character is selected, the
	 * very same Vector as activeEffects.
	 */
	public static Vector visibleEffects = null;
	
	/**
	 * Set by fillRangeCodes. applyEffects sets it back to null after drawing from it, and
	 * clearRangeCodes does nothing while it is null.
	 */
	public static short rangeCodes[] = null;

	/**
	 * short[2] pairs {code, amount}, one per code, merged by addPending. flushPending uses only
	 * the codes.
	 */
	public static Vector pendingBonuses = new Vector();
	/**
	 * Derived list, rebuilt from scratch by rebuildSplits; its size is the number of used slots.
	 * An entry that fits in one stack is added as the same array object that the bucket list
	 * holds.
	 */
	public static Vector splitEntries = new Vector();
	/**
	 * Master list, and the only inventory list writeState saves. addAmount and addEntry put each
	 * new array here and in exactly one bucket list, so removals must touch both.
	 */
	public static Vector allEntries = new Vector();
	/**
	 * Held codes 0x2000–0x2FFF; each unit takes its own slot.
	 */
	public static Vector midEntries = new Vector();
	/**
	 * Held codes of 0xffff and above, stored as given by addEntry; each takes one slot whatever
	 * its other fields hold.
	 */
	public static Vector extraEntries = new Vector();
	/**
	 * int[7] records made by enhanceItem: [0] full indexed code, [1] bonus capped at 30000,
	 * [2]..[6] packed fields read by describeEffects.
	 */
	public static Vector itemStats = new Vector();

	/**
	 * Codes below 0x2000, stacked 30 per slot.
	 */
	public static Vector lowEntries = new Vector();
	/**
	 * Codes 0x3000–0x3FFF, stacked 30 per slot.
	 */
	public static Vector highEntries = new Vector();
	/**
	 * Codes 0x4000 and up; rebuildSplits skips them, so they use no slots and addAmount applies no
	 * cap to them.
	 */
	public static Vector otherEntries = new Vector();
	
	/**
	 * int[2] pairs {code, 0} filled by initSpecialEffects.
	 */
	public static Vector specialEffects = new Vector();
	
	/**
	 * Five two-character labels, indexed by itemStats field index minus 2 in describeEffects.
	 */
	public static char attributeNames[][] = {{'破','甲'}, {'晕','眩'}, {'冰','冻'}, {'中','毒'}, {'昏','睡'}};

	/**
	 * Empties the list first, so repeated calls do not duplicate entries. It then adds
	 * 0x5000–0x5005 minus 0x5003, which is five entries, and 0x5006 as a sixth only when
	 * GameMain.isCharged() is false.
	 */
	public static final void initSpecialEffects()
	{
		specialEffects.removeAllElements();
		for(int code = 0x5000; code <= 0x5005; code++) {
			if (code == 0x5003)
				continue;
			specialEffects.addElement(new int[]{code, 0});
		}
		if(!GameMain.isCharged())
			specialEffects.addElement(new int[]{0x5006, 0});
	}

	/**
	 * Cache eviction runs first because clearSpecialEffects, clearVisibleEffects and
	 * clearSkillCache read the lists that are emptied below. specialEffects and unlockedCodes
	 * themselves are not emptied here.
	 */
	public static final void clearEntries()
	{
		clearSpecialEffects();
		clearVisibleEffects();
		clearRangeCodes();
		clearSkillCache();
		
		if(activeEffects !=null)
			activeEffects.removeAllElements();
		if (visibleEffects != null) visibleEffects.removeAllElements();
		if(pendingBonuses != null) pendingBonuses.removeAllElements();
		if(splitEntries != null) splitEntries.removeAllElements();
		if(allEntries != null) allEntries.removeAllElements();
		if(midEntries != null) midEntries.removeAllElements();
		if(extraEntries != null) extraEntries.removeAllElements();
		if(itemStats != null) itemStats.removeAllElements();
		if(lowEntries != null) lowEntries.removeAllElements();
		if(highEntries != null) highEntries.removeAllElements();
		if(otherEntries != null) otherEntries.removeAllElements();
	}
	
	/**
	 * Only recomputes splitEntries from the bucket lists; the inventory is unchanged.
	 */
	public static final void refresh()
	{
		rebuildSplits();
	}
	
	/**
	 * Pairs every equipment id from GameData.getEquipIds that is not a tier-one code with a 0
	 * flag. The loop ends when the array is full, not when allIds runs out, so getEquipIds must
	 * contain each tier-one code for the free ids to fill it exactly. For example, 40 ids give (40
	 * − 11) × 2 = 58 shorts, which is 29 pairs.
	 */
	public static final void buildUnlockedCodes()
	{
		short allIds[] = GameData.getEquipIds();
		boolean free = true;
		unlockedCodes = new short[(allIds.length - tierOneEquipCodes.length) * 2];
		for(int ai = 0, ui = 0; ui < unlockedCodes.length; ai++)
		{
			free = true;
			for(int mi = 0; mi < tierOneEquipCodes.length; mi++)
			{
				if(allIds[ai] == tierOneEquipCodes[mi])
				{
					free = false;
					break;
				}
			}
			if(free)
			{
			    unlockedCodes[ui] = allIds[ai];
			    unlockedCodes[ui + 1] = 0;
			    ui += 2;
			}
		}
	}
	
	/**
	 * Stream layout: a short count of allEntries, then for each entry a short length and its ints;
	 * a short length of unlockedCodes and its shorts; then itemStats in the same form as
	 * allEntries. unlockedCodes must be non-null. Bucket and split lists are not written because
	 * readState rebuilds them.
	 */
	public static final void writeState(DataOutputStream out) throws IOException
	{
	    out.writeShort(allEntries.size());
	    for(int i = 0; i < allEntries.size(); i++)
	    {
	    	int data[] = (int[]) allEntries.elementAt(i);
	    	out.writeShort(data.length);
	    	Log.log("data.length = " + data.length);
		    for(int n = 0; n < data.length; n++)
		    {
		        out.writeInt(data[n]);
		    }
	    }
	    
	    out.writeShort(unlockedCodes.length);
	    for(int i = 0; i < unlockedCodes.length; i++)
	    {
	        out.writeShort(unlockedCodes[i]);
	    }
	    
	    out.writeShort(itemStats.size());
	    for(int i = 0; i < itemStats.size(); i++)
	    {
	    	int stats[] = (int[]) itemStats.elementAt(i);
	    	out.writeShort(stats.length);
	    	for(int n =0; n < stats.length; n++)
	    	{
	    		out.writeInt(stats[n]);
	    	}
	    }
	    
	}
	
	/**
	 * Reads in the same order writeState writes. Every list is emptied first, so addEntry cannot
	 * merge loaded amounts into stale arrays. Loaded entries go through addEntry, which rebuilds
	 * the buckets and applies the current maxSlots capacity check with no overflow array.
	 */
	public static final void readState(DataInputStream in) throws IOException
	{
	    short loadCount = in.readShort();
	    allEntries.removeAllElements();
	    midEntries.removeAllElements();
		lowEntries.removeAllElements();
		highEntries.removeAllElements();
		otherEntries.removeAllElements();
    	splitEntries.removeAllElements();
    	pendingBonuses.removeAllElements();
    	extraEntries.removeAllElements();
    	itemStats.removeAllElements();
    	// Left empty; rebuildActive refills it from the unlockedCodes loaded below.
    	if (activeEffects != null) activeEffects.removeAllElements();
    	int temp[] ;
	    for(int i = 0; i < loadCount; i++)
	    {
	    	temp = new int[in.readShort()];
	    	for(int n = 0; n < temp.length; n++)
	    	{
	    		temp[n] = in.readInt();
	    	}
	        addEntry(temp, null);
	    }
	    
	    // The loaded array replaces the one from buildUnlockedCodes, flags included.
	    unlockedCodes = null;
	    unlockedCodes = new short[in.readShort()];
	    for(int i = 0; i < unlockedCodes.length; i++)
	    {
	        unlockedCodes[i] = in.readShort();
	    }
	    
	    // itemStats records are added directly, not through addEntry, so they take no slots.
	    loadCount = in.readShort();
	    for(int i = 0; i < loadCount; i++)
	    {
	    	temp = new int[in.readShort()];
	    	for(int n = 0; n < temp.length; n++)
	    	{
	    		temp[n] = in.readInt();
	    	}
	    	itemStats.addElement(temp);
	    }
	}
	
	/**
	 * Builds new arrays on each call, so a caller may change the returned triples freely. The
	 * first field is an item code; the third is 300 or 100.
	 */
	public static final Vector buildItemTable()
	{
		Vector table = new Vector();
		int items[][] = {
				{0x1002, 0, 300},
				{0x1003, 0, 300},
				{0x1004, 0, 300},
				{0x1006, 0, 300},
				{0x1007, 0, 300},
				{0x1008, 0, 300},
				{0x100A, 0, 300},
				{0x100B, 0, 300},
				{0x100C, 0, 300},
				{0x1013, 0, 100},
				{0x1019, 0, 100},
				{0x101A, 0, 100}};
		
		for(int i = 0; i < items.length; i++)
		{
			table.addElement(items[i]);
		}
		return table;
	}
	
	/**
	 * Eight groups 0x20 apart, each holding its codes ending in 6, 7 and 8: 24 triples in all.
	 */
	public static final Vector buildWeaponTable()
	{
		Vector table = new Vector();
		int weapons[][] = {
				{0x2206, 0, 100},
				{0x2207, 0, 100},				
				{0x2208, 0, 100},				
				
				{0x2226, 0, 100},
				{0x2227, 0, 100}, 
				{0x2228, 0, 100},				
								
				{0x2246, 0, 100},
				{0x2247, 0, 100},				
				{0x2248, 0, 100},				
				
				{0x2266, 0, 100},
				{0x2267, 0, 100},				
				{0x2268, 0, 100},				
				
				{0x2286, 0, 100},
				{0x2287, 0, 100},				
				{0x2288, 0, 100},				
				
				{0x22A6, 0, 100},
				{0x22A7, 0, 100},				
				{0x22A8, 0, 100},				

				{0x22C6, 0, 100},
				{0x22C7, 0, 100},				
				{0x22C8, 0, 100},				

				{0x22E6, 0, 100}, 
				{0x22E7, 0, 100},				
				{0x22E8, 0, 100},};
		
		for(int i = 0; i < weapons.length; i++)
		{
			table.addElement(weapons[i]);
		}
		return table;
	}
	
	/**
	 * Nine listed codes plus the nine codes 0x2805–0x280D: 18 triples.
	 */
	public static final Vector buildArmorTable()
	{
		Vector table = new Vector();
		int armors[][] = {
				{0x2006, 0, 100},
				{0x2007, 0, 100},				
				{0x2008, 0, 100},
				
				{0x2406, 0, 100},
				{0x2407, 0, 100},				
				{0x2408, 0, 100},
								
				{0x2606, 0, 100},
				{0x2607, 0, 100},				
				{0x2608, 0, 100},};
		
		for(int i = 0; i < armors.length; i++)
		{
			table.addElement(armors[i]);
		}
		for(int i = 0x2805; i <= 0x280D; i++)
		{
			table.addElement(new int[]{i, 0, 100});
		}
		return table;
	}
	
	/**
	 * Eleven triples, the last five being the soulCodes values.
	 */
	public static final Vector buildMaterialTable()
	{
		Vector table = new Vector();

		int materials[][] = {
				{0x3005, 0, 100},
				{0x3006, 0, 100},				
				{0x3007, 0, 100},
				
				{0x300C, 0, 100},
				{0x300D, 0, 100},				
				{0x300E, 0, 100},

				{0x3011, 0, 100},
				{0x3014, 0, 100},				
				{0x3017, 0, 100},

				{0x301A, 0, 100},
				{0x301D, 0, 100},};
		
		for(int i = 0; i < materials.length; i++)
		{
			table.addElement(materials[i]);
		}
		return table;
	}
	
	
	/**
	 * The 14 codes 0x3001–0x300E followed by the five soulCodes: 19 triples.
	 */
	public static final Vector buildMaterialAndSoulTable()
	{
		Vector table = new Vector();
		for(short i = 0x3001; i <= 0x300E; i++)
		{
			table.addElement(new int[]{i, 0, 100});
		}
		
		for(int i = 0; i < soulCodes.length; i++)
		{
			table.addElement(new int[]{soulCodes[i], 0, 100});
		}
		return table;
	}
	
	
	/**
	 * Array sizes match the loop counts exactly. Type 0: 19 codes 0x1001–0x1013 plus 0x1019 and
	 * 0x101A make 21. Type 1: eight weapon groups of eight make 64. Type 2: three groups of eight
	 * plus 0x2805–0x280D make 24 + 9 = 33. Type 2 runs into the default case, which only breaks.
	 * Any other type leaves rangeCodes unchanged.
	 */
	public static final void fillRangeCodes(int rangeType) {
		switch(rangeType)
		{
		case 0:
		{
			rangeCodes = new short[21];
			int c = 0;
			for(short i = 0x1001; i <= 0x1013; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			
			for(short i = 0x1019; i <= 0x101A; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			break;
		}
		case 1:
		{
			rangeCodes = new short[64];
			int c = 0;

			for(short i = 0x2201; i <= 0x2208; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			for(short i = 0x2221; i <= 0x2228; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			for(short i = 0x2241; i <= 0x2248; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			for(short i = 0x2261; i <= 0x2268; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			for(short i = 0x2281; i <= 0x2288; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			for(short i = 0x22A1; i <= 0x22A8; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			for(short i = 0x22C1; i <= 0x22C8; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			for(short i = 0x22E1; i <= 0x22E8; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			break;
		}
		case 2:
		{
			int c = 0;
			rangeCodes = new short[33];
			for(short i = 0x2001; i <= 0x2008; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			for(short i = 0x2401; i <= 0x2408; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			for(short i = 0x2601; i <= 0x2608; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
			
			for(short i = 0x2805; i<= 0x280D; i++)
			{
				rangeCodes[c] = i;
				c++;
			}
		}
		default:
		break;
		}
	}
	
	/**
	 * Codes of zero or below are ignored. A repeated code adds to the existing pair instead of
	 * appending a new one; the short compound addition wraps past 32767.
	 */
	public static final void addPending(short code, short amount)
	{
		if(code <= 0)
			return;
		
		for(int i = 0; i < pendingBonuses.size(); i++)
		{
			short data[] = (short[]) pendingBonuses.elementAt(i);
			if(data[0] == code)
			{
			    data[1] += amount;
			    return;
			}
		}
		short data[] = {code, amount};
		pendingBonuses.addElement(data);
	}

	/**
	 * Evicts each pending code's cache entry and then drops the whole list; the amounts are not
	 * used.
	 */
	public static final void flushPending()
	{
		if(pendingBonuses == null)
			return;
		for(int i = 0; i < pendingBonuses.size(); i++)
		{
			short data[] = (short[]) pendingBonuses.elementAt(i);
			removeFromCache(data[0]);
		}
		pendingBonuses.removeAllElements();
	}

	/**
	 * Cache keys are event type ids boxed as Integer, not the codes themselves, so the code is
	 * mapped first.
	 */
	public static final void removeFromCache(short code)
	{
        short tId = GameData.getEventTypeId(code);
        ResourceCache.cache.remove(new Integer(tId));
	}

	/**
	 * The early return also skips the material and soul evictions below, so those run only while a
	 * range is filled. The two fixed loops cover the same codes buildMaterialAndSoulTable lists.
	 */
	public static final void clearRangeCodes()
	{
		if(rangeCodes == null)
			return;
	
		for(int i = 0; i < rangeCodes.length; i++)
		{
			removeFromCache(rangeCodes[i]);
		}
        for(short i = 0x3001; i <= 0x300E; i++)
        {
            short tId = GameData.getEventTypeId(i);
            ResourceCache.cache.remove(new Integer(tId));
        }
        for(int i = 0; i < soulCodes.length; i++)
        {
            short tId = GameData.getEventTypeId(soulCodes[i]);
            ResourceCache.cache.remove(new Integer(tId));
        }
	}

	/**
	 * The short cast keeps the low 16 bits, so an indexed code such as 0x00032208 evicts the entry
	 * for its base code 0x2208.
	 */
	public static final void clearSkillCache()
	{
		if(allEntries == null)
			return;
		for(int i = 0; i< allEntries.size(); i++)
		{
			int effect[] = (int[]) allEntries.elementAt(i);
			removeFromCache((short) effect[0]);
		}
	}
	
	public static final void clearVisibleEffects()
	{
		if(visibleEffects == null)
			return;
		for(int i = 0; i < visibleEffects.size(); i++)
		{
			short effect[] = (short []) visibleEffects.elementAt(i);
		    removeFromCache(effect[0]);
		}
	}
	
	
	public static final void clearSpecialEffects()
	{
		if(specialEffects == null)
			return;
		for(int i = 0; i < specialEffects.size(); i++)
		{
			int effect[] = (int []) specialEffects.elementAt(i);
			removeFromCache((short) effect[0]);
		}
	}
	
	/**
	 * Returns the id of the role whose equipped slot supplied the last item taken, or 0 when only
	 * held items were used. An indexed code is removed whole whatever count says: first from
	 * extraEntries, otherwise from the first role wearing it, together with its itemStats record.
	 * Other codes are taken from the held entry, and any shortfall for 0x2000–0x2FFF codes comes
	 * from equipped slots. With no held entry, up to count worn copies are cleared across the
	 * party.
	 */
	public static final short consume(int code, int count) {
		short ownerId = 0;
		// extra
		if (code > 0xffff) {
			for(int i = 0; i < extraEntries.size(); i++)
			{
				int temp[] = (int[]) extraEntries.elementAt(i);
				if(temp[0] == code)
					{
					extraEntries.removeElementAt(i);
					// Vector.removeElement compares with equals, which is identity for arrays, so
					// exactly this array is removed.
					allEntries.removeElement(temp);
					rebuildSplits();
					return 0;
				}
			}
			// search on the party members
			for (int i = 0; i < GameMain.partyRoster.size(); i++) {
				Role role = (Role) GameMain.partyRoster.elementAt(i);
				for (int j = 0; j < role.equipIds.length; j++) {
					if (role.equipIds[j] == code) {
						ownerId = role.id;
						role.equipIds[j] = 0;
						removeItemStats(code);
						rebuildSplits();
						return ownerId;
					}
				}
			}
			return ownerId;
		} else {
			int temp[];
			if ((temp = findEntry(code)) == null) {
				// try on the party members
				int count_ = 0;
				// The labelled break stops the search across all roles once count slots are
				// cleared; ownerId keeps the last role touched.
				roleConsume: for (int i = 0; i < GameMain.partyRoster.size(); i++) {
					Role role = (Role) GameMain.partyRoster.elementAt(i);
					for (int j = 0; j < role.equipIds.length; j++) {
						if (role.equipIds[j] == code && count_ < count)
						{
							role.equipIds[j] = 0;
							ownerId = role.id;
							if (++count_ >= count) 	
								break roleConsume;
							
						}
					}
				}
			} else {
				// The held array is changed in place. Example: holding 1 of 0x2206 and consuming 3
				// leaves −2, so the entry is dropped below and two worn copies are cleared.
				temp[1] -= count;
				if (temp[1] <= 0) {
					// remove entirely
					allEntries.removeElement(temp);
					// Uses the same code ranges addAmount uses to file entries, so the array
					// leaves the bucket it was put in.
					if (code < 0x2000) {
						lowEntries.removeElement(temp);
					} else if (code < 0x3000) {
						midEntries.removeElement(temp);
					} else if (code < 0x4000) {
						highEntries.removeElement(temp);
					} else {
						otherEntries.removeElement(temp);
					}
				}
				if (temp[1] < 0) {
					// take the rest from the party members
					if (code < 0x3000 &&
						code >= 0x2000)
						for (int i = 0; i < GameMain.partyRoster.size(); i++) {
							Role role = (Role) GameMain.partyRoster.elementAt(i);
							for (int j = 0; j < role.equipIds.length; j++) {
								// temp[1] counts back up toward 0, so at most the shortfall is
								// cleared from worn slots.
								if (role.equipIds[j] == code && temp[1] < 0) {
									role.equipIds[j] = 0;
									ownerId = role.id;
									temp[1]++;
								}
							}
						}
				}
			}
		}
		rebuildSplits();
		
		return ownerId;
	}
	
	/**
	 * Matches the full code, indexed part included. It removes and returns the first match, or
	 * null when there is none.
	 */
	public static final int[] removeItemStats(int code)
	{
		for (int i = 0; i < itemStats.size(); i++) {
			int stat[] = (int []) itemStats.elementAt(i);
			if(stat[0] == code)
			{
				itemStats.removeElementAt(i);
				return stat;
			}
		}
		
		return null;
	}
	
	/**
	 * Codes below 0xffff go through addAmount, which merges with any held entry and reports
	 * overflow. Larger codes take one slot each and are stored by reference, but only while
	 * splitEntries.size() is below maxSlots. Returns false for null or when nothing could be
	 * stored.
	 */
	public static final boolean addEntry(int entry[], int overflow[])
	{
		if(entry != null)
		{
			if(entry[0] < 0xffff)
			{
		    return addAmount(entry[0], entry[1], overflow);
			}
			else
			{
				if (splitEntries.size() < maxSlots) {
						allEntries.addElement(entry);
						extraEntries.addElement(entry);
						rebuildSplits();
						return true;
				} else {
					return false;
				}
			}
		}		
		return false;
	}
	
	/**
	 * Returns false when part or all of amount did not fit, writing {code, leftover} into overflow
	 * if given. mask is the stack size: 1 for 0x2000–0x2FFF, 30 otherwise. Room is free slots ×
	 * mask plus what the last partial stack can still take. Example: 45 of 0x1002 held (stacks 30
	 * and 15), 18 of 20 slots used, so room = 2 × 30 + 15 = 75. Adding 80 stores 75, leaving 120,
	 * and reports overflow {0x1002, 5}.
	 */
	public static final boolean addAmount(int code, int amount, int[] overflow)
	{
		boolean flag = true;
		int temp[];
		if ((temp = findEntry(code)) != null) {
			if (code >= 0x4000) {
				temp[1] += amount;
			} else {
				int mask = 0;
				if (code < 0x3000 &&
						code >= 0x2000) {
					mask = 0x01;
				} else {
					mask = 0x1e;
					}
				
				// With mask 1 this is always 0, so only whole free slots count.
				int remain = temp[1] % mask;

				int slots = (maxSlots - splitEntries.size()) * mask + ((remain != 0) ? (mask - remain) : 0);
				if (amount <= slots) {
					temp[1] += amount;
				} else {
					temp[1] += slots;
					if(overflow != null)
					{
						overflow[0] = code;
						overflow[1] = (short) (amount - slots);
					}
					flag = false;
				}
			}
		} else if (code >= 0x4000) {
			temp = new int[] {code, amount};
			allEntries.addElement(temp);
			otherEntries.addElement(temp);
		} else {
			int mask = 0;
			if (code < 0x3000 &&
					code >= 0x2000) {
				mask = 0x01;
			} else {
				mask = 0x1e;
				}
			
			int slots = (maxSlots - splitEntries.size()) * mask;

			if (amount <= slots) {
				temp = new int[] {code, amount};
			} else {
				// With no room at all nothing is added and rebuildSplits is skipped, since no list
				// changed.
				if (slots == 0) {
					if(overflow != null)
					{
						overflow[0] = code;
						overflow[1] = (short) amount;
					}
					return false;
				} else {
					temp = new int[] {code, slots};
					if(overflow != null)
					{
					    overflow[0] = code;
					    overflow[1] = (short) (amount - slots);
					}
					flag = false;
				}
			}

			allEntries.addElement(temp);

			// Codes at or above 0x4000 were handled above, so the last branch holds only
			// 0x3000–0x3FFF.
			if (code < 0x2000) {
				lowEntries.addElement(temp);
			} else if (code < 0x3000) {
				midEntries.addElement(temp);
			} else {
				highEntries.addElement(temp);
			}
		}
		rebuildSplits();
		return flag;
	}
	
	/**
	 * Stacks of 30 for low and high entries, one per unit for mid and extra entries. otherEntries
	 * is left out, so those codes never count against maxSlots.
	 */
	public static final void rebuildSplits()
	{
		splitEntries.removeAllElements();
		// rebuild splits
		for (int i = 0; i < lowEntries.size(); i++) {
			int temp[] = (int[]) lowEntries.elementAt(i);
			splitEntry(temp, (short) 0x1e);
		}

		for (int i = 0; i < highEntries.size(); i++) {
			int temp[] = (int[]) highEntries.elementAt(i);
			splitEntry(temp, (short) 0x1e);
		}
		
		for (int i = 0; i < midEntries.size(); i++) {
			int temp[] = (int[]) midEntries.elementAt(i);
			splitEntry(temp, (short) 1);
		}
		for (int i = 0; i < extraEntries.size(); i++) {
			int temp[] = (int[]) extraEntries.elementAt(i);
			splitEntry(temp, (short) 1);
		}
	}
	
	/**
	 * An entry that fits in one stack, including one with amount 0, is added as the same array. A
	 * larger one is cut into new arrays, for example {0x1002, 75} into 30, 30 and 15. Codes above
	 * 0xffff always take exactly one slot.
	 */
	private static void splitEntry(int entry[], short splitAmount) {
		if (entry == null)
			return;

		if (entry[0] <= 0xffff) {
			if (entry[1] <= splitAmount) {
				splitEntries.addElement(entry);
			} else {
				int amount = entry[1];
				int temp[];
				for (int i = 0; i < amount / splitAmount; i++) {
					temp = new int[] {entry[0], splitAmount};
					splitEntries.addElement(temp);
				}
				if (amount % splitAmount != 0) {
					temp = new int[] {entry[0], (short) (amount % splitAmount)};
					splitEntries.addElement(temp);
				}
			}
		} else {
			splitEntries.addElement(entry);
		}
	}
	
	
	/**
	 * Copies worn in party slots count toward the total for codes strictly between 0x2000 and
	 * 0x3000. A held indexed code counts as 1, while other held entries count their amount.
	 * Example: needing 3 of 0x2206 with two worn and one held gives 1 + 2 ≥ 3, which is true.
	 */
	public static final boolean hasAmount(int code, int count)
	{
		if(count <= 0) return true;
		int wearAmount = 0;
		if (code > 0x2000 && code < 0x3000) {
			if ((wearAmount = countEquipped(code)) >= count) {
				return true;
			}
		}
		
		for(int i = 0; i < allEntries.size(); i++)
		{
			int data[] = (int[]) allEntries.elementAt(i);
			if(data[0] == code)
			{
			    if (data[0] > 0xffff) {
				if (1 + wearAmount >= count) {
					return true;
				}
				    } else {
				if (data[1] + wearAmount >= count) {
					return true;
				}
				    }
			}	
		}

		return false;
	}
	
	/**
	 * Counts every matching slot across all roles, so one role wearing two copies adds 2.
	 */
	private static int countEquipped(int code) {
		int count = 0;
		for (int i = 0; i < GameMain.partyRoster.size(); i++) {
			Role role = (Role) GameMain.partyRoster.elementAt(i);
			for (int j = 0; j < role.equipIds.length; j++) {
				if (role.equipIds[j] == code)
					count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Returns the live array, not a copy; addAmount and consume change amounts through it.
	 */
	public static final int[] findEntry(int code)
	{
		if(allEntries != null)
		{
			for(int i = 0; i < allEntries.size(); i++)
			{
				int temp[] = (int[]) allEntries.elementAt(i);
				if(temp[0] == code)
					return temp;
			}
		}
		return null;
	}
	
	/**
	 * Category 1 codes go only to roles whose shape equals the code's subtype; any other category
	 * lists the whole party. Example: 0x2226 has category 1 and subtype 1.
	 */
	public static final Vector getEquipCandidates(int id)
	{
		Vector list = new Vector();
		if (1 == getCategory((short)id)) {
			for(int i = 0; i < GameMain.partyRoster.size(); i++)
			{
				Role role = (Role) GameMain.partyRoster.elementAt(i);
				if (role.shape == getSubtype((short)id)) {
					list.addElement(role);
				}
			}
		} else {
			for(int i = 0; i < GameMain.partyRoster.size(); i ++)
			{
				list.addElement(GameMain.partyRoster.elementAt(i));
			}
		}
		
		return list;
	}

	/**
	 * If the two Vectors are the same object, a new one is made before clearing, so clearing here
	 * cannot empty activeEffects.
	 */
	public static final void rebuildVisible()
	{
		if (visibleEffects == null || visibleEffects == activeEffects) {
			visibleEffects = new Vector();
		}
		
		visibleEffects.removeAllElements();
		if (activeEffects == null) return;
		if (GameMain.selectedCharacter == null) 
		{
			visibleEffects = activeEffects;
			return;
		}
		
		for(int i = 0; i < activeEffects.size(); i++)
		{
			short effect[] = (short []) activeEffects.elementAt(i);
			if (1 == getCategory(effect[0])) {
				if (GameMain.selectedCharacter.shape == getSubtype(effect[0])) {
					visibleEffects.addElement(effect);
				}
			} else {
				visibleEffects.addElement(effect);
			}	
		}
	}
	
	
	// true if no item of the same category is held or equipped, or one with a code not above diff is
	private static boolean isAvailable(int diff) {
		byte catg = getCategory((short) diff);
		int foundCount = 1;
		// held items
		for (int i = 0; i < midEntries.size(); i++) {
			int entry[] = (int[]) midEntries.elementAt(i);
			if (getCategory((short)entry[0]) == catg) {
				if (diff>= entry[0]) {
					return true;
				}
				foundCount = 0;
			}
		}

		// equipped items
		for (int i = 0; i < GameMain.partyRoster.size(); i++) {
			Role role = (Role) GameMain.partyRoster.elementAt(i);

			if (role.equipIds[catg] == 0) {
				continue;
			}

			foundCount = 0;
			if (diff >= role.equipIds[catg]) {
				return true;
			}
		}

		if (foundCount > 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Only codes that pass isAvailable appear. A code not yet unlocked is unlocked, and its flag
	 * set to 1 for good, once hasRequirements passes. writeState saves that flag.
	 */
	public static final void rebuildActive()
	{
		if(activeEffects == null)
			activeEffects = new Vector();
		activeEffects.removeAllElements();
		
		if(unlockedCodes == null)
			return;
		
		for(int ui = 0; ui < unlockedCodes.length; ui += 2)
		{
			if(isAvailable(unlockedCodes[ui]))
			{
				short data[] = null;
				if(unlockedCodes[ui + 1] == 1) // has unlocked
				{
					data = new short[2];
					data[0] = unlockedCodes[ui];
					
					if (requirementStatus(unlockedCodes[ui]) == 1) {
						data[1] = 1;
					}
					
					activeEffects.addElement(data);
				} else if(hasRequirements(unlockedCodes[ui]))
				{
					data = new short[2];
					data[0] = unlockedCodes[ui];
					
					if (requirementStatus(unlockedCodes[ui]) == 1) {
						data[1] = 1;
					}
					
					activeEffects.addElement(data);
					unlockedCodes[ui + 1] = 1;
				}
			}
		}
	}
	
	
	/**
	 * Each row is {code, count}, and the first satisfied row ends the scan with true. A row with
	 * code 0 ends the scan with false, so rows after it are never tested.
	 */
	public static final boolean hasRequirements(short code)
	{
		short requirements[][] = GameData.getEquipRequirements(code);
		if(requirements == null)
			return false;
		// any one requirement is enough
		for(int i = 0; i < requirements.length; i++)
		{
			if(requirements[i][0] == 0)
				return false;
			if(hasAmount(requirements[i][0], requirements[i][1]))
				return true; // a requirement satisfied
		}
		return false;
	}
	
	/**
	 * Returns 1 when every row is met, 0 at the first unmet row, and −1 for indexed codes, a
	 * missing table, or a 0 row reached before any unmet one. rebuildActive treats only 1 as
	 * ready.
	 */
	public static final byte requirementStatus(int code)
	{
		if(code > 0xffff)
			return -1;
		short requirements[][] = GameData.getEquipRequirements((short) code);
		if(requirements == null)
			return -1;
		for(int i = 0; i < requirements.length; i++)
		{
			if(requirements[i][0] == 0)
				return -1;
			if(!hasAmount(requirements[i][0], requirements[i][1]))
				return 0; // a requirement not satisfied
		}
		return 1;
	}
	
	/**
	 * Returns {role id, requirement code} from the last row that took an item from a role, or
	 * zeros. With no role, every requirement is consumed and one effectCode is added to the
	 * inventory, with overflow not reported. With a role, each row worn by that role has its first
	 * matching slot overwritten with effectCode and its count ignored. Rows not worn are consumed
	 * instead, and effectCode goes to the inventory only if no row was worn. With a role but no
	 * requirements, nothing changes.
	 */
	public static final int[] equipItem(short effectCode, Role role)
	{
		int[] items = new int[2];
		short requirements[][] = GameData.getEquipRequirements(effectCode);
		
		if(role == null) {
			if(requirements != null) {
				int oldId;
				for(int i = 0; i < requirements.length; i ++) {
					if((oldId = consume(requirements[i][0], requirements[i][1])) != 0) {
						items[0] = oldId;
						items[1] = requirements[i][0];
					}
				}
			}
			addAmount(effectCode, 1, null);
		} else {
			if (requirements != null) {
				int oldId;
				boolean notFound = true;
				for (int i = 0; i < requirements.length; i++) {
					boolean flag = false;
					for (int j = 0; j < role.equipIds.length; j++) {
						if (role.equipIds[j] != requirements[i][0]) {
							continue;
						}

						items[0] = role.id;
						items[1] = requirements[i][0];
						role.equipIds[j] = effectCode;
						flag = true;
						notFound = false;
						break;
					}
					
					if (!flag) {
						if((oldId = consume(requirements[i][0], requirements[i][1])) != 0) {
							items[0] = oldId;
							items[1] = requirements[i][0];
						}
					}
				}
				
				if (notFound) {
					addAmount(effectCode, 1, null);
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Held mid entries come back as copies, while indexed entries come back as the live arrays.
	 * For type 1, GameMain.selectedCharacter must be set, because its shape is read for each
	 * match.
	 */
	public static final Vector getEntriesOfType(byte type)
	{
		Vector list = new Vector();
		for(int i = 0; i < midEntries.size(); i++)
		{
			int data[] = (int[]) midEntries.elementAt(i);
			if (type == getCategory((short)data[0])) {
				if (type == 1) {
					if (GameMain.selectedCharacter.shape == getSubtype((short)data[0])) {
						Log.log("get");
						list.addElement(new int[] {data[0], data[1]});
					}
				} else {
					list.addElement(new int[] {data[0], data[1]});
				}
			}
		}
		
		for (int i = 0; i < extraEntries.size(); i++) {
			int data[] = (int[]) extraEntries.elementAt(i);
			if (type == getCategory((short)data[0])) {
				if (type == 1) {
					if (GameMain.selectedCharacter.shape == getSubtype((short)data[0])) {
						Log.log("get plusEquip");
						list.addElement(data);
					}
				} else {
					list.addElement(data);
				}
			}
		}
		return list;
	}
	
	/**
	 * Bits 9–11 give 0 to 7. Example: 0x2206 → 1, 0x2006 → 0, 0x2406 → 2, 0x2805 → 4.
	 */
	public static final byte getCategory(short code) {
		byte category = (byte) ((code & 0x0E00) >> 9);
		return category;
	}
	
	
	/**
	 * Bits 5–8 give 0 to 15. Example: 0x2206 → 0, 0x2226 → 1, 0x22E6 → 7.
	 */
	public static final byte getSubtype(short code) {
		byte subtype = (byte) ((code & 0x01E0) >> 5);
		return subtype;
	}

	/**
	 * Only category 1 equipment with a handbook code of 0x300F–0x3020 is accepted; otherwise it
	 * returns 0. A base code gets the smallest index from 1 up not used by extraEntries or
	 * itemStats, for example 0x2208 with 1 and 2 taken becomes 0x00032208, plus a new int[7]
	 * record. An indexed code reuses its record. Effects from GameData then update the record, and
	 * the full code is returned; the inventory lists are not changed.
	 */
	public static final int enhanceItem(int equipId, int handbookId)
	{
		if (getCategory((short) equipId) != 1) {
			return 0;
		}
		
		if (handbookId < 0x300F || handbookId > 0x3020) {
			return 0;
		}
		
		short types[] = GameData.getItemEffects((short) handbookId);
		short params[][] = GameData.getItemEffectLists((short) handbookId);
		
		int changed[] = null;
		if (equipId <= 0xffff) {
			// build the item stat entry under a free index
			int index = 1;
			boolean exists = false;
			searchFree: while (index < Integer.MAX_VALUE) {
				exists = false;
				for (int i = 0; i < extraEntries.size(); i++) {
					int entry[] = (int[]) extraEntries.elementAt(i);
					if ((entry[0] >> 16) == index) {
						exists = true;
						break;
					}
				}

				if (exists) {
					index++;
					continue;
				}

				for (int i = 0; i < itemStats.size(); i++) {
					changed = (int[]) itemStats.elementAt(i);
					if ((changed[0] >> 16) == index) {
						exists = true;
						break;
					}
				}

				if (exists) {
					index++;
					continue;
				}

				equipId = (index << 16) | equipId;

				break searchFree;
			}

			if (index == Integer.MAX_VALUE) {
				return 0;
			}

			changed = new int[7];
			changed[0] = equipId;

			itemStats.addElement(changed);
		} else {
			for (int j = 0; j < itemStats.size(); j++) {
				int temp[] = (int[]) itemStats.elementAt(j);
				if (temp[0] == equipId) {
					changed = temp;
				}
			}
		}
		
		if (changed == null) {
			return 0;
		}

		for (int j = 0; j < types.length; j++) {
			switch (types[j]) {
			// Type 18 adds to the bonus in [1], capped at 30000.
			case 18:
				changed[1] = changed[1] + params[j][0] > 30000 ? 30000
						: changed[1] + params[j][0];
				break;
			case 19:
			case 22:
				// Types 19 and 22 map to fields 2 and 5. The top 8 bits and low 16 bits are raised
				// and capped at params 2 and 3, and bits 16–23 are replaced by params 4. Example:
				// an empty field with params {5, 10, 20, 50, 3} becomes (5 << 24) | (3 << 16) |
				// 10.
				int param1 = changed[types[j] - 19 + 2] >> 24;
				int param2 = changed[types[j] - 19 + 2] & 0x00ffff;
				param1 = param1 + params[j][0] > params[j][2] ? params[j][2]
						: param1 + params[j][0];
				param2 = param2 + params[j][1] > params[j][3] ? params[j][3]
						: param2 + params[j][1];
				changed[types[j] - 19 + 2] = (param1 << 24) | (params[j][4] << 16)
						| param2;

				break;
			case 20:
			case 21:
			case 23:
				// Types 20, 21 and 23 map to fields 3, 4 and 6. Only the top 8 bits accumulate,
				// capped at params 1; bits 16–23 come from params 2, and the low 16 bits are
				// cleared.
				param1 = changed[types[j] - 19 + 2] >> 24;
				param1 = param1 + params[j][0] > params[j][1] ? params[j][1]
						: param1 + params[j][0];
				changed[types[j] - 19 + 2] = (param1 << 24) | (params[j][2] << 16);
				break;
			default:
				break;
			}
		}
		
		return changed[0];
	}
	
	/**
	 * Looks in extraEntries first, then itemStats, by full code, and returns null if neither holds
	 * it. The text uses [1] as a signed bonus. Each nonzero field 2–6 gives its top byte as a
	 * percentage, its label, and bits 16–23. Fields 2 and 5 also show their low 16 bits, with a
	 * percent sign for field 2.
	 */
	public static final String describeEffects(int equipId)
	{
		int changed[] = null;
		
		for(int j = 0; j < extraEntries.size(); j++)
		{
			changed = (int[]) extraEntries.elementAt(j);
			if(changed[0] == equipId)
			{
				break;
			}
			changed = null;
		}
		
		if (changed == null) {
			for(int j = 0; j < itemStats.size(); j++)
			{
				changed = (int[]) itemStats.elementAt(j);
				if(changed[0] == equipId)
				{
					break;
				}
				changed = null;
			}
		}		
		
		if(changed == null)
			return null;
		else
		{		
			StringBuffer sb = new StringBuffer();
			if(changed[1] != 0){
			sb.append((changed[1] > 0 ? "攻击力+" : "攻击力") + changed[1] + "；");
			}
			for(int i = 2; i < changed.length; i++)
			{
				if(changed[i] != 0)
				{
					sb.append((changed[i] & 0xff000000) >> 24);
					sb.append("%几率使敌人");
					sb.append(attributeNames[i - 2]);
					if(i == 2||
						i == 5)
					{
						sb.append('，');
						sb.append(attributeNames[i - 2]);
						sb.append("值为：");
						sb.append(changed[i] & 0x00ffff);
						if(i == 2)
							sb.append('%');
					}
					sb.append("，");
					sb.append("持续");
					sb.append((changed[i] & 0xff0000) >> 16);
					sb.append("回合；");
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Codes below 0x1000 map through getSkillId, and others through getEventTypeId. info[1] is 1–4
	 * for four of the soul codes and stays 0 for every other code, 0x3011 included.
	 */
	public static final short[] getEffectInfo(short code) {
		short[] info = new short[2];
		if (code < 0x1000) {
			info[0] = GameData.getSkillId((byte)code);
		} else {
			info[0] = GameData.getEventTypeId(code);
			switch (code) {
			case 0x3014:
				info[1] = 1;
				break;
			case 0x3017:
				info[1] = 2;
				break;
			case 0x301A:
				info[1] = 3;
				break;
			case 0x301D:
				info[1] = 4;
				break;
			}
			
		}
		
		return info;
	}

	/**
	 * Returns the live held arrays for codes 0x300F–0x3020, which includes every soulCodes value.
	 */
	public static final Vector getSoulEntries()
	{
		Vector list = new Vector();
		for(int i = 0; i < highEntries.size(); i++)
		{
			int temp[] = (int[]) highEntries.elementAt(i);
			if(temp[0] >= 0x300f &&
				temp[0] <= 0x3020)
				list.addElement(temp);
		}
		return list;
	}
	
	/**
	 * Integer division runs before the multiply. Example: divisor 7, percent 50 and constant 10
	 * give 10 × (350 / 100) = 30, not 35.
	 */
	public static final int calcValue(short code, int constant, int percent)
	{
		int divisor = 0;
		if(code >= 0x2000 &&
			code < 0x3000)
		{
			divisor = GameData.getEquipFlags(code);
		}
		else
			divisor = GameData.getItemCount(code);
			
		return constant * (( divisor * percent) / 100);
	}
	
	/**
	 * Codes above 0xffff, or codes with no name, fall back to the equipment name of the low 16
	 * bits with a suffix appended. For example, 0x00032208 uses the name of 0x2208.
	 */
	public static final String getName(int code)
	{
		char name[] = null;
		if(code >= 0x2000 && code < 0x3000)
		{
			name = GameData.getEquipName((short) code);
		}
		else if(code <= 0xffff)
		{
			name = GameData.getItemName((short) code);
		}
		if(name == null)
		{
            StringBuffer sb = new StringBuffer();
		    sb.append(GameData.getEquipName((short) code));
		    sb.append("·改");
			return sb.toString();
		}
		else
			return new String(name);
	}
	
	
	
	/**
	 * Keeps only ids 24–30, 40 and 41. Each becomes an applyEffects opcode followed by its values
	 * row, and the first pass sizes the result exactly. Example: ids {25, 3, 24} with rows {2},
	 * {…}, {0x1002, 5} give {0x1, 2, 0x3, 0x1002, 5}. applyEffects advances by a fixed step per
	 * opcode, so each row must be one shorter than that step.
	 */
	public static final short[] convertEffects(short effectIds[], short values[][]) {
		if (effectIds == null || values == null) {
			return null;
		}

		int count = 0;
		for (int i = 0; i < effectIds.length; i++) {
			if ((effectIds[i] >= 24 && effectIds[i] <= 30) ||
					effectIds[i] == 40 || effectIds[i] == 41) {
				count++;
				count += values[i].length;
			}
		}

		short results[] = new short[count];
		for (int i = 0, index = 0; i < effectIds.length; i++) {
			if ((effectIds[i] >= 24 && effectIds[i] <= 30) ||
					effectIds[i] == 40 || effectIds[i] == 41) {
				switch (effectIds[i]) {
				case 24:
					results[index++] = 0x3;
					break;
				case 25:
					results[index++] = 0x1;
					break;
				case 26:
					results[index++] = 0x5;
					break;
				case 27:
					results[index++] = 0x2;
					break;
				case 28:
					results[index++] = 0x4;
					break;
				case 29:
					results[index++] = 0x6;
					break;
				case 30:
					results[index++] = 0x7;
					break;
				case 40:
					results[index++] = 0x9;
					break;
				case 41:
					results[index++] = 0xa;
					break;
				}
				
				for (int j = 0; j < values[i].length; j++) {
					results[index++] = values[i][j];
				}
			}
		}
		
		return results;
	}
	
	/**
	 * Reads a flat opcode stream, applying each change at once and recording how to undo it.
	 * Changes are kept only when isEvt is false and either testFull is false or everything fit; a
	 * summary dialog then appears if showMsg is set and there is text, the only case that returns
	 * true. Otherwise the recorded changes are undone, so an isEvt call works as a trial that
	 * reports whether everything fit and no level check failed.
	 */
	public static final boolean applyEffects(short params[], boolean showMsg, boolean testFull, boolean isEvt) {
		if (params == null) {
			return false;
		}

		int inc = 0;
		// applied changes, undone when the rewards are not kept
		Vector tempEffect = new Vector();
		boolean isFull = false;
		// every role at the top level: nothing to buy
		boolean isMax = false;
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < params.length;) {
			switch (params[i]) {
			case 0x1: {
				// slot++
				maxSlots += params[i + 1];
				int effectEntry[] = new int[2];
				effectEntry[0] = 0x1;
				effectEntry[1] = params[i + 1];
				tempEffect.addElement(effectEntry);
				inc = 0x2;
				break;
			}
			case 0x2: {
				// modifier++
				GameMain.modifier += params[i + 1];
				int effectEntry[] = new int[2];
				effectEntry[0] = 0x2;
				effectEntry[1] = params[i + 1];
				tempEffect.addElement(effectEntry);
				inc = 0x2;
				break;
			}
			case 0x3: {
				// gain or lose item
				if (params[i + 2] < 0) {
					// The undo record 0x4 stores the lost amount so addAmount can give it back.
					consume(params[i + 1], (short) -params[i + 2]);
					tempEffect.addElement(new int[] {0x4, params[i + 1], -params[i + 2]});
					if (sb.length() != 0) {
						sb.append("，");
					}

					sb.append("失去");
					sb.append(-params[i + 2]);
					sb.append('个');
					sb.append(getName(params[i + 1]));
				} else {
					int overflow[] = new int[2];
					addAmount(params[i + 1], params[i + 2], overflow);
					if (sb.length() != 0) {
						sb.append("，");
					}

					sb.append("获得");
					sb.append(params[i + 2]);
					sb.append('个');
					Log.log("params[i + 1] = " + params[i + 1]);
					sb.append(getName(params[i + 1]));
					if(overflow[0] != 0)
						isFull = true;
					int effectEntry[] = new int[3];
					effectEntry[0] = 0x3;
					effectEntry[1] = params[i + 1];
					// Only the stored amount is recorded. Example: gaining 10 with room for 6
					// gives overflow {code, 4}, records 6 and marks the run full.
					effectEntry[2] = params[i + 2] - overflow[1];
					tempEffect.addElement(effectEntry);
				}

				inc = 0x3;
				break;
			}
			case 0x4: {
				// random tier-8 weapon
				short gainCode = tierEightWeaponCodes[GameMain.randomInt(tierEightWeaponCodes.length)];
				int overflow[] = new int[2];
				addAmount(gainCode, params[i + 1], overflow);
				if(overflow[0] != 0)
					isFull = true;
				int effectEntry[] = new int[3];
				effectEntry[0] = 0x3;
				effectEntry[1] = gainCode;
				effectEntry[2] = params[i + 1] - overflow[1];
				tempEffect.addElement(effectEntry);
				inc = 0x2;
				break;
			}
			case 0x5: {
				// gain gold
				int goldGain = (params[i + 1] << 16) | (params[i + 2] & 0xffff);

				if (goldGain > 0) {
					goldGain *= 1;
				}

				GameMain.gold += goldGain;

				if (goldGain < 0) {
					if (sb.length() != 0) {
						sb.append("，");
					}
					sb.append("失去金钱：");
					sb.append(-goldGain);
					tempEffect.addElement(new int[] {0x5, goldGain});
				} else {
					if (sb.length() != 0) {
						sb.append("，");
					}
					sb.append("获得金钱：");
					sb.append(goldGain);

					int effectEntry[] = new int[2];
					effectEntry[0] = 0x5;
					effectEntry[1] = goldGain;
					tempEffect.addElement(effectEntry);					
				}
				inc = 0x3;
				break;
			}
			case 0x6: {
				// random soul
				short gainCode = soulCodes[GameMain.randomInt(soulCodes.length)];
				int overflow[] = new int[2];
				addAmount(gainCode, params[i + 1], overflow);
				if(overflow[0] != 0)
					isFull = true;
				int effectEntry[] = new int[3];
				effectEntry[0] = 0x3;
				effectEntry[1] = gainCode;
				effectEntry[2] = params[i + 1] - overflow[1];
				tempEffect.addElement(effectEntry);
				inc = 0x2;
				break;
			}
			case 0x7: {
				// random reward
				int rnd = GameMain.randomInt(0x3);
				switch (rnd) {
				case 0x0: {
					// gain gold
					int goldGain = GameMain.randomInt(0xa);
					applyEffects(new short[]{5, 0, (short) ((goldGain + 1) * 100)}, true, testFull, isEvt);
					break;
				}
				case 0x1: {
					// gain an item
					short randomGain = 0;
					rnd = GameMain.randomInt(100);
					if (rnd <= 2) {
						randomGain = 0x1019;
					} else if (rnd <= 50) {
						// 0x1001 plus randomInt(0x13) stays within 0x1001–0x1013 as long as
						// randomInt returns values below its argument, as the array indexing above
						// relies on.
						randomGain = (short) (GameMain.randomInt(0x13) + 0x1001);
					} else {
						randomGain = (short) (GameMain.randomInt(0xe) + 0x3001);
					}

					applyEffects(new short[]{3, randomGain, (short) (GameMain.randomInt(3) + 1)}, true, testFull, isEvt);
					break;
				}
				case 0x2: {
					short randomGain = 0;
					
					if (GameMain.randomInt(2) == 0) {
						fillRangeCodes(1);
						randomGain = rangeCodes[GameMain.randomInt(rangeCodes.length)];
					} else {
						fillRangeCodes(2);
						randomGain = rangeCodes[GameMain.randomInt(rangeCodes.length)];
					}
					// Clearing rangeCodes here means a later clearRangeCodes returns without
					// evicting anything.
					rangeCodes = null;
					applyEffects(new short[]{3, randomGain, 1}, true, testFull, isEvt);
					break;
				}
				default:
					break;
				}
				
				inc = 0x1;
				break;
			}
			case 0x8: {
				// open the shop
				GameMain.shopEnabled = true;
				inc = 0x1;
				break;
			}
			case 0x9: {
				// In trial mode, when every role is already at level 99, a dialog is shown and the
				// run counts as failed.
				if (isEvt) {
					boolean flag = false;
					for (int j = 0; j < GameMain.partyRoster.size(); j++) {
						Role role = (Role) GameMain.partyRoster.elementAt(j);
						if (role.level < 99) {
							flag = true;
						}
					}
					
					if (!flag) {
						GameMain.dialogs.showDialog((short) -1, (short) 0, (short) 0, (short) 0, "全部角色等级已达最高，无需购买！", 4927770, (byte) 0, (byte) -1, null);
						isMax = true;
					}
				}
				
				// isFull reflects only gains earlier in the stream, so the order of opcodes
				// decides whether the level-ups run. The level-ups are not undone.
				if (!isEvt && !isFull) {
					for (int j = 0; j < GameMain.partyRoster.size(); j++) {
						Role role = (Role) GameMain.partyRoster.elementAt(j);
						for (int k = 0; k < params[i + 1]; k++) {
							Role.levelUp(role);
						}
					}
				}
				
				inc = 0x2;
				break;
			}
			case 0xa: {
				if (!isEvt && !isFull) {
					GameMain.chargeDone = true;
				}
				inc = 0x1;
				break;
			}
			default:
				inc = 0x1;
				break;
			}
			// The step counts the opcode itself plus its operands: 1 for 0x7, 0x8, 0xa and unknown
			// codes; 2 for 0x1, 0x2, 0x4, 0x6 and 0x9; 3 for 0x3 and 0x5.
			i += inc;
		}

		if (!isEvt && (!testFull || !isFull)) {
			// keep the rewards
			tempEffect.removeAllElements();
			if (showMsg && sb.length() != 0) {
				GameMain.dialogs.showDialog((short) -1, (short) 0, (short) 0, (short) 0, sb.toString(), 4927770, (byte) 0, (byte) -1, null);
				return true;
			}
			return false;
		}

		// undo the applied changes
		for (int i = 0; i < tempEffect.size(); i++) {
			int temp[] = (int[]) tempEffect.elementAt(i);
			switch (temp[0]) {
			case 0x1: {
				maxSlots -= temp[1];
				break;
			}
			case 0x2: {
				GameMain.modifier -= temp[1];
				break;
			}
			case 0x3: {
				// Removes only the amount actually stored, recorded earlier as the request minus
				// overflow.
				consume(temp[1], temp[2]);
				break;
			}
			case 0x4: {
				// an item lost: given back
				addAmount(temp[1], temp[2], null);
				break;
			}
			case 0x5: {
				GameMain.gold -= temp[1];
				break;
			}
			}
		}

		// The full-storage dialog is skipped when nothing was recorded or when the level dialog
		// has already been shown.
		if (isFull && !isMax && tempEffect.size() != 0) {
			GameMain.dialogs.showDialog((short) -1, (short) 0, (short) 0, (short) 0, "仓库无法放下即将获得的物品！请整理仓库或扩大仓库容量！", 4927770, (byte) 0, (byte) -1, null);
		}
		tempEffect.removeAllElements();
		return !isFull && !isMax;
	}
}
