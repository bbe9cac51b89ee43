/*
 * Loads a flat table of weapon records, 15 int properties each, and uses those properties to carry
 * out attacks. useWeapon picks a target point and then branches on property 2. Type 2 launches a
 * projectile aimed at the target, type 3 launches a fireball, and type 4 strikes at once at a
 * point ahead of the attacker. applyWeaponEffect checks line of sight, then rolls damage from
 * properties 6 and 7 and applies it. loadWeapons must run first, because weaponData starts as
 * null.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class SkillData
{
    // Weapon data: 15 properties per weapon
    // Each weapon has properties accessed via getWeaponProperty()

    private static int[] weaponData = null;

    /**
     * Load weapon data from file.
     */
    public static final void loadWeapons(DataInputStream dis) throws IOException {
        // The first short is read and discarded, and the second is the record count; the reads
        // below must follow the stream's field order exactly.
        dis.readShort();
        int wpCount = dis.readShort();
        weaponData = new int[wpCount * 15];
        HG.logWarning("weapons: " + wpCount);
        for (int i = 0; i < wpCount; i++) {
            int off = i * 15;
            weaponData[off + 0] = dis.readInt();
            weaponData[off + 1] = dis.readShort();
            weaponData[off + 2] = dis.readByte();
            weaponData[off + 3] = dis.readByte();
            weaponData[off + 4] = dis.readShort();
            weaponData[off + 5] = dis.readByte();
            weaponData[off + 6] = dis.readByte();
            weaponData[off + 7] = dis.readByte();
            weaponData[off + 8] = dis.readByte();
            weaponData[off + 9] = dis.readByte();
            // Only property 10 is read unsigned, giving 0 to 255; every other byte or short field
            // is sign-extended.
            weaponData[off + 10] = dis.readUnsignedByte();
            weaponData[off + 11] = dis.readByte();
            weaponData[off + 12] = dis.readShort();
            weaponData[off + 13] = dis.readShort();
            weaponData[off + 14] = dis.readByte();
        }
    }

    /**
     * Throws if called before loadWeapons, because the array is still null.
     */
    public static int getWeaponCount() {
        return weaponData.length / 15;
    }

    public static int getWeaponProperty(int weaponId, int propIndex) {
        try {
            // Weapon 3, property 9 reads index 3*15+9 = 54. propIndex is not checked against 15,
            // so only 0 to 14 stay inside the weapon's own record. A null array or an out-of-range
            // index is caught and logged, and -1 is returned.
            return weaponData[weaponId * 15 + propIndex];
        } catch (Throwable t) {
            HG.logError(t, "getWeaponProperty(" + weaponId + ", " + propIndex + ")");
            return -1;
        }
    }

    /**
     * Use a weapon: creates projectile or applies effect.
     */
    public static final void useWeapon( Unit attacker,
                                               Unit target,
                                               int weaponId )
    {
        try {
            // Get target position
            // Use unit's current action target (param/timer as coordinates) for ground target
            int targetX, targetY;
            if (target == null) {
                // With no target, a unit of kind 2 whose param and timer are both set uses them as
                // target coordinates. Otherwise the target is 5*384 units ahead in the facing
                // direction; with dirDx 1 this gives posX+1920.
                if (attacker.kind == 2 && attacker.param != -1 && attacker.timer != -1) {
                    // Ground target from action system
                    targetX = attacker.param;
                    targetY = attacker.timer;
                } else {
                    // No valid target: fire in facing direction
                    targetX = attacker.posX + GameMap.dirDx(attacker.facing) * 5 * 384;
                    targetY = attacker.posY + GameMap.dirDy(attacker.facing) * 5 * 384;
                }
            } else {
                targetX = target.posX;
                targetY = target.posY;
            }

            // Launch projectile based on weapon type
            switch (getWeaponProperty(weaponId, 2)) {
                case 2:
                {
                    // Create projectile object
                    int speed = getWeaponProperty(weaponId, 10) * 24 / 24; // speed
                    GameObject ga = new GameObject( (byte) 13, attacker.tileX, attacker.tileY );
                    ga.layer = 2;
                    ga.param = weaponId;
                    // With property 9 = 4 and speed 32, timer = 4*384*100/32 = 4800.
                    ga.timer = getWeaponProperty(weaponId, 9) * 384 * 100 / speed;
                    ga.altitude = GameMap.unitToFixed(
                        GameData.getStat(attacker.typeIndex, weaponId, attacker.facing, 2) );
                    ga.owner = attacker;

                    // Set position
                    ga.setPositionFrom(attacker);
                    ga.setMode((byte) 4);
                    ga.setRadius(3);

                    // Set velocity toward target
                    int dx = targetX - attacker.posX;
                    int dy = targetY - attacker.posY;
                    // The distance is floored at 1, so a zero offset cannot divide by zero. With
                    // dx 300, dy 400, distance 500 and speed 20, the push is (12, 16), truncated
                    // to short.
                    int d = Math.max(1, AppUtil.isqrt(dx * dx + dy * dy));
                    ga.pushX = (short) (speed * dx / d);
                    ga.pushY = (short) (speed * dy / d);

                    ga.setFacing( GameMap.directionTo( 0, 0, dx, dy ) );
                    // Only weapons 1 and 9 choose sprites, one pair per facing from 0 to 3; every
                    // other weapon keeps the sprite from the constructor.
                    switch ( weaponId )
                    {
                    case 0x01:
                        ga.subtype = 159;
                        switch ( ga.facing )
                        {
                        case 0:
                            ga.setSprite( 155, 297 );
                            break;
                        case 1:
                            ga.setSprite( 156, 300 );
                            break;
                        case 2:
                            ga.setSprite( 155, 298 );
                            break;
                        case 3:
                            ga.setSprite( 156, 299 );
                            break;
                        }
                        break;

                    case 0x09:
                        ga.subtype = 159;
                        switch ( ga.facing )
                        {
                        case 0:
                            ga.setSprite( 157, 301 );
                            break;
                        case 1:
                            ga.setSprite( 158, 304 );
                            break;
                        case 2:
                            ga.setSprite( 157, 302 );
                            break;
                        case 3:
                            ga.setSprite( 158, 303 );
                            break;
                        }
                        break;
                    }

                    // Check collision
                    int sx = GameMap.pixelToFixed(
                        GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 0 ) ) / 2;
                    int sy = GameMap.unitToFixed(
                        GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 1 ) ) / 2;


                    // Steps forward twice by half of stats 0 and 1. Because && short-circuits, the
                    // second move runs only if the first succeeds, and the projectile is added
                    // only if both succeed.
                    if ( ga.move( sx, sy ) && ga.move( sx, sy ) )
                        GameData.addObject( ga );

                    // release effect
                    int eid = GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 3 );
                    // Stat 3 is an effect sprite id, and -1 means none. The effect is placed where
                    // the projectile ended up after its moves, and it is added even if the
                    // projectile was not.
                    if ( eid != -1 )
                    {
                        int pid = GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 4 );
                        GameObject go = new GameObject( (byte) 11 );
                        go.setSprite( eid, pid );
                        go.setPositionFrom(ga);
                        go.altitude = ga.altitude;
                        GameData.addObject( go );
                    }
                    break;
                }

                case 3: // fireball
                {
                    // Create fireball object
                    GameObject fire = new GameObject( (byte) 14, attacker.tileX, attacker.tileY );
                    // Altitude is stat 2 shifted left by 4 (times 16), whereas the type 2 branch
                    // converts it with unitToFixed.
                    fire.altitude = GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 2 ) << 4;
                    fire.layer = 0;
                    fire.param = weaponId;
                    fire.timer = 12;
                    fire.owner = attacker;

                    // Set position
                    fire.setPositionFrom(attacker);
                    fire.setMode((byte) 4);
                    fire.setRadius(3);

                    // Set velocity
                    int dx = targetX - fire.posX;
                    int dy = targetY - fire.posY;
                    // Push is the offset divided by 12, the same count stored in timer; an offset
                    // of 1200 gives a push of 100.
                    fire.pushX = (short) (dx / 12);
                    fire.pushY = (short) (dy / 12);
                    fire.subtype = 159;
                    fire.flags = 0x41;

                    fire.setFacing( GameMap.directionTo( 0, 0, dx, dy ) );
                    switch ( fire.facing )
                    {
                    case 0:
                        fire.setSprite( 152, 292 );
                        break;
                    case 1:
                        fire.setSprite( 153, 295 );
                        break;
                    case 2:
                        fire.setSprite( 152, 293 );
                        break;
                    case 3:
                        fire.setSprite( 153, 294 );
                        break;
                    }

                    // Check collision; the fireball is added regardless of the result
                    int sx = GameMap.pixelToFixed(
                        GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 0 ) ) / 2;
                    int sy = GameMap.unitToFixed(
                        GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 1 ) ) / 2;

                    // The move results are ignored, so the fireball is always added.
                    fire.move( sx, sy );
                    fire.move( sx, sy );
                    GameData.addObject( fire );
                    break;
                }

                case 4: // near power
                {
                    // Calculate target position
                    int speed = getWeaponProperty(weaponId, 9) * 384;
                    int dx = targetX - attacker.posX;
                    int dy = targetY - attacker.posY;
                    int d = Math.max(1, AppUtil.isqrt(dx * dx + dy * dy));
                    int wx = attacker.posX + speed * dx / d;
                    int wy = attacker.posY + speed * dy / d;

                    // Find all objects near target position
                    Vector objs = GameData.findNearby( attacker, wx, wy );

                    int size = objs.size();
                    if ( size != 0 )
                    {
                        // there is some objects near target
                        int allow = 96;

                        for ( int i = 0; i < size; i++ )
                        {
                            GameObject go = (GameObject) objs.elementAt( i );

                            if ( ( go.flags & allow ) != 0 )
                            {
                                // Once an object with 0x20 but without 0x40 is met, later objects
                                // need 0x40. An object with 0x40 gets applyWeaponEffect, and the
                                // loop ends at the first call that does not return -1.
                                if ( ( go.flags & 0x40 ) == 0 )
                                {
                                    // further objects with only flag 0x20 are ignored
                                    allow &= ~0x20;
                                }
                                else
                                {
                                    // apply damage, stop after the first applied effect
                                    if ( applyWeaponEffect( attacker, go, null, weaponId ) != -1 )
                                        break;
                                }
                            }
                        }
                    }

                    // release effect
                    int eid = GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 3 );
                    // This effect is placed at the attacker, offset by stats 0 and 1 times 16, not
                    // at the strike point.
                    if ( eid != -1 )
                    {
                        int pid = GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 4 );
                        GameObject go = new GameObject( (byte) 11 );
                        go.setSprite( eid, pid );
                        go.altitude = GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 2 ) << 4;
                        go.setPosition(
                            attacker.posX + ( GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 0 ) << 4 ),
                            attacker.posY + ( GameData.getStat( attacker.typeIndex, weaponId, attacker.facing, 1 ) << 4 ) );
                        GameData.addObject( go );
                    }
                    break;
                }
            }

            // Play weapon sound
            SoundManager.play(getWeaponProperty(weaponId, 14));
        } catch (Throwable t) {
            HG.logError(t, "WeaponHandler.useWeapon(" + attacker + ", " + target + ", " + weaponId + ")");
        }
    }

    /**
     * Apply weapon effect to a target object.
     *
     * @param owner the unit using the weapon
     * @param entity the target object
     * @param inGO the attacking object (e.g., arrow), or null if direct
     * @param weaponId the weapon identifier
     * @return -1 if no weapon is set or there is no line of sight, else the hit result
     */
    public static final int applyWeaponEffect(
        Unit owner,
        GameObject entity,
        GameObject inGO,
        int weaponId )
    {
        // -1 means no weapon, so no damage is rolled.
        if ( weaponId == -1 )
        {
            return -1;
        }
        // see if there is line of sight from owner to entity
        if ( !GameMap.hasLineOfSight(
                owner.tileX,
                owner.tileY,
                entity.tileX,
                entity.tileY ) )
            return -1; // no line of sight

        // roll damage and apply it to the target
        int rs = entity.takeHit(
            owner,
            AppUtil.randomRange(
                getWeaponProperty(weaponId, 6),
                getWeaponProperty(weaponId, 7) ),
            getWeaponProperty(weaponId, 5),
            true, true );

        // apply "hit" effect
        switch (getWeaponProperty(weaponId, 2)) {
            case 1:
                SoundManager.play(getWeaponProperty(weaponId, 14));
                break;
            case 3: // Fireball
                GameObject go = new GameObject( (byte) 11, 0, 0 );
                go.setPositionFrom(entity);
                GameData.addObject( go );
                break;
        }


        return rs;
    }
}
