/*
 * Models both the player (kind 2, built by readState) and enemies (kind 3, built by createEnemy):
 * their stats, skills, weapon charges, inventory, timed effects, and per-tick action and AI logic.
 * Stamina, weapon charges, quick slots and the last command are static, so every Unit shares one
 * copy of them. Base skill levels feed recalculateStats, which derives max health and stamina.
 * updateActions advances the mode timers by 100 per call. think reads the AI state set by
 * setBehavior and uses the inherited timer and param fields as scratch values. writeState and
 * readState must keep the same field order.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The inherited fields mode, facing, flags, timer, param, owner, pushX and pushY carry most of the
 * runtime state. In think, timer and param mean different things per AI state: a destination pixel
 * while wandering, squared range bounds while chasing, a step vector while fleeing, and a
 * countdown in state 9.
 */
public final class Unit extends GameObject {

	/**
	 * lastX and lastY hold the pixel position recorded at the end of the last movement tick in
	 * updateActions. That tick compares them with posX and posY to detect standing still and map
	 * cell changes. A zero value suppresses the area message on the first move.
	 */
	public int lastX = 0;
	public int lastY = 0;
	public int aiDelay;
	/**
	 * Stored as a byte and capped at 99 by gainExperience. For enemies it also scales the skill
	 * levels and forms the low byte of the enemy cache key.
	 */
	public byte level = 1;
	/**
	 * maxHealth is recomputed by recalculateStats, and health is rescaled so its ratio to
	 * maxHealth stays the same.
	 */
	public short health = 100;
	public short maxHealth = 100;

	/**
	 * Player units get 9 entries: index 2 accumulates experience, index 3 starts at 10000 and also
	 * accumulates it, and index 6 is the next level threshold. Enemies get 4 entries: 0 is a range
	 * in tiles, 1 is a 0–100 chance used by think, and 2 and 3 come from the record. beginAction
	 * copies index 3 into pauseTimer.
	 */
	public int[] stats = null;

	/**
	 * The AI state dispatched by think. It is changed only through setBehavior, which ignores a
	 * value equal to the current one.
	 */
	public byte state;
	/**
	 * Base levels, 8 entries. effectiveSkillLevels is what getSkillLevel reads. For kind 2 it is a
	 * separate array recopied from the base by recalculateStats. For enemies createEnemy makes
	 * both fields point to the same array.
	 */
	public short[] skillLevels = null;
	public short[] effectiveSkillLevels = null;
	/**
	 * Remaining cooldown per skill index, with 6 entries. It is allocated lazily and reduced by
	 * 100 per updateActions call, but only for skills whose bit is set in activeMask.
	 */
	public int[] cooldowns = null;
	/**
	 * activeMask has one bit per usable skill, and the bit position is the skill index.
	 * learnedMask has one bit per weapon slot; setStateForTarget scans only slots 0 to 14.
	 */
	public int activeMask = 0;
	public int learnedMask = 0;

	/**
	 * Static, so one charge table of 15 weapon slots is shared by every Unit. charges is the
	 * current load; extraCharges holds reserve reloads that consumeCharge turns into a full load.
	 */
	public static int[] charges = null;
	public static int[] extraCharges = null;

	/**
	 * SaveState entries. For enemies the list is created lazily as loot by getLoot. For kind 2,
	 * tryAddItem caps it at 100 entries and 50 per stack.
	 */
	public Vector items = null;
	/**
	 * Five equipment slots. refreshPalette reads values[6] of each filled slot as a packed palette
	 * source.
	 */
	public SaveState[] gear = null;
	/**
	 * Blocks of six shorts, one block per effect type: type or -1 when free, effect id, remaining
	 * time, starting time, amount, source.
	 */
	public short[] timedEffects = null;
	public Unit target = null;
	/**
	 * -1 means no skill is pending or being performed. startAction refuses to start while it is
	 * set.
	 */
	public int currentSkill = -1;
	/**
	 * Counts down in modes 9, 11, 12, 13 and 14, but counts up in mode 15 toward range. think also
	 * reuses it as a wait before the next AI decision.
	 */
	public int actionTimer = 0;
	/**
	 * Delay for a pending skill, taken from skill property 13 in startAction and compared against
	 * actionTimer while in mode 15.
	 */
	public int range = 0;
	/**
	 * castTimer blocks castSkill and the AI spell choice until it reaches 0. pauseTimer blocks
	 * skill use from handleInput and the AI skill scoring in the same way.
	 */
	public int castTimer = 0;
	public int pauseTimer = 0;
	/**
	 * The player's current command (0 to 3), as set by setStateForTarget. Command 2 uses
	 * quickSlotA (a skill) and command 3 uses quickSlotB (a weapon slot).
	 */
	public static byte lastCommand = 0;
	public static byte previousCommand = 0;
	public static int quickSlotA = -1;
	public static int quickSlotB = -1;
	/**
	 * True while a reload started by startReload is running. When castTimer runs out,
	 * updateActions clears it and calls consumeCharge.
	 */
	public static boolean comboActive = false;
	public static int stamina = 0;
	public static int maxStamina = 0;
	public static int bonusAttack = 0;
	public static int bonusDefense = 0;
	/**
	 * One countdown shared by all units, so every regenerate call from any unit advances it.
	 */
	private static int regenTimer = 0;
	private static boolean initialized = false;
	/**
	 * When null, createEnemy builds every enemy independently. When present, it maps table and
	 * level keys to the first enemy built for that key.
	 */
	private static Hashtable enemyCache = null;

	/**
	 * Every Unit starts with model 1 and flag bit 1 set.
	 */
	public Unit(byte kind, int x, int y) {
		super(kind, x, y);
		setModel(1);
		flags |= 1;
	}

	/**
	 * Hook called last by initialize, after all arrays exist; empty here.
	 */
	public void onInitialize() {
	}

	/**
	 * Sets up a fresh player-style unit. Because stamina and the charge tables are static, calling
	 * this resets them for every Unit. The starting numbers give a first level threshold of 900
	 * experience.
	 */
	public void initialize()
	{
		maxStamina = 100;
		stamina = 100;
		maxHealth = 100;
		health = 100;
		stats = new int[9];

		stats[4] = 0;
		stats[2] = 0;
		stats[3] = 10000;
		stats[6] = 900;

		skillLevels = new short[8];
		effectiveSkillLevels = new short[8];

		// Skill 7 adds one point of max health per level, so this base of 40 alone yields a max
		// health of 40 in recalculateStats.
		skillLevels[7] = 40;

		cooldowns = new int[6];
		activeMask = 0;

		// Reallocating the static tables discards the charges held before.
		charges = new int[15];
		extraCharges = new int[15];

		items = new Vector();

		gear = new SaveState[5];

		onInitialize();
	}

	/**
	 * Levels up at most once per call. From level 1 with 0 experience, gaining 2000 gives level 2
	 * with a threshold of 1800. The next call with any gain then levels again, because 2000 is
	 * still at or above the threshold. Nothing changes at level 99.
	 */
	public void gainExperience(int experience) {
		if (level < 99) {
			stats[2] += experience;
			stats[3] += experience;
			// level up once the experience reaches the next threshold, and raise the threshold for the level after
			if (stats[2] >= stats[6]) {
				level++;
				stats[6] += 900;
				onLevelUp();
			}
		}
	}

	public void onLevelUp() {
	}

	public void onCollide(int slot, GameObject other) {
	}

	/**
	 * Enables sharing of stats and skill tables between enemies of the same table index and level.
	 * clearCache turns sharing off again and drops the stored prototypes.
	 */
	public static void initCache() {
		if (enemyCache == null) {
			enemyCache = new Hashtable();
		}
	}

	public static void clearCache() {
		enemyCache = null;
	}

