/*
 * Builds lootable containers from object data records and turns their contents into item piles.
 * createContainer parses a type's records, stores a count of leading zero shorts from record 3 in
 * timer, and applies the container's data type. getLoot fills the loot vector on first use through
 * generateLoot, which also grants experience and possibly gold to GameData.player. When event 2
 * reaches a container, onEvent spawns a second Container of type 7 on the same tile that holds the
 * same loot vector.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.util.Vector;

public class Container extends GameObject {
	private static Vector cache = new Vector();
	
	// data
	public int level = 1;
	/**
	 * Stays null until getLoot first runs; a vector passed to the second constructor is assigned
	 * directly, so a spawned pile and its source share one vector.
	 */
	public Vector loot = null;
	
	
	// ctor
	public Container(int tx, int ty) { 
		super((byte) 6, tx, ty);
		flags |= 0x72; 
	}
	public Container(int tx, int ty, Vector loot) {
		this(tx, ty);
		// loot == null: generated on first request
		this.loot = loot;
	}
	
	// factory:
	public final static Container createContainer(int flagIndex, int type, int level) {
		Container e = new Container(0, 0);
		e.parseRecords(GameData.objectData[type]);
		e.saveIndex = (short)flagIndex;
		e.level = level;
		e.param = level;
		try {
			DataInputStream dis = e.findRecord(3);
			dis.skip(7);
			// timer ends as 5 minus the number of leading zero shorts, up to five. If the first
			// short is nonzero the loop stops at 4 and the increment gives 5; if all five are zero
			// it stops at -1 and gives 0. The decrement is tested first, so no sixth short is
			// read.
			e.timer = 5;
			while (--e.timer>=0 && dis.readShort()==0);
			e.timer ++;
			e.applyType(e.getDataType());
		} catch (Exception ex) { 
			HG.logError(ex, "createContainer(" + flagIndex + ", " + level + ", byte[])"); 
		}
		return e;
	}
	
	public void applyType(int type) {	
		switch(type) {
			case 4:
				setMode((byte) 8);
			break; 
			case 5:
				setMode((byte) 24);
			break;
			case 6:
				setMode((byte) 17);
				flags |= 0xc;
			break;
			case 7: //item pile
				setKind((byte) 7);
				flags |= 0x22;
				setRadius(12);
				// Loot is fetched or generated at once so the pile's sprite can come from its
				// first item; a values[3] of -1 keeps the current sprite.
				loot = getLoot();
				if (!loot.isEmpty()) {
					int map = ((SaveState)loot.firstElement()).values[3];
					if (map!=-1) {
						setSprite(map, -1);
						subtype = -1;
					}
				}
			break;
			default: break;
		}
	}
	
	public boolean onEvent(int event) {
		boolean r = super.onEvent(event);
		switch(event) {
			case 2: // spawn the loot as a collectable item pile
				Vector v = getLoot();
				if (null != v && v.size() > 0) {
					// create instance 
					// add to object list
					Container e = new Container(this.tileX, this.tileY, v); 
					e.applyType(7); // set "collectble" type of container
					GameData.addObject(e);
				}
				// Event 2 counts as handled even when there was no loot and no pile was spawned.
				r = true;
			break;
		}
		return r;
	}
	
	public Vector getLoot() {
		if (null == loot) {
			// Item piles draw at most one random item and other containers up to three; a null
			// result becomes an empty vector, so this never returns null.
			loot = generateLoot(this, this.level, (kind==7) ? 1 : 3);
			if (null == loot) { loot = new Vector(); }
		}
		if (null == data) {
			flags |= 1;
		}
		return loot;
	}

	public final static Vector generateLoot(final GameObject src, int level, int maxloot) {
		Vector loot = null;
		try {
			DataInputStream dis = src.findRecord(3);
			if (null == dis) { return null; }
			
			int xp = (dis.readByte()&0xFF) * level;
			int gold_ch = dis.readByte(); 	
			int gold_min = (dis.readByte() & 0xFF) * level;
			int gold_max = (dis.readByte() & 0xFF) * level;
			short item_mask = dis.readShort();
			
			int roll = AppUtil.randomBelow(100);
			short[] tierThresholds = new short[5]; // roll thresholds per item tier
			int k = dis.readShort();
			while (--k >= 0) {
				int freq = dis.readByte();
				short type = dis.readShort();
				// Frequencies are cumulative against the roll: with entries of 20 and 30, a roll
				// of 35 misses the first, drops to 15 and picks the second.
				if (roll < freq) {
					if (null == loot) { loot = new Vector(); }
					loot.addElement(ItemTable.createItem(type));
					dis.skipBytes(3 * k); // the entries left, up to the tier thresholds
					break;
				}
				roll -= freq;
			}

			k = tierThresholds.length;
			// The first short read lands in the highest tier index.
			while (--k >= 0) { tierThresholds[k] = dis.readShort(); }
			
			SaveState item = null;
			k = maxloot;
			while (--k >= 0) {
				item = null;
				roll = AppUtil.randomBelow(10000);
				int j = tierThresholds.length;
				// The highest tier whose threshold exceeds the roll is tried first. A roll above
				// every threshold, or no item in that tier or any lower one, ends all further
				// draws.
				while (--j >= 0) {
					if (roll < tierThresholds[j]) {
						// fall back to lower tiers until one yields an item
						do {
							item = ItemTable.findItemByMask(level, j, item_mask);
						} while (item == null && --j >= 0);
						break;
					}
				}
				if (item != null) {
					if (null == loot) { loot = new Vector(); }
					// stackable items are merged with an equal one already in the loot
					if ((item.values[10] & 1) == 1) {
						j = loot.size();
						while (--j>=0) {
							SaveState existing = (SaveState)loot.elementAt(j);
							if ((item.itemId == existing.itemId)) {
								existing.count++;
								loot.setElementAt(existing, j);
								item = null;
								break;
							}
						}
					}
					if (item != null) { loot.addElement(item); }
				} else {
					break;
				}
			}
			
			// Experience is granted even when nothing drops, and like the gold bounds it is scaled
			// by level.
			GameData.player.gainExperience(xp);
								
			// no items: chance of gold instead
			if (null == loot && (AppUtil.randomBelow(100) < gold_ch)) {
				GameData.player.onCollide(AppUtil.randomRange(gold_min, gold_max), src);
			}
		} catch (Exception e) { HG.logError(e, "createLoot()"); }
		// Returns null when record 3 is missing or nothing dropped; after an exception the items
		// gathered so far are returned.
		return loot;		
	}
}
