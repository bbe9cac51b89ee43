/*
 * Holds skill definitions read from a stream as 20 ints per skill and handles the special cases of
 * skills 0, 3 and 5. Skill 0 needs line of sight and spawns a wave when the target is in range.
 * Skills 3 and 5 turn a nearby corpse back into a full-health object. canUseSkill and
 * checkSkillTarget gate a use, sendSkillUse adds the visual effect and useSkill applies the
 * result; other skill ids pass every check and change nothing.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.IOException;

public final class SkillHandler {
   private static int[] skillData = null;

   /**
    * The stream holds a short that is read and discarded, a short skill count, then one fixed
    * record per skill. Fields are stored out of read order (slot 10 before 9, then 16, 15, 14), so
    * a format change must keep these slot assignments. Signed reads keep their sign, e.g. byte
    * 0xFF stores -1.
    */
   public static final void loadSkills(DataInputStream stream) throws IOException {
      int value = stream.readShort();
      int count = stream.readShort();
      skillData = new int[count * 20];
      HG.logWarning(new StringBuffer("skills: ").append(count).toString());

      for (int skill = 0; skill < count; ++skill) {
         int base = skill * 20;
         
         value = stream.readShort(); skillData[base + 3] = value;
         value = stream.readInt(); skillData[base + 0] = value;
         value = stream.readInt(); skillData[base + 1] = value;
         // Two unsigned shorts join into one 32-bit value, high half first, so 0x0001 then 0x0002
         // give 0x00010002.
         value = stream.readUnsignedShort(); value <<= 16;
         value |= stream.readUnsignedShort(); skillData[base + 2] = value;
         value = stream.readByte(); skillData[base + 4] = value;
         value = stream.readByte(); skillData[base + 5] = value;
         value = stream.readByte(); skillData[base + 6] = value;
         value = stream.readByte(); skillData[base + 7] = value;
         value = stream.readByte(); skillData[base + 8] = value;
         value = stream.readByte(); skillData[base + 10] = value;
         value = stream.readByte(); skillData[base + 9] = value;
         value = stream.readByte(); skillData[base + 11] = value;
         value = stream.readByte(); skillData[base + 12] = value;
         value = stream.readShort(); skillData[base + 13] = value;
         // Two unsigned bytes pack as first << 16 | second, so 3 and 7 store 0x30007, which is
         // 196615.
         value = stream.readUnsignedByte(); value <<= 16;
         value |= stream.readUnsignedByte(); skillData[base + 16] = value;
         value = stream.readShort(); skillData[base + 15] = value;
         value = stream.readShort(); skillData[base + 14] = value;
         value = stream.readByte(); skillData[base + 17] = value;
         value = stream.readByte(); skillData[base + 18] = value;
         value = stream.readByte(); skillData[base + 19] = value;

      }

   }

   /**
    * Bad indexes, or data that was never loaded, are logged and read as 0 instead of throwing.
    */
   public final static int getSkillProperty(int skill, int property) {
      try {
         return skillData[skill * 20 + property];
      } catch (Throwable e) {
         HG.logError(e, new StringBuffer("getSkillProperty(").append(skill).append(", ").append(property).append(")").toString());
         return 0;
      }
   }

   /**
    * Skills 3 and 5 need a corpse at squared tile distance under 7 with line of sight from the
    * unit. All other skills are always allowed.
    */
   public final static boolean canUseSkill(Unit unit, int skill) {
      switch(skill) {
	  	 default:
         return true;
	     case 3:
	     case 5:
	        if (GameData.getCorpseCount() == 0) return false;
	        for (int i = GameData.getCorpseCount(); --i >= 0; ) {
	           GameObject o = GameData.getCorpse(i);
	           if (unit.distanceSqTile(o) < 7 && GameMap.hasLineOfSight(unit.tileX, unit.tileY, o.tileX, o.tileY)) {
	              return true;
	           }
	        }
	        return false;
      }
   }

   /**
    * For skills 3 and 5 the target must be in the corpse list. An object of type 11 with sprite
    * 149/288 is placed at the target and moved by (0, 10). Other skills return true with no
    * effect.
    */
   public final static boolean sendSkillUse(Unit unit, Unit target, int skill) {
      switch(skill) {
      case 3:
      case 5:
         if (!GameData.containsCorpse(target)) {
            return false;
         }
   
         GameObject effect = new GameObject((byte) 11);
         effect.setSprite(149, 288);
         effect.setPositionFrom(target);
         effect.move(0, 10);
         GameData.addObject(effect);
		 break;
      }
   
      return true;
   }

   /**
    * For skill 0 with no target, line of sight to the player is checked instead. param is not
    * read.
    */
   public final static boolean checkSkillTarget(Unit unit, Unit target, int skill, int param) {
      switch(skill) {
      case 0:
         if(target == null) {
            target = GameData.player;
         }

         return GameMap.hasLineOfSight(unit.tileX, unit.tileY, target.tileX, target.tileY);
      default:
	     return true;
      }
   }

   public final static void useSkill(Unit unit, Unit target, int skill) {
      try {
         switch(skill) {
         case 0:
            // Property 17 is scaled by 384 and compared squared: a value of 2 gives range 768, so
            // distanceSq may be at most 589824. Out of range, nothing happens.
            int range = getSkillProperty(0, 17) * 384;
            if(unit.distanceSq(target) <= range * range) {
               unit.setBehavior(14);
               unit.onEvent(13);
               GameData.spawnWave();
            }
            break;
         
         case 3:
         case 5:
            // Only a target still in the corpse list is changed. It becomes kind 3 with full
            // health and flag bit 1, and moves from the corpse list to the object list.
            if (GameData.containsCorpse(target)) {
               target.setKind((byte) 3);
               target.reparse();
               // Mode is set to -1 first so that setMode(1) is not given the value the target
               // already holds.
               target.mode = -1;
			   target.setMode((byte) 1);
               target.setBehavior(6);
               target.flags |= 1;
               target.health = target.maxHealth;
               GameData.removeCorpse(target);
               GameData.addObject(target);
		    }
            break;
         }
      } catch (Throwable e) {
         HG.logError(e, new StringBuffer("SkillHandler.useSkill(").append(unit).append(", ").append(target).append(", ")
               .append(skill).append(")").toString());
      }

   }
}