	/**
	 * Reads type and length records until a type of -1. Only type 2 is interpreted; any other type
	 * is skipped by its length. The first enemy made for a key is stored as the prototype. Later
	 * ones reuse its stats and skill arrays by reference, so a change to one affects all of them.
	 * Any exception is logged and yields null.
	 */
	public static Unit createEnemy(int saveIndex, int objectTableIndex, int level) {
		// new unit
		Unit self = new Unit((byte) 3, 0, 0);
		// parse object records
		self.parseRecords(GameData.objectData[objectTableIndex]);
		self.saveIndex = (short) saveIndex;
		self.level = (byte) level;
		Unit prototype = null;

		// enemies of the same type and level share their tables
		if (enemyCache != null) {
			// The table index goes above the low byte holding the level: table 5 at level 3 gives
			// 5 << 8 | 3 = 1283.
			Integer cacheKey = new Integer(objectTableIndex << 8 | level);
			prototype = (Unit) enemyCache.get(cacheKey);
			if (prototype == null) {
				enemyCache.put(cacheKey, self);
			}
		}

		try {
			// open stream
			DataInputStream input = self.openStream();
			short recordType;
			while ((recordType = input.readShort()) != -1) {
				// get record length
				short length = input.readShort();
				switch (recordType) {
				case 2:
				{
					// stats
					if (prototype != null) {
						self.stats = prototype.stats;
						// Six bytes equal the byte, byte, short, short read in the branch below,
						// so the stream stays aligned.
						input.skip(6);
					} else {
						self.stats = new int[4];
						self.stats[0] = input.readByte(); // range
						self.stats[1] = input.readByte(); // aggressiveness
						self.stats[2] = input.readShort();
						self.stats[3] = input.readShort();
					}

					// Read for every enemy, even shared ones, so weapon knowledge is never shared
					// through the prototype.
					self.learnedMask = input.readShort();

					// skill levels
					if (prototype == null) {
						self.skillLevels = new short[8];
						// Aliasing base and effective levels lets setSkillLevel changes show up
						// directly in getSkillLevel for enemies.
						self.effectiveSkillLevels = self.skillLevels;
						int n = input.readShort();
						while (--n >= 0) {
							int skillIndex = input.readByte();
							int baseLevel = input.readShort();
							int levelsGained = input.readByte();
							// Levels grow linearly with the enemy level: base 10 with 2 per level
							// at level 5 gives 20.
							int skillLevel = baseLevel + levelsGained * level;
							self.setSkillLevel(skillIndex, skillLevel);
						}
					} else {
						self.skillLevels = prototype.skillLevels;
						self.effectiveSkillLevels = prototype.effectiveSkillLevels;
						// Each skipped entry is 4 bytes: a byte index, a short base and a byte
						// growth.
						input.skip(input.readShort() * 4);
					}

					// Each entry is five bytes. A skill is enabled once the enemy level reaches
					// reqLevel. A cooldown table is created only if some enabled skill has a
					// positive property 14, which is the cooldown length used by computeCooldown.
					int numSkills = input.readShort();
					while (--numSkills >= 0) {
						byte skillIndex = input.readByte();
						byte reqLevel = input.readByte();
						byte value = input.readByte();
						byte growth = input.readByte();
						byte divisor = input.readByte();

						if (reqLevel <= level) {
							if (growth > 0) {
								int scaledValue = value + (level - reqLevel) / growth * divisor;
							}
							self.activeMask |= (1 << skillIndex);
							if (self.cooldowns == null) {
								if (SkillHandler.getSkillProperty(skillIndex, 14) > 0) {
									self.cooldowns = new int[6];
								}
							}
						}
					}

					// The low nibble of skill property 5 is the skill category. Category 2 sets
					// flag 0x8000000, and any nonzero category sets 0x4000000, which think
					// requires before it scores skills.
					if (self.activeMask != 0) {
						int mask = self.activeMask;
						int skill = 0;
						while (mask != 0) {
							if ((mask & 1) != 0) {
								switch (SkillHandler.getSkillProperty(skill, 5) & 0x0f) {
								case 2:
									self.flags |= 0x8000000;
									break;
								}
								if ((SkillHandler.getSkillProperty(skill, 5) & 0x0f) != 0) {
									self.flags |= 0x4000000;
								}
							}
							mask >>>= 1;
							skill++;
						}
					}

					// Each palette entry is three bytes: palette index, table index, slot.
					int paletteCount = input.readShort();
					while (--paletteCount >= 0) {
						self.setPalette(input.readByte(), input.readByte(), input.readByte());
					}
					break;
				}
				default:
					input.skip(length);
				}
			}
			// close stream
			input.close();
			// For enemies only max health is derived here. Since maxHealth starts at 100 with full
			// health, health simply becomes the new maximum: skill 2 at level 5 gives 50.
			self.recalculateStats();
			return self;
		}
		catch (Exception e) {
			HG.logError(e, "createEnemy(in, " + level + ")");
		}
		// a problem arose, return null
		return null;
	}

	/**
	 * Chooses the starting AI state from the data type: type 2 starts in state 1, and type 3
	 * starts in state 2 with mode 0. Type index 8 always ends in state 15, because that switch
	 * runs last.
	 */
	public void updateState() {
		switch (getDataType()) {
		case 2:
			setBehavior(1);
			break;
		case 3:
			setBehavior(2);
			setMode((byte) 0);
			break;
		}

		switch (typeIndex) {
		case 8:
			setBehavior(15);
			break;
		}
	}

	/**
	 * Kind 2 never has loot. Other units generate it once, at their own level, and then return the
	 * same Vector on every call.
	 */
	public Vector getLoot() {
		if (kind != 2) {
			if (items == null) {
				items = Container.generateLoot(this, level, 1);
			}
			return items;
		}
		return null;
	}

	public void setLoot(Vector lootInventory) {
		this.items = lootInventory;
	}

	/**
	 * Returns 0 when no effective table exists yet, so stat formulas work on bare units.
	 */
	public int getSkillLevel(int index) {
		return effectiveSkillLevels == null ? 0 : effectiveSkillLevels[index];
	}

	public int getBaseSkill(int skill) {
		return skillLevels[skill];
	}

	/**
	 * Writes the base level and recomputes derived stats at once. For kind 2 this recopies
	 * effective levels from the base.
	 */
	public void setSkillLevel(int slot, int level) {
		skillLevels[slot] = (short) level;
		recalculateStats();
	}

	/**
	 * 100 plus 10 per level of skill 4. Kind 2 with no stamina moves at half speed; otherwise mode
	 * 5 adds 50. Active effect 1 adds 25 in both cases. At level 3, mode 5 gives 180, or 205 with
	 * effect 1; exhausted, it gives 65 + 25 = 90.
	 */
	public int getSpeed() {
		int speed = 100 + getSkillLevel(4) * 10;
		if (kind == 2 && stamina == 0) {
			speed /= 2;
		} else if (mode == 5) {
			speed += 50;
		}
		if (getActiveEffect() == 1) {
			speed += 25;
		}
		return speed * 24 / 24;
	}

	/**
	 * Flag 0x2000 is set while effect id 4 is active (onStateEnter and onStateSet) and cleared by
	 * onStateExit.
	 */
	public boolean canAct() {
		return ((flags & 0x2000) == 0);
	}

	/**
	 * Units without a cooldown table report 0, meaning ready.
	 */
	public int getCooldown(int slot) {
		return cooldowns == null ? 0 : cooldowns[slot];
	}

	public int canUseSkill(int skill) {
		return 1;
	}

	public int isSkillEnabled(int skill) {
		return 1;
	}

	/**
	 * Skill property 14 is in seconds and timers count in units of 100 per tick: a value of 3
	 * gives 3000, which lasts 30 updateActions calls.
	 */
	private int computeCooldown(int skill) {
		return SkillHandler.getSkillProperty(skill, 14) * 1000;
	}

	/**
	 * Skill property 6 decides the target. 5 forces self. 6 makes non-kind-2 units reject targets
	 * of another kind, while kind 2 falls through to self. 7 rejects targets of the same kind.
	 * With setFacing, the target's squared tile distance must not exceed the square of property
	 * 17. A positive property 13 queues the skill through sendSkillUse and mode 15; otherwise it
	 * fires at once. The property 4 sound plays whenever the range checks pass.
	 */
	public void startAction(int skill, Unit target, boolean setFacing) {
		if (currentSkill != -1) {
			return;
		}
		if (canUseSkill(skill) == 0) {
			return;
		}
		switch (SkillHandler.getSkillProperty(skill, 6)) {
		case 6:
			if (kind != 2) {
				if (target != null && target.kind != kind) {
					return;
				}
				break;
			}
		case 5:
			target = this;
			break;
		case 7:
			if (target != null && target.kind == kind) {
				return;
			}
			break;
		}

		if (target != null && setFacing) {
			int range = SkillHandler.getSkillProperty(skill, 17);
			if (distanceSqTile(target) > range * range) {
				return;
			}
		}
		// This assigns the field, not the earlier local; updateActions mode 15 compares
		// actionTimer against it.
		range = SkillHandler.getSkillProperty(skill, 13) * 1;
		if (range > 0) {
			// try to send skill use
			if (SkillHandler.sendSkillUse(this, target, skill)) {
				actionTimer = 0;
				currentSkill = skill;
				setMode((byte) 15);
				this.target = target;
			}
		} else {
			beginAction(target, skill);
		}

		int sound = SkillHandler.getSkillProperty(skill, 4);
		if (sound != -1) {
			SoundManager.play(sound);
		}
	}

	/**
	 * Turns toward any other target, performs the skill, and returns to idle mode 1 unless effects
	 * are still playing. A cooldown already running is not restarted. The pause after a skill is
	 * 500 without data, otherwise stats[3].
	 */
	private void beginAction(Unit target, int skill) {
		if (target != null && target != this) {
			facing = GameMap.directionTo(tileX, tileY, target.tileX, target.tileY);
		}
		SkillHandler.useSkill(this, target, skill);
		if (!hasEffects()) {
			setMode((byte) 1);
		}
		currentSkill = -1;
		if (cooldowns == null) {
			cooldowns = new int[6];
		}
		if (cooldowns[skill] == 0) {
			cooldowns[skill] = computeCooldown(skill);
		}
		if (data == null) {
			pauseTimer = 500;
		} else {
			pauseTimer = stats[3];
		}
	}

	/**
	 * Java masks shift distances to five bits, so an index of 33 tests the same bit as 1.
	 */
	public boolean hasLearned(int index) {
		if ((learnedMask & (1 << index)) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True if either the current load or the reserve of the static tables is positive.
	 */
	public boolean hasCharges(int slot) {
		if (charges[slot] <= 0 && extraCharges[slot] <= 0) {
			return false;
		}
		return true;
	}

	public int getCharges(int slot) {
		return charges[slot];
	}

	/**
	 * Starts a reload only for a multi-charge weapon (property 11 above 1) that has reserves, and
	 * only when no reload is running. The duration is property 12 of the weapon in quickSlotB.
	 */
	public void startReload(int slot) {
		if (slot != -1 && !comboActive) {
			if (SkillData.getWeaponProperty(slot, 11) > 1 && extraCharges[slot] > 0) {
				castTimer = SkillData.getWeaponProperty(quickSlotB, 12);
				comboActive = true;
			}
		}
	}

	/**
	 * Turns one reserve into a full load: with property 11 of 6, 0 charges and 2 reserves, this
	 * gives 6 and 1. A full load spends nothing.
	 */
	public void consumeCharge() {
		int chargeCount = SkillData.getWeaponProperty(quickSlotB, 11);
		if (chargeCount > 1 && extraCharges[quickSlotB] > 0) {
			if (charges[quickSlotB] == chargeCount) {
				return;
			}
			charges[quickSlotB] = chargeCount;
			extraCharges[quickSlotB]--;
		}
	}

	/**
	 * While castTimer runs nothing happens. For kind 2 with a charge weapon, an empty load starts
	 * a reload if there are reserves and skips the cast. Emptying the last charge calls
	 * FlagTable.latchFlags. Property 2 values 0 and 1 use mode 11 with a sound; others use mode
	 * 14. actionTimer and castTimer both get property 4, so the weapon cannot fire again before
	 * its animation ends.
	 */
	public void castSkill(int skill) {
		if (castTimer > 0) {
			return;
		}
		if (kind == 2 && SkillData.getWeaponProperty(skill, 11) > 0) {
			if (charges[skill] <= 0) {
				if (extraCharges[skill] > 0) {
					startReload(skill);
				}
				return;
			}
			if (--charges[skill] == 0) {
				FlagTable.latchFlags();
			}
		}
		switch (SkillData.getWeaponProperty(skill, 2)) {
		case 0:
			setMode((byte) 11);
			SoundManager.play(SkillData.getWeaponProperty(skill, 14));
			break;
		case 1:
			setMode((byte) 11);
			SoundManager.play(SkillData.getWeaponProperty(skill, 14));
			break;
		default:
			setMode((byte) 14);
			break;
		}
		actionTimer = SkillData.getWeaponProperty(skill, 4);
		currentSkill = skill;
		castTimer = actionTimer;
	}

	/**
	 * Passing -1 lets setStateForTarget pick the slot from the quick slots.
	 */
	public void setState(byte state) {
		setStateForTarget(state, -1);
	}

	/**
	 * For kind 2 this records the command, resolves a -1 target from quickSlotA (state 2) or from
	 * quickSlotB or the lowest learned slot (state 3), and stores the result back. States then
	 * chain when nothing fits: 1 goes to 2, 2 without a usable skill to 3, 3 without a weapon to
	 * 0. With no quick slots and nothing learned, 1 ends as 0. Each recursion level also runs
	 * recalculateStats.
	 */
	public void setStateForTarget(byte newState, int target) {
		if (kind == 2) {
			if (newState == 2) {
				// Entering state 2 keeps the command that was active before it; any other state is
				// remembered as itself.
				previousCommand = lastCommand;
			} else {
				previousCommand = newState;
			}
			lastCommand = newState;
			if (target == -1) {
				switch (newState) {
					case 2:
						target = quickSlotA;
						break;
					case 3:
						target = quickSlotB;
						if (target == -1 && learnedMask != 0) {
							for (int slot = 0; slot < 15; slot++) {
								if (AppUtil.isBitSet(learnedMask, slot)) {
									target = slot;
									break;
								}
							}
						}
						break;
				}
			}
			if (target != -1) {
				switch (newState) {
					case 2:
						quickSlotA = target;
						break;
					case 3:
						quickSlotB = target;
						break;
				}
			}
		}
		switch (newState) {
		case 0:
			refreshPalette();
			break;
		case 1:
			setStateForTarget((byte) ((newState + 1) % 4), target);
			break;
		case 2:
			if (target == -1 || isSkillEnabled(target) == 0) {
				setStateForTarget((byte) ((newState + 1) % 4), target);
				break;
			}

			int src = SkillHandler.getSkillProperty(target, 3);
			// Property 3 packs a table index in the high byte and a slot in the low byte: 0x0305
			// gives table 3, slot 5.
			int tableIndex = (src >> 8) & 0xFF;
			int index = (src >> 0) & 0xFF;

			if (kind == 2) {
				GameData.showMessage(Language.getString(SkillHandler.getSkillProperty(target, 0)), 1);
			}

			refreshPalette();
			setPalette(0, tableIndex, index);
			break;
		case 3:
			if (target == -1) {
				setStateForTarget((byte) ((newState + 1) % 4), target);
				break;
			}
			src = SkillData.getWeaponProperty(target, 13);
			tableIndex = (src >> 8) & 0xFF;
			index = (src >> 0) & 0xFF;

			if (kind == 2) {
				GameData.showMessage(Language.getString(SkillData.getWeaponProperty(target, 0)), 1);
			}

			refreshPalette();
			setPalette(0, tableIndex, index);
			// A weapon sets palette entries 0 and 3 from the same source, while a skill sets only
			// entry 0.
			setPalette(3, tableIndex, index);
			break;
		}
		recalculateStats();
	}

	/**
	 * On success, plays the sound of the category named by the lowest set bit of values[9]. An
	 * item with values[8] equal to 2 also refreshes map visibility around the unit.
	 */
	public boolean addItem(SaveState item) {
		boolean result = tryAddItem(item);
		if (result) {
			SoundManager.play(ItemTable.getCategoryData(ItemTable.lowestSetBitIndex(item.values[9]), 1));

			switch (item.values[8]) {
			case 2:
				GameMap.updateVisibility(tileX, tileY);
				break;
			}
		}
		return result;
	}

	/**
	 * values[8] selects the handling. 3 runs script values[11] and keeps nothing. 5 and 6 add
	 * charges to weapon slot values[11], and 5 also learns it, equipping it if it was new.
	 * Anything else is stored in items. The result is false only when the item was rejected.
	 */
	private boolean tryAddItem(SaveState item) {
		int attributes = item.values[10];
		int effect = item.values[8];

		switch (effect) {
		case 3:
			ScriptRuntime.startScript(item.values[11], item);
			return true;

		case 5:
		case 6:
			int slotIndex = item.values[11];
			int baseCharges = SkillData.getWeaponProperty(slotIndex, 11);

			if (effect == 5) {
				boolean wasNotLearned = !AppUtil.isBitSet(learnedMask, slotIndex);
				learnedMask |= (1 << slotIndex);
				if (wasNotLearned) {
					setStateForTarget((byte) 3, slotIndex);
				}
			}
			// A multi-charge weapon that already holds charges gains one reserve, up to 9. At 9
			// reserves it is refilled instead, or rejected with a message if already full. Other
			// weapons add a full load and are rejected once the load reaches 99.
			if (charges[slotIndex] != 0 && baseCharges > 1) {
				if (extraCharges[slotIndex] >= 9 ) {
					if (charges[slotIndex] == baseCharges) {
						GameData.showMessage(Language.getString(65633));
						return false;
					} else {
						charges[slotIndex] = baseCharges;
					}
				} else {
					extraCharges[slotIndex]++;
				}
			} else {
				if (charges[slotIndex] >= 99) {
					GameData.showMessage(Language.getString(65633));
					return false;
				}
				charges[slotIndex] += baseCharges;
			}
			return true;

		default:
			// Attribute bit 0x40 allows only one item of this id.
			if ((attributes & 0x40) != 0) {
				// unique items are only kept once
				for (int c = items.size(); --c >= 0;) {
					if (((SaveState) items.elementAt(c)).itemId == item.itemId) {
						return false;
					}
				}
			}
			// replace other items of the same group
			if (item.values[7] != -1) {
				// Other items in the same group are removed before the new one is added, even if
				// the add then fails for lack of space.
				for (int c = items.size(); --c >= 0;) {
					SaveState existing = (SaveState) items.elementAt(c);
					if (existing.values[7] == item.values[7] && existing.itemId != item.itemId) {
						items.removeElementAt(c);
					}
				}
			}
			// Attribute bit 1 makes items stack to 50. Adding 10 to a stack of 45 fills it to 50
			// and leaves 5 on the new item, which keeps looking for stacks and is otherwise stored
			// as a new entry.
			if ((attributes & 1) != 0) {
				// find existing item to stack with
				for (int c = items.size(); --c >= 0;) {
					SaveState existing = (SaveState) items.elementAt(c);
					if (existing.itemId == item.itemId) {
						if (existing.count + item.count <= 50) {
							existing.count += item.count;
							return true;
						}
						item.count -= (50 - existing.count);
						existing.count = 50;
					}
				}
			}
			if (items.size() < 100) {
				items.addElement(item);
				return true;
			}
			return false;
		}
	}

	/**
	 * Creates five palette entries set to -1 on first use. Each entry packs the table index in the
	 * high byte and the slot in the low byte, so a table of -1 becomes 0xFF after masking. Frames
	 * are rebuilt after every change.
	 */
	public void setPalette(int index, int tableIndex, int slot) {
		if (palette == null) {
			palette = new short[5];
			int entry = 5;
			while (--entry >= 0) {
				palette[entry] = -1;
			}
		}
		palette[index] = (short) (((tableIndex & 0xFF) << 8) | ((slot & 0xFF) << 0));
		refreshFrames();
	}

	/**
	 * Rebuilds palettes 0 to 4 from equipped gear. For kind 2, an occupied slot 0 shows the
	 * current command instead: nothing for command 1, quickSlotA's skill source for 2, and
	 * quickSlotB's weapon source for 3. Empty slots get table -1.
	 */
	public void refreshPalette() {
		if (gear == null) {
			return;
		}

		int slot = 5;
		while (--slot >= 0) {
			int src = -1;
			if (gear[slot] != null) {
				src = gear[slot].values[6];
				if (kind == 2) {
					switch (slot) {
					case 0:
						switch (lastCommand) {
						case 1:
							src = -1;
							break;
						case 2:
							src = -1;
							if (quickSlotA != -1) {
								src = SkillHandler.getSkillProperty(quickSlotA, 3);
							}
							break;
						case 3:
							src = -1;
							if (quickSlotB != -1) {
								src = SkillData.getWeaponProperty(quickSlotB, 13);
							}
							break;
						}
						break;
					}
				}
			}

			if (src == -1) {
				setPalette(slot, -1, 0);
			} else {
				setPalette(slot, (src >> 8) & 0xFF, (src >> 0) & 0xFF);
			}
		}

		refreshFrames();
	}

	/**
	 * For kind 2, resets the attack and defense bonuses, recopies effective levels from the base,
	 * and then lets each active type-0 timed effect adjust them through onStateSet. For all kinds,
	 * max health becomes 10 × skill 2 + 10 × skill 3 + skill 7, plus 2 per level above 1 for kind
	 * 2.
	 */
	public void recalculateStats() {
		if (this.kind == 2) {
			bonusAttack = 0;
			bonusDefense = 0;

			if (effectiveSkillLevels == null) {
				effectiveSkillLevels = new short[8];
			}
			for (int a = effectiveSkillLevels.length; --a >= 0;) {
				effectiveSkillLevels[a] = skillLevels[a];
			}

			short[] oldLevels = new short[8];
			System.arraycopy(effectiveSkillLevels, 0, oldLevels, 0, 8);
			int slot;
			if (gear != null) {
				slot = 5;
				while (--slot >= 0) {
					if (kind == 2) {
						switch (slot) {
						case 0:
							if (lastCommand != 0) {
							}
							break;
						}
					}
				}
			}

			if (timedEffects != null) {
				// apply sustained effects
				slot = timedEffects.length;
				while ((slot -= 6) >= 0) {
					if (timedEffects[slot + 0] == 0) {
						onStateSet(slot / 6, timedEffects[slot + 1], effectiveSkillLevels);
					}
				}
			}
		}

		// apply max health modification
		short newMaxHealth = (short) (0 + 10 * getSkillLevel(2) + 10 * getSkillLevel(3) + 1 * getSkillLevel(7));
		if (kind == 2) {
			// apply health-level modifier
			newMaxHealth += 2 * (level - 1);
		}
		if (newMaxHealth != maxHealth) {
			// A zero maximum means the unit had none yet, so it starts at full health instead of
			// dividing by zero.
			if (maxHealth == 0) {
				maxHealth = newMaxHealth;
				health = newMaxHealth;
			} else {
				// keep the same health ratio
				int modifier = 1000 * health / maxHealth;
				health = (short) ((newMaxHealth * modifier) / 1000);
				maxHealth = newMaxHealth;
			}
		}

		if (kind == 2) {
			// Max stamina is 100 plus 20 per level of skill 6, rescaled the same way as health.
			short newStamina = (short) (100 + 20 * getSkillLevel(6));
			if (newStamina != maxStamina) {
				if (maxStamina == 0) {
					stamina = newStamina;
					maxStamina = newStamina;
				} else {
					stamina = (short) ((newStamina * (1000 * stamina / maxStamina)) / 1000);
					maxStamina = newStamina;
				}
			}
		}
	}

	/**
	 * Switches to walking mode 4 unless the unit is already in mode 4, 5 or 18. It faces along the
	 * larger axis, with ties going vertical, and a zero step keeps the old facing. The result is
	 * that of move.
	 */
	public boolean tryMove(int x, int y) {
		switch (mode) {
		case 5:
		case 4:
		case 18:
			break;
		default:
			setMode((byte) 4);
			break;
		}
		if (Math.abs(x) > Math.abs(y)) {
			if (x < 0) {
				setFacing((byte) 3);
			} else if (x > 0) {
				setFacing((byte) 1);
			}
		} else {
			if (y < 0) {
				setFacing((byte) 0);
			} else if (y > 0) {
				setFacing((byte) 2);
			}
		}
		return move(x, y);
	}

	/**
	 * Same as tryMove, except that facing changes only when turn is true.
	 */
	public boolean tryMoveOrFace(int x, int y, boolean turn) {
		switch (mode) {
		case 5:
		case 4:
		case 18:
			break;
		default:
			setMode((byte) 4);
			break;
		}
		if (turn) {
			if (Math.abs(x) > Math.abs(y)) {
				if (x < 0) {
					setFacing((byte) 3);
				} else if (x > 0) {
					setFacing((byte) 1);
				}
			} else {
				if (y < 0) {
					setFacing((byte) 0);
				} else if (y > 0) {
					setFacing((byte) 2);
				}
			}
		}
		return move(x, y);
	}

	/**
	 * Commands are accepted only in modes 1, 4 and 6, and each accepted call costs kind 2 one
	 * stamina. Command 1 switches to state 0. Command 2 uses a skill once pauseTimer is 0; if it
	 * is unusable, kind 2 falls back to state 0 and repeats the input as command 0. Command 3
	 * fires a weapon once castTimer is 0. Non-kind-2 units must pass a slot. The result is always
	 * false.
	 */
	public boolean handleInput(int command, int slot) {
		switch (mode) {
		case 1:
		case 6:
		case 4:
			if (kind == 2) {
				stamina--;
				if (stamina < 0) {
					stamina = 0;
				}
			}
			switch (command) {
			case 1:
				setState((byte) 0);
				break;
			case 2:
				if (pauseTimer == 0) {
					if (slot == -1) {
						if (kind != 2) {
							break;
						}
						slot = quickSlotA;
					}
					if (slot != -1 && canUseSkill(slot) > 0) {
						startAction(slot, null, true);
					} else {
						if (kind == 2) {
							setState((byte) 0);
							handleInput(0, -1);
						}
					}
				}
				break;
			case 3:
				if (castTimer == 0) {
					if (slot == -1) {
						if (kind != 2) {
							break;
						}
						slot = quickSlotB;
					}
					castSkill(slot);
				}
				break;
			}
			break;
		}
		return false;
	}

	/**
	 * 500 for units without data, otherwise the experience count in stats[2].
	 */
	public int getProgress() {
		if (data == null) {
			return 500;
		} else {
			return stats[2];
		}
	}

	/**
	 * Types 1 and 2 are ignored unless amount is positive. The table is created with three free
	 * blocks, so type must be 0, 1 or 2. A renewed effect keeps the leftover below 1000 of the old
	 * time: 2350 remaining plus a new 5000 gives 5350. Only type 0 triggers onStateEnter and a
	 * stat recalculation.
	 */
	public void addTimedEffect(int type, int effectId, int duration, int amount, int source) {
		switch (type) {
		case 1:
		case 2:
			if (amount <= 0) {
				return;
			}
			break;
		}
		if (timedEffects == null) {
			timedEffects = new short[3 * 6];
			for (int a = 0; a < timedEffects.length; a += 6) {
				timedEffects[a] = -1;
			}
		}
		// each effect type owns a block of six entries
		int b = 6 * type;
		timedEffects[b + 0] = (short) type;
		timedEffects[b + 1] = (short) effectId;
		timedEffects[b + 2] = (short) (duration + (timedEffects[b + 2] % 1000));
		timedEffects[b + 4] = (short) amount;
		timedEffects[b + 5] = (short) source;
		timedEffects[b + 3] = timedEffects[b + 2];

		if (type == 0) {
			onStateEnter(type, effectId);
			recalculateStats();
		}
	}

	/**
	 * Looks only at the type-0 block. It returns that block's effect id while time remains, and -1
	 * otherwise.
	 */
	public int getActiveEffect() {
		if (timedEffects == null || timedEffects[2] <= 0) {
			return -1;
		}
		return timedEffects[1];
	}

	/**
	 * Effect id 4 sets flag 0x2000, which makes canAct false, and resets GameData states.
	 */
	private void onStateEnter(int slot, int effectId) {
		switch (effectId) {
		case 4:
			flags |= 0x2000;
			GameData.resetStates();
			break;
		}
	}

	/**
	 * On expiry, id 1 empties stamina, id 3 empties stamina and halves health, and id 4 clears
	 * flag 0x2000.
	 */
	private void onStateExit(int slot, int effectId) {
		switch (effectId) {
		case 1:
			stamina = 0;
			break;
		case 3:
			stamina = 0;
			health /= 2;
			break;
		case 4:
			flags &= ~0x2000;
			break;
		}
	}

	/**
	 * Called during every recalculateStats while a type-0 effect is active, so id 4 keeps flag
	 * 0x2000 set.
	 */
	private void onStateSet(int slot, int effectId, short[] levels) {
		switch (effectId) {
		case 4:
			flags |= 0x2000;
			break;
		}
	}

	/**
	 * Caps health at maxHealth; a negative amount is not clamped at zero.
	 */
	public void regenHealth(int amount) {
		health += amount;
		if (health > maxHealth) {
			health = maxHealth;
		}
	}

	/**
	 * Does nothing on screen 1 or while active effect 3 is on. Types 3 and 4 are scaled by the
	 * source's skill 0 by 100 + 25 per level, plus 25 if the source has active effect 0. 20 damage
	 * at level 2 with effect 0 becomes 20 × 175 / 100 = 35, so these types need a non-null source.
	 * The scaled damage is returned, even when it kills.
	 */
	public int applyDamage(Unit source, int baseDamage, int type, boolean stun, boolean knockback) {
		if (HG.getCurrentScreenId() == 1) {
			return 0;
		}
		if (getActiveEffect() == 3) {
			return 0;
		}

		switch (type) {
		case 3:
		case 4:
			int multiplier = 100 + 25 * source.getSkillLevel(0);
			if (source.getActiveEffect() == 0) {
				multiplier += 25;
			}
			baseDamage = (baseDamage * multiplier) / 100;
			break;
		}

		if (baseDamage > 0) {
			int resistance = 0;
			if (resistance > 0) {
				baseDamage = (baseDamage * (100 - resistance)) / 100;
			}
		}

		if (baseDamage > 0) {
			// apply damage
			health -= baseDamage;

			if (health <= 0) {
				die();
			} else {
				SoundManager.play(GameData.getModelValue(typeIndex, 14));

				// Kind 2 pays 5 stamina per hit. Other units, unless flag 0x10000000 is set,
				// switch from state 1 or 2 to state 6 and may flee below 15 percent health: 14 of
				// 100 gives 14, so they flee.
				if (kind == 2) {
					stamina -= 5;
					if (stamina < 0) {
						stamina = 0;
					}
				} else {
					if ((flags & 0x10000000) == 0) {
						switch (state) {
						case 1:
						case 2:
							setBehavior(6);
							break;
						}

						// flee if near death
						if (health * 100 / maxHealth < 15) {
							// Three times in four the unit takes state 7, which runs away from the
							// player; otherwise it takes state 8.
							setBehavior(AppUtil.randomBelow(4) == 0 ? 8 : 7);
						}
					}
				}

				// Damage type 2 also stuns for 2000 through setDelay.
				switch (type) {
				case 2:
					setDelay(2000);
					break;
				}
			}
		}
		return baseDamage;
	}

	/**
	 * Mode 9 is counted down by updateActions, and think does nothing until it ends. A
	 * non-positive duration changes nothing.
	 */
	public void setDelay(int duration) {
		if (duration > 0) {
			// start stun timer
			setMode((byte) 9);
			actionTimer = duration;
		}
	}

	/**
	 * For kind 2, enters mode 10, switches to screen 3 and resets GameData. Other units raise
	 * event 2. If that leaves them in mode 10, they are removed and re-added as kind 12 corpses,
	 * which skills with property 6 equal to 9 can target. Either way their loot is dropped as a
	 * chest of type 7 on their tile.
	 */
	public void die() {
		health = 0;
		timedEffects = null;

		if (kind == 2) {
			this.setMode((byte) 10);
			HG.setCurrentScreen(3);
			GameData.reset();
		} else {
			onEvent(2);
			if (mode == 10) {
				GameData.spawnLinkedEffects(this);
				GameData.removeObject(this);
				// transform into corpse
				setKind((byte) 12);
				GameData.addCorpse(this);
			}

			// drop loot
			Vector lootInventory = getLoot();
			if (lootInventory != null && lootInventory.size() > 0) {
				// create chest
				Container chest = new Container(tileX, tileY, lootInventory);
				chest.applyType(7);
				GameData.addObject(chest);
			}
		}
	}

	/**
	 * Each call stands for one tick of 100 timer units. It runs the current mode, then counts down
	 * timed effects, cooldowns, castTimer and pauseTimer.
	 */
	public void updateActions() {
		switch (mode) {
		case 5:
		case 4:
		case 18:
			// A movement mode with no change of position since the last tick falls back to idle
			// mode 1.
			if (lastX == posX && lastY == posY) {
				setMode((byte) 1);
			} else if (this.kind == 2
					&& (GameMap.tileToColumn(GameMap.pixelToTileX(lastX)) != GameMap.tileToColumn(tileX)
					|| GameMap.tileToRow(GameMap.pixelToTileY(lastY)) != GameMap.tileToRow(tileY))) {
				// the player entered another map cell
				GameMap.updateVisibility(tileX, tileY);
				int[][] filelock = ((int[][]) GameMap.mapData[GameMap.activeSlot][8]);
				if (filelock != null) {
					// Converts tiles to 1-based cell indices centered on each cell. With a cell
					// width of 8, tile 13 gives (13 - 4) / 8 + 1 = 2. Tile 3 gives (-1) / 8 + 1 =
					// 1, since Java division truncates toward zero.
					int memoryNewX = (tileX - GameMap.cellWidth / 2) / GameMap.cellWidth + 1;
					int memoryNewY = (tileY - GameMap.cellHeight / 2) / GameMap.cellHeight + 1;
					int memoryOldX = (GameMap.pixelToTileX(lastX) - GameMap.cellWidth / 2) / GameMap.cellWidth + 1;
					int memoryOldY = (GameMap.pixelToTileY(lastY) - GameMap.cellHeight / 2) / GameMap.cellHeight + 1;

					// Bits 24–27 of a cell select message 65552 plus that value, shown when the
					// field changes and lastX and lastY are nonzero. A change in bits 20–23
					// refreshes the sound group.
					int newTile = (filelock[memoryNewY][memoryNewX] & 0xf000000) >> 24;
					int oldTile = (filelock[memoryOldY][memoryOldX] & 0xf000000) >> 24;

					int warp1 = (filelock[memoryNewY][memoryNewX] & 0xf00000);
					int warp2 = (filelock[memoryOldY][memoryOldX] & 0xf00000);

					if (newTile != oldTile && lastX != 0 && lastY != 0) {
						GameData.showMessage(Language.getString(65552 + newTile));
					}
					if (warp1 != warp2) {
						GameMap.updateSoundGroup();
					}
				}
			}
			this.lastX = this.posX;
			this.lastY = this.posY;
			break;

		case 9:
			actionTimer -= 100;
			if (actionTimer <= 0) {
				actionTimer = 0;
				setMode((byte) 1);
			}
			break;
		// The release point is the attack time minus an object stat. The projectile spawns on the
		// single tick whose countdown crosses it: with 800 and 300, release is 500, and the tick
		// going from 600 to 500 spawns it.
		case 11:
		case 12: {
			int previousTimer = actionTimer;
			int attackTime = SkillData.getWeaponProperty(currentSkill, 4);
			int releaseTime = attackTime - GameData.getObjectStat(typeIndex, currentSkill, 1);
			actionTimer -= 100;
			if (actionTimer <= 0) {
				actionTimer = 0;
				setMode((byte) 1);
				break;
			}
			// spawn the projectile once the release time is passed
			if (actionTimer <= releaseTime && previousTimer > releaseTime) {
				int range = SkillData.getWeaponProperty(currentSkill, 8) * 384;
				int angle = SkillData.getWeaponProperty(currentSkill, 9) * 384;

				// The box starts as a 384-pixel square centered on the unit. Facing then stretches
				// it along one axis using weapon properties 8 and 9, each times 384.
				int threshold = posY - 192;
				int left = posX - 192;
				int right = posX + 192;
				int bottom = posY + 192;

				switch (facing) {
				case 0:
					threshold = posY - angle;
					bottom = posY - range;
					break;
				case 1:
					left = posX + range;
					right = posX + angle;
					break;
				case 2:
					threshold = posY + range;
					bottom = posY + angle;
					break;
				case 3:
					left = posX - angle;
					right = posX - range;
					break;
				}

				// A sprite object is added only when the box hits nothing for collision type 3 and
				// the stat table defines a sprite id. Its offsets and altitude are shifted left by
				// 4.
				if (!GameData.checkCollisions(this, 3, left, threshold, right, bottom)) {
					int id = GameData.getStat(typeIndex, currentSkill, facing, 3);
					if (id != -1) {
						int model = GameData.getStat(typeIndex, currentSkill, facing, 4);
						GameObject obj = new GameObject((byte) 11);
						obj.setSprite(id, model);
						obj.altitude = GameData.getStat(typeIndex, currentSkill, facing, 2) << 4;
						int dx = GameData.getStat(typeIndex, currentSkill, facing, 0) << 4;
						int dy = GameData.getStat(typeIndex, currentSkill, facing, 1) << 4;
						obj.setPosition(posX + dx, posY + dy);
						GameData.addObject(obj);
					}
				}
			}
			break;
		}
		case 13: {
			int previousTimer = actionTimer;
			actionTimer -= 100;
			if (actionTimer <= 0) {
				actionTimer = 0;
				setMode((byte) 1);
				break;
			}
			if (actionTimer <= 300) {
			}
			break;
		}
		// Same release timing as modes 11 and 12, but it performs the weapon through useWeapon.
		// The target is the owner, when the owner is a Unit.
		case 14: {
			int previousTimer = actionTimer;
			int attackTime = SkillData.getWeaponProperty(currentSkill, 4);
			int releaseTime = attackTime - GameData.getObjectStat(typeIndex, currentSkill, 1);
			actionTimer -= 100;
			if (actionTimer <= 0) {
				actionTimer = 0;
				setMode((byte) 1);
				break;
			}
			if (actionTimer <= releaseTime && previousTimer > releaseTime) {
				SkillData.useWeapon(this, owner instanceof Unit ? (Unit) owner : null, currentSkill);
			}
			break;
		}
		// A queued skill counts actionTimer up to range. It is dropped if the target moves beyond
		// skill property 17 tiles (384 pixels each) or checkSkillTarget refuses. With range 250,
		// it fires on the third tick at 300.
		case 15:
			if (currentSkill != -1) {
				int viewRange = SkillHandler.getSkillProperty(currentSkill, 17) * 384;
				if (target != null && distanceSq(target) > viewRange * viewRange) {
					setMode((byte) 1);
					break;
				}
				if (!SkillHandler.checkSkillTarget(this, (Unit) owner, currentSkill, actionTimer)) {
					setMode((byte) 1);
					currentSkill = -1;
					break;
				}
				actionTimer += 100;
				if (actionTimer >= range) {
					beginAction(target, currentSkill);
				}
				break;
			}
			if (!hasEffects()) {
				setMode((byte) 1);
			}
			break;
		}

		// Each occupied block loses 100 per tick. At zero it is freed by setting the type to -1,
		// and type-0 blocks then run their exit handler and a stat recalculation.
		if (timedEffects != null) {
			int index = timedEffects.length;
			while ((index -= 6) >= 0) {
				if (timedEffects[index + 0] == -1) {
					continue;
				}
				short iconType = timedEffects[index + 0];
				int value = timedEffects[index + 2] / 1000;

				// count down and remove expired effects
				timedEffects[index + 2] -= 100;
				if (timedEffects[index + 2] <= 0) {
					timedEffects[index + 2] = 0;
					timedEffects[index + 0] = -1;

					if (iconType == 0) {
						onStateExit(index / 6, timedEffects[index + 1]);
						recalculateStats();
					}
				}
			}
		}

		// Only skills present in activeMask tick down. When a kind 3 unit in chase state 5 gets a
		// skill back, its chase limit in timer grows to at least that skill's squared pixel range:
		// property 17 of 2 gives 768², which is 589824.
		if (cooldowns != null) {
			int mask = activeMask;
			int skill = 0;
			while (mask != 0) {
				if ((mask & 1) != 0) {
					if (cooldowns[skill] > 0) {
						cooldowns[skill] -= 100;
						if (cooldowns[skill] <= 0) {
							cooldowns[skill] = 0;
							if (kind == 3) {
								if (state == 5) {
									int range = SkillHandler.getSkillProperty(skill, 17) * 384;
									range *= range;
									if (range > timer) {
										timer = range;
									}
								}
							}
						}
					}
				}
				mask >>>= 1;
				skill++;
			}
		}

		// When the reload started by startReload ends for kind 2, the reserve is turned into a
		// full load.
		if (castTimer != 0) {
			castTimer -= 100;
			if (castTimer <= 0) {
				castTimer = 0;
				if (comboActive && kind == 2) {
					comboActive = false;
					consumeCharge();
				}
			}
		}

		if (pauseTimer != 0) {
			pauseTimer -= 100;
			if (pauseTimer < 0) {
				pauseTimer = 0;
			}
		}
	}

	/**
	 * Every 50 shared ticks, heals 1 plus the level of skill 5, plus 5 under active effect 2.
	 * Stamina gains 6 plus 4 per level of skill 6, plus 15 under effect 2: level 2 with the effect
	 * gives 29. In mode 5 each call also costs one stamina, and running out drops the unit to mode
	 * 4.
	 */
	public void regenerate() {
		regenTimer -= 100;
		if (regenTimer <= 0) {
			regenTimer = 5000;
			boolean rapidHealing = getActiveEffect() == 2;
			regenHealth((1 + 1 * getSkillLevel(5) + (rapidHealing ? 5: 0)) * (rapidHealing ? 1 : 1));
			if (stamina < maxStamina) {
				stamina += (6 + 4 * getSkillLevel(6) + (rapidHealing ? 15 : 0)) * (rapidHealing ? 1 : 1);
				if (stamina > maxStamina) {
					stamina = maxStamina;
				}
			}
		}
		switch (mode) {
		case 5:
			stamina--;
			if (stamina < 0) {
				stamina = 0;
				setMode((byte) 4);
			}
			break;
		}
	}

	// shared enemy behavior
	public void setBehavior(int state) {
		// Once the unit is in mode 2 or 3, every call returns here until something else changes
		// the mode.
		switch (mode) {
		case 2:
		case 3:
			return;
		}
		if (state != this.state) {
			switch (getDataType()) {
			case 3:
				switch (state) {
					default:
				}
			default:
			}

			// Leaving state 2 switches to mode 2, and entering state 2 switches to mode 3.
			switch (this.state) {
			case 2:
				setMode((byte) 2);
				break;
			}
			switch (state) {
			case 1:
			case 4:
			case 7:
				// -1 in both fields means no destination is chosen, which states 1, 2 and 7 test
				// before picking a new one.
				timer = -1;
				param = -1;
				break;
			case 2:
				setMode((byte) 3);
				break;
			}

			this.state = (byte) state;
		}
	}

	// shared enemy behavior
	public void think() {
		if (mode == 9 || HG.getCurrentScreenId() == 1) {
			return;
		}

		int targetDistSq = distanceSq(GameData.player);

		boolean allowMove = getDataType() != 3;

		switch (state) {
		case 1:
		case 2: {
			if (actionTimer > 0) {
				actionTimer -= 100;
				return;
			}

			// attack or wander
			int range = stats[0] * 384;
			if (kind == 3 &&
					targetDistSq < range * range &&
					GameData.player.mode != 10 &&
					GameData.player.canAct() &&
					AppUtil.randomBelow(100) < stats[1] &&
					GameMap.hasLineOfSight(tileX, tileY, GameData.player.tileX, GameData.player.tileY)) {
				int sound = GameData.getModelValue(typeIndex, 11);
				if (sound != -1) {
					SoundManager.play(sound);
				}
				setBehavior(6);
				return;
			}
			if (allowMove) {
				if (param != -1 && timer != -1) {
					// move toward the chosen position
					int x = param - posX;
					int y = timer - posY;

					// Measures distance in tenths of a tile: 768 pixels gives 7680 / 384 = 20, so
					// each step is 38 pixels and the goal counts as reached within about 38
					// pixels.
					int distance = AppUtil.isqrt((x * x) + (y * y)) * 1000 / 100 / 384;

					if (distance == 0) {
						timer = -1;
						param = -1;
						// pause before moving to next sector
						actionTimer = AppUtil.randomRange(500, 1500);
						setBehavior(1);
						return;
					}
					if (!tryMove(x / distance, y / distance)) {
						timer = -1;
						param = -1;
						setBehavior(1);
					}
					return;
				}
				// Picks a tile 0 to 4 steps away in one of four directions, clamped to the map. A
				// locked tile cancels the choice so the next tick tries again.
				int d1 = AppUtil.randomBelow(4);
				int d2 = AppUtil.randomBelow(5);
				// pick a destination tile within range
				param = tileX + d2 * GameMap.dirDx(d1);
				timer = tileY + d2 * GameMap.dirDy(d1);

				if (param >= GameMap.mapCols) {
					param = GameMap.mapCols - 1;
				} else if (param < 0) {
					param = 0;
				}
				if (timer >= GameMap.mapRows) {
					timer = GameMap.mapRows - 1;
				} else if (timer < 0) {
					timer = 0;
				}

				if (!GameMap.isTileLocked(param, timer)) {
					param = GameMap.tileToPixel(param);
					timer = GameMap.tileToPixelCoord(timer);
					setMode((byte) 4);
					return;
				}
				timer = -1;
				param = -1;
			}
			return;
		}
		case 5:
		case 10: {
			// chase
			int chaseDistSq = (owner == GameData.player) ? targetDistSq : owner.distanceSq(this);
			if (allowMove) {
				if (chaseDistSq > timer - 147456) {
					switch (stepToward(owner.posX, owner.posY, false)) {
					case 2:
						if (!GameMap.hasLineOfSight(tileX, tileY, owner.tileX, owner.tileY)) {
							setBehavior(1);
						}
						break;
					case 3: {
						int range = stats[0] * 384;
						if (targetDistSq > range * range) {
							setBehavior(1);
						}
						break;
					}
					default:
						break;
					}
				} else if (chaseDistSq < param) {
					// too close, step away
					int direction = (GameMap.directionTo(posX, posY, owner.posX, owner.posY) + 2) % 4;
					int dx = GameMap.dirDx(direction);
					int dy = GameMap.dirDy(direction);

					int fleeSpeed = getSpeed();

					if (!GameMap.isTileLocked(tileX + dx, tileY + dy)) {
						tryMove(dx * fleeSpeed, dy * fleeSpeed);
					}
				} else {
					setFacing(GameMap.directionTo(posX, posY, owner.posX, owner.posY));
				}
			} else {
				int range = stats[0] * 384 + 384;
				if (chaseDistSq > range * range) {
					setBehavior(2);
				}
			}

			// In range it switches to state 6 and falls through to the ability choice, except that
			// state 10 first waits for castTimer.
			if (chaseDistSq > timer || state == 10 && castTimer > 0) {
				return;
			}
			setBehavior(6);
			break;
		}
		case 6:
		case 8:
			break;

		case 7: {
			// Beyond 15 tiles the unit stops fleeing. Otherwise it stores a step vector in param
			// and timer, at three quarters speed directly away from the player, and takes state 8
			// if that first tile is locked.
			if (targetDistSq > 33177600) { // 15 tiles (384 units a tile), squared
				setBehavior(1);
				return;
			}
			if (param == -1 && timer == -1) {
				int speed = getSpeed() * 3 / 4;
				int direction = GameMap.directionTo(tileX, tileY, GameData.player.tileX, GameData.player.tileY);
				direction += 2;
				direction = direction % 4;
				if (GameMap.isTileLocked(tileX + GameMap.dirDx(direction), tileY + GameMap.dirDy(direction))) {
					setBehavior(8);
					return;
				}
				param = speed * GameMap.dirDx(direction);
				timer = speed * GameMap.dirDy(direction);
				return;
			}
			if (!tryMove(param, timer)) {
				setBehavior(1);
			}
			return;
		}
		case 9:
			// param counts down the burst time set when state 9 was entered. While the player is
			// in sight and within property 9 tiles, the unit keeps firing. At the end castTimer
			// gets property 12, and state 10 chases with the squared window of properties 8 and 9.
			param -= 100;
			if (param <= 0) {
				castTimer = SkillData.getWeaponProperty(currentSkill, 12);
				setBehavior(10);
				timer = SkillData.getWeaponProperty(currentSkill, 9) * 384;
				timer *= timer;
				param = SkillData.getWeaponProperty(currentSkill, 8) * 384;
				param *= param;
				return;
			}
			if (GameMap.hasLineOfSight(tileX, tileY, owner.tileX, owner.tileY) && distanceSqTile(owner) < AppUtil.square(SkillData.getWeaponProperty(currentSkill, 9))) {
				setFacing(GameMap.directionTo(posX, posY, owner.posX, owner.posY));
				handleInput(3, currentSkill);
				return;
			}
			timer = SkillData.getWeaponProperty(currentSkill, 9) * 384;
			timer *= timer;
			param = SkillData.getWeaponProperty(currentSkill, 8) * 384;
			param *= param;
			setBehavior(5);
			return;

		case 11:
			// Dashes by pushX and pushY. Hitting something stuns for 2500 and returns to state 1.
			// Once the distance to the player grows past its value at the start of this step, the
			// dash has gone past and state 12 slows it down.
			if (!move(pushX, pushY)) {
				setBehavior(1);
				setDelay(2500);
			}
			if (GameData.player.distanceSq(this) > targetDistSq) {
				setBehavior(12);
			}
			return;
		case 12:
			if (!move(pushX, pushY)) {
				setBehavior(1);
				setDelay(2500);
			}
			// Both components halve each tick and the slide stops as soon as either reaches zero:
			// (40, 10) goes to (20, 5), (10, 2), (5, 1), then (2, 0) ends it.
			if ((pushX /= 2) != 0 && (pushY /= 2) != 0) {
				return;
			}
			setBehavior(1);
			return;

		// the demon makes several dashes at the player then retreats
		case 15: {
			if (actionTimer > 0) {
				actionTimer -= 100;
				return;
			}
			if (param != -1 && timer != -1) {
				int x = param - posX;
				int y = timer - posY;

				int distance = AppUtil.isqrt((x * x) + (y * y)) * 1000 / 100 / 384;

				if (distance == 0) {
					timer = -1;
					param = -1;
					// pause before moving to next sector
					actionTimer = AppUtil.randomRange(500, 1500);
					setBehavior(15);
					return;
				}
				if (!tryMove(x / distance, y / distance)) {
					timer = -1;
					param = -1;
					setBehavior(15);
				}
				return;
			}
			setPalette(2, 0, 0);
			setMode((byte) 1);

			if (AppUtil.randomBelow(2) == 0) {
				setPalette(2, 12, 0);
				setBehavior(16);
				setMode((byte) 27);
				SoundManager.play(14);
				actionTimer = AppUtil.randomRange(2000, 3000);
				return;
			}
			int d1 = AppUtil.randomBelow(4);
			int d2 = AppUtil.randomBelow(5);
			// pick a destination tile within range
			param = tileX + d2 * GameMap.dirDx(d1);
			timer = tileY + d2 * GameMap.dirDy(d1);

			if (param >= GameMap.mapCols) {
				param = GameMap.mapCols - 1;
			} else if (param < 0) {
				param = 0;
			}
			if (timer >= GameMap.mapRows) {
				timer = GameMap.mapRows - 1;
			} else if (timer < 0) {
				timer = 0;
			}

			if (!GameMap.isTileLocked(param, timer)) {
				param = GameMap.tileToPixel(param);
				timer = GameMap.tileToPixelCoord(timer);
				setMode((byte) 4);
				return;
			}
			timer = -1;
			param = -1;
			return;
		}
		case 16: {
			if (actionTimer > 0) {
				actionTimer -= 100;
				return;
			}
			setPalette(2, 0, 0);
			setMode((byte) 1);
			// Resetting the state to -1 makes the following setBehavior(15) count as a change.
			setBehavior(-1);
			// Out of 8 rolls: a 0 within 1327104 (1152 pixels squared) starts state 17. A 0
			// farther away, or 1 to 3, fires weapon 0 with palette table 13 and sound 15. 4 to 7
			// go straight back to state 15.
			switch (AppUtil.randomBelow(8)) {
			case 0:
				if (targetDistSq < 1327104) {
					setPalette(2, 14, 0);
					setBehavior(17);
					setMode((byte) 27);
					return;
				}
				break;
			case 1:
			case 2:
			case 3:
				break;
			default:
				setBehavior(15);
				return;
			}
			setPalette(2, 13, 0);
			handleInput(3, 0);
			setBehavior(15);
			SoundManager.play(15);
			return;
		}
		// Waits for playing effects to finish, then spawns effect 110 at the position shifted
		// right by 4 and dies.
		case 17:
			if (!hasEffects()) {
				GameData.addEffect(posX >> 4, posY >> 4, 110, 0, -1);
				die();
			}
			return;
		default:
			return;
		}

		// choose the best skill or spell for the situation
		int targetType = -1;
		int targetAbility = -1;
		int targetRange = 576;
		int targetRangeMinSq = 0;
		int targetRangeMaxSq = 331776;
		int targetScore = -1;
		int chosenDistSq = targetDistSq;
		Unit chosenTarget = GameData.player;

		switch (mode) {
		case 1:
		case 4:
			{
				int hp = health * 100 / maxHealth;

				// stats[1] of 50 is neutral. At 75 with 40 percent health, affinity is 50, and 30
				// points move from spirit 60 to vitality 40, giving 70 and 30. A skill's score
				// weighs vitality by property 18 and spirit by property 19, each in percent
				// rounded.
				int affinity = (stats[1] - 50) * 2;
				int spirit = 100 - hp;
				int vitality = hp;

				if (affinity > 0) {
					// more likely to attack
					int value = spirit * affinity / 100;
					vitality += value;
					spirit -= value;
				} else if (affinity < 0) {
					// more likely to be defensive
					int value = vitality * (0 - affinity) / 100;
					vitality -= value;
					spirit += value;
				}

				// Scoring stops at the first skill whose category is 0, even if later bits of
				// activeMask are set.
				if ((flags & 0x4000000) != 0 && pauseTimer == 0) {
					int mask = activeMask;
					int skill = 0;
					while (mask != 0) {
						int category = (SkillHandler.getSkillProperty(skill, 5) & 0x0F);
						if (category == 0) {
							// no more skills
							break;
						}
						if ((mask & 1) != 0 && SkillHandler.canUseSkill(this, skill) && (cooldowns == null || cooldowns[skill] == 0)) {
							// The range is property 17 minus one tile, and 0 means one tile.
							int skillRange = (SkillHandler.getSkillProperty(skill, 17) - 1) * 384;
							int newTargetScore = (SkillHandler.getSkillProperty(skill, 18) * vitality + 50) / 100
									+ (SkillHandler.getSkillProperty(skill, 19) * spirit + 50) / 100;
							if (skillRange == 0) {
								skillRange = 384;
							}
							Unit newTarget = GameData.player;
							int newTargetDistSq = targetDistSq;

							switch (SkillHandler.getSkillProperty(skill, 6)) {
							case 5:
								newTarget = this;
								newTargetDistSq = 0;
								break;
							case 9: {
								// nearest corpse
								newTargetDistSq = Integer.MAX_VALUE;
								newTarget = null;
								int index = GameData.getCorpseCount();
								while (--index >= 0) {
									Unit corpse = GameData.getCorpse(index);
									int newTargetRangeSq = corpse.distanceSq(this);
									if (newTargetDistSq > newTargetRangeSq) {
										newTargetDistSq = newTargetRangeSq;
										newTarget = corpse;
									}
								}
								break;
							}
							default:
								break;
							}
							switch (category) {
							case 2:
								// self-buff is useless at full health
								if (SkillHandler.getSkillProperty(skill, 6) == 5 && health >= maxHealth) {
									newTargetScore = -1;
								}
								break;
							default:
							}

							int rangeSq = skillRange * skillRange;
							// A movable unit loses one point per tile beyond range but keeps at
							// least 1: score 10, 5 tiles away, range 2 tiles gives 7. An immobile
							// unit scores 0.
							if (rangeSq < newTargetDistSq) {
								if (allowMove) {
									// reduce score by distance
									newTargetScore -= Math.min(newTargetScore - 1, (AppUtil.isqrt(newTargetDistSq) - skillRange) / 384);
								} else {
									newTargetScore = 0;
								}
							}
							if (newTargetScore > targetScore && newTarget != null) {
								targetType = 2;
								targetAbility = skill;
								targetRange = skillRange;
								targetRangeMaxSq = rangeSq;
								targetScore = newTargetScore;
								chosenTarget = newTarget;
								chosenDistSq = newTargetDistSq;
							}
						}
						mask >>>= 1;
						skill++;
					}
				}

				// Weapons score the average of properties 6 and 7, with property 8 as the minimum
				// range. They always target the player.
				if (castTimer == 0) {
					// find most effective spell
					int mask = learnedMask;
					int spell = 0;
					while (mask != 0) {
						if ((mask & 1) != 0) {
							int minRange = SkillData.getWeaponProperty(spell, 8) * 384;
							int range = SkillData.getWeaponProperty(spell, 9) * 384;
							int newTargetScore = (SkillData.getWeaponProperty(spell, 6) + SkillData.getWeaponProperty(spell, 7)) / 2;
							if (range == 0) {
								range = 384;
							}
							int rangeSq = range * range;
							if (rangeSq < targetDistSq) {
								if (allowMove) {
									// reduce score by distance
									newTargetScore -= Math.min(newTargetScore - 1, (AppUtil.isqrt(targetDistSq) - range) / 384);
								} else {
									newTargetScore = 0;
								}
							}
							if (newTargetScore > targetScore) {
								targetType = 3;
								targetAbility = spell;
								targetRange = range;
								targetRangeMinSq = minRange * minRange;
								targetRangeMaxSq = rangeSq;
								targetScore = newTargetScore;
								chosenTarget = GameData.player;
								chosenDistSq = targetDistSq;
							}
						}
						mask >>>= 1;
						spell++;
					}
				}

				if (targetType != -1) {
					// use it only when in range and in sight
					if (targetRangeMaxSq > chosenDistSq && targetRangeMinSq <= chosenDistSq
							&& GameMap.hasLineOfSight(tileX, tileY, chosenTarget.tileX, chosenTarget.tileY)) {
						switch (targetType) {
						case 1: {
							setFacing(GameMap.directionTo(posX, posY, chosenTarget.posX, chosenTarget.posY));
							owner = chosenTarget;
							setStateForTarget((byte) targetType, targetAbility);
							handleInput(targetType, targetAbility);
							break;
						}
						case 2: {
							// activate offensive skill
							currentSkill = -1;
							startAction(targetAbility, chosenTarget, true);
							break;
						}
						case 3: {
							setFacing(GameMap.directionTo(posX, posY, chosenTarget.posX, chosenTarget.posY));
							owner = chosenTarget;
							setStateForTarget((byte) targetType, targetAbility);
							handleInput(targetType, targetAbility);
							// Weapons with property 2 other than 0 or 1 enter burst state 9, where
							// param is property 4 times property 11.
							switch (SkillData.getWeaponProperty(targetAbility, 2)) {
							case 0:
							case 1:
								break;
							default:
								param = SkillData.getWeaponProperty(targetAbility, 4) * SkillData.getWeaponProperty(targetAbility, 11);
								setBehavior(9);
								break;
							}
							break;
						}
						case 10: {
							int x2 = GameData.player.posX - posX;
							int y2 = GameData.player.posY - posY;
							int distance = AppUtil.isqrt(x2 * x2 + y2 * y2);
							int range = getSpeed() * 2;
							pushX = (short) (range * x2 / distance);
							pushY = (short) (range * y2 / distance);
							setFacing(GameMap.directionTo(0, 0, x2, y2));
							setBehavior(11);
							break;
						}
						default:
							break;
						}
						break;
					}
					if (allowMove) {
						// pursue
						setBehavior(5);
						owner = chosenTarget;
						timer = targetRangeMaxSq;
						param = targetRangeMinSq;
						break;
					}
					setBehavior(2);
					break;
				}
				// With flag 0x1000000 and no ability chosen, a player within 331776 (576 pixels
				// squared) is faced with command 0. Otherwise the unit chases, or takes state 2 if
				// immobile.
				if ((flags & 0x1000000) != 0) {
					if (targetDistSq < 331776) {
						setFacing(GameMap.directionTo(posX, posY, GameData.player.posX, GameData.player.posY));
						setStateForTarget((byte) 0, targetAbility);
						handleInput(0, -1);
						break;
					}
					if (allowMove) {
						setBehavior(5);
						owner = chosenTarget;
						timer = targetRangeMaxSq;
						param = targetRangeMinSq;
						break;
					}
					setBehavior(2);
					break;
				}
				if (!allowMove) {
					setBehavior(2);
				}
				break;
			}

		default:
			return;
		}
	}

	/**
	 * Ranks the four directions by how many tiles the target lies that way, rounded up, skipping
	 * the reverse of the current facing. Ranks are packed one byte per direction, and the best is
	 * tried first. Ties go to the higher direction index. Backward steps run at half speed, and a
	 * step is shortened so it does not pass the target on its axis. Returns 3 after a backward
	 * move, 2 if the direct direction failed, otherwise 0.
	 */
	public int stepToward(int targetX, int targetY, boolean allowBackstep) {
		byte facingDir = GameMap.directionTo(posX, posY, targetX, targetY);
		int oppositeDir = (facingDir + 2) % 4;

		// preference of each direction, one byte per direction
		int directionRanks = 0;

		int facingOpposite = (facing + 2) % 4;

		int speed = getSpeed();
		int currentRank = 0;

		for (int a = 4; --a >= 0;) {
			if (a == facingOpposite) {
				continue;
			}
			int rank = 0;
			switch (a) {
			case 0:
				rank = (posY - targetY + 384 - 1) / 384;
				break;
			case 1:
				rank = (targetX - posX + 384 - 1) / 384;
				break;
			case 2:
				rank = (targetY - posY + 384 - 1) / 384;
				break;
			case 3:
				rank = (posX - targetX + 384 - 1) / 384;
				break;
			}

			if (allowBackstep) {
				if (a == facingDir) {
					rank += 2;
				}
				if (rank < 1) {
					rank = 0;
				}
			} else {
				// Without backstep, the direct direction and the two sideways ones get 2 extra,
				// and the current facing gets 1 more. With the target 1000 pixels to the right
				// while facing right, right ranks 3 + 2 + 1 = 6 and up and down rank 2 each.
				if (a == facingDir) {
					rank += 2;
				} else {
					if (a != oppositeDir) {
						rank += 2;
					}
				}
				if (rank < 0) {
					rank = 0;
				}
				if (a == facing) {
					rank++;
				}
			}

			if (rank > 255) {
				rank = 255;
			}

			directionRanks |= (rank << (a * 8));
		}

		// If every rank is zero, the direct direction alone is tried.
		if (directionRanks == 0) {
			directionRanks = (1 << (facingDir * 8));
		}

		// tries the most-preferred move first
		while (directionRanks != 0) {
			int best = 0;
			int moveDir = 2;
			int a = 4;
			while (--a >= 0) {
				int rank = (directionRanks >>> (a * 0x08)) & 0xFF;
				if (best < rank) {
					best = rank;
					moveDir = a;
				}
			}

			int moveSpeed = moveDir == oppositeDir ? speed / 2 : speed;

			int moveX = moveSpeed * GameMap.dirDx(moveDir);
			int moveY = moveSpeed * GameMap.dirDy(moveDir);

			int dx = targetX - posX;
			int dy = targetY - posY;
			switch (moveDir) {
			case 0:
				if (moveY < dy && dy < 0) {
					moveY = dy;
				}
				break;
			case 1:
				if (moveX > dx && dx > 0) {
					moveX = dx;
				}
				break;
			case 2:
				if (moveY > dy && dy > 0) {
					moveY = dy;
				}
				break;
			case 3:
				if (moveX < dx && dx < 0) {
					moveX = dx;
				}
				break;
			}

			if (tryMove(moveX, moveY)) {
				return moveDir == oppositeDir ? 3 : currentRank;
			}

			if (moveDir == facingDir) {
				currentRank = 2;
			}

			// try next best move
			directionRanks &= ~(255 << (moveDir * 0x08));
		}

		return currentRank;
	}

	/**
	 * Only units with a save index of 0 or more are written, to record 1 plus that index. Errors
	 * are logged, not thrown.
	 */
	public void saveToFile() {
		try {
			if (saveIndex > -1) {
				writeState(AppUtil.startRecordStream(1 + saveIndex));
				AppUtil.flushRecordBuffer();
			}
		} catch (Throwable e) {
			HG.logError(e, "Character.save()");
		}
	}

	/**
	 * The order here is level, health, stamina, 9 stats, 8 base skills, masks, 6 cooldowns, 15
	 * charge pairs, items, the current slot, the command and the selected item id or -1. readState
	 * reads exactly this order.
	 */
	public void writeState(DataOutputStream output) throws IOException {
		// stats
		output.writeByte(this.level);
		output.writeShort(this.health);
		output.writeShort(this.maxHealth);
		output.writeShort(stamina);
		output.writeShort(maxStamina);
		int i;
		for (i = 0; i < 9; i++) {
			output.writeInt(this.stats[i]);
		}
		for (i = 0; i < 8; i++) {
			output.writeShort(this.skillLevels[i]);
		}
		output.writeShort(this.activeMask);
		for (i = 0; i < 6; i++) {
			output.writeShort(this.cooldowns[i]);
		}
		output.writeShort(this.learnedMask);
		for (i = 0; i < 15; i++) {
			output.writeShort(charges[i]);
			output.writeShort(extraCharges[i]);
		}
		// inventory
		output.writeShort(this.items.size());
		SaveState item;
		for (i = 0; i < this.items.size(); i++) {
			item = (SaveState) this.items.elementAt(i);
			item.save(output);
		}
		output.writeByte(Unit.lastCommand == 2 ? quickSlotA : quickSlotB);
		output.writeByte(Unit.lastCommand);
		output.writeShort(MenuGrid.selectedItem == null ? -1 : MenuGrid.selectedItem.itemId);
	}

	/**
	 * Rebuilds a kind 2 unit and overwrites the static stamina and charge tables. Cooldowns are
	 * read back as unsigned shorts. refreshPalette runs with empty gear, then stats are derived,
	 * and finally the saved command is restored with its slot. The selected item is matched by id,
	 * searching from the end of the list.
	 */
	public static Unit readState(DataInputStream input) throws IOException {
		Unit unit = new Unit((byte) 2, 0, 0);

		// stats
		unit.level = input.readByte();
		unit.health = input.readShort();
		unit.maxHealth = input.readShort();
		Unit.stamina = input.readShort();
		Unit.maxStamina = input.readShort();
		int i;

		unit.aiDelay = 80;

		unit.stats = new int[9];
		unit.items = new Vector();
		unit.gear = new SaveState[5];

		unit.skillLevels = new short[8];
		unit.effectiveSkillLevels = new short[8];
		unit.cooldowns = new int[6];
		for (i = 0; i < 9; i++) {
			unit.stats[i] = input.readInt();
		}
		for (i = 0; i < 8; i++) {
			unit.skillLevels[i] = input.readShort();
		}
		unit.activeMask = input.readShort();
		for (i = 0; i < 6; i++) {
			unit.cooldowns[i] = input.readUnsignedShort();
		}
		unit.learnedMask = input.readShort();

		if (charges == null) {
			charges = new int[15];
		}
		if (extraCharges == null) {
			extraCharges = new int[15];
		}

		for (i = 0; i < 15; i++) {
			charges[i] = input.readShort();
			extraCharges[i] = input.readShort();
		}
		// inventory
		short itemCount = input.readShort();
		unit.items.removeAllElements();
		unit.items.ensureCapacity(itemCount);
		for (i = 0; i < itemCount; i++) {
			SaveState item = ItemTable.readItem(input);
			unit.items.addElement(item);
		}

		unit.setModel(1);

		unit.refreshPalette();

		unit.recalculateStats();

		// the quick slot of the command (skill or weapon) is stored before the command
		byte savedSlot = input.readByte();
		unit.setStateForTarget(input.readByte(), savedSlot);

		MenuGrid.selectedItem = null;
		short selectedId = input.readShort();
		for (i = unit.items.size(); --i >= 0;) {
			SaveState item = (SaveState) unit.items.elementAt(i);
			if (item.itemId == selectedId) {
				MenuGrid.selectedItem = item;
				break;
			}
		}

		unit.refreshFrames();
		return unit;
	}
}
