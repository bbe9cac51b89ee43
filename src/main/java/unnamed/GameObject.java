/*
 * Holds one map object: its position, tile, bounding box, flag bits, mode and kind, and the
 * per-kind behaviour that reacts to collisions, hits, player use and timed updates. Coordinates
 * carry four fractional bits over a 24-unit tile grid; a tile centre is (tile * 24 + 12) << 4. The
 * raw blob in data is scanned again and again with openStream and findRecord for typed records:
 * model, event table, explosion settings and resistances. setKind and setMode rewrite flags and
 * timers as an object changes role. update counts timers down by 100 per call, refreshFrames fills
 * the six-short animation slots in effects that paint draws, and save/load write and read back
 * per-kind state.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Code that casts this to Unit for players, allies and enemies, and to Container for chests and
 * bodies, relies on objects of those kinds being created as those subclasses.
 */
public class GameObject {
    /**
     * Values stored in kind; setKind, update, handleEvent, interact, save and load all switch on
     * them. update also handles kind 16, which has no constant here.
     */
    final static byte TYPE_ITEM = 1;
    final static byte TYPE_PLAYER = 2;
    final static byte TYPE_ALLY = 3;
    final static byte TYPE_DOOR = 5;
    final static byte TYPE_CHEST = 6;
    final static byte TYPE_BODY = 7;
    final static byte TYPE_LOCATION = 9;
    final static byte TYPE_TIMED_EXPLOSION = 10;
    final static byte TYPE_EFFECT = 11;
    final static byte TYPE_ENEMY = 12;
    final static byte TYPE_PROJECTILE = 13;
    final static byte TYPE_SPREAD_SHOT = 14;
    final static byte TYPE_WORLD_TRANSITION = 19;
    final static byte TYPE_SHIELD = 20;
    final static byte TYPE_FROST_BOMB = 21;
    final static byte TYPE_COLLISION_TRIGGER = 22;

    /**
     * setMode never stores MODE_ACTIVE: it turns it into 3, and update then drops mode 3 to 0 once
     * every animation slot is idle. MODE_EXPLORED (24) and mode 8 map to the same bit in
     * refreshFrames, because only the low four bits of the mode are used there.
     */
    final static byte MODE_DEAD = 10;
    final static byte MODE_ACTIVE = 17;
    final static byte MODE_EXPLORED = 24;

    /**
     * Bit flags. DF_EFFECT and DF_COLLIDABLE decide whether setPosition moves the bounding box
     * with the object and whether overlaps can succeed. Bit 0x1000 marks that a timed explosion
     * has gone off. Bit 0x04 is cleared after detonation and is part of the player's 0xf4 set.
     */
    final static int DF_SOLID = 0x0001;
    final static int DF_MOBILE = 0x0002;
    final static int DF_MARKED = 0x0008;
    final static int DF_PICKUP = 0x0010;
    final static int DF_EFFECT = 0x0020;
    final static int DF_COLLIDABLE = 0x0040;
    final static int DF_PUSHABLE = 0x0080;
    final static int DF_BLINK = 0x2000;
    final static int DF_INVULNERABLE = 0x4000;
    // the sprite is stored directly in param instead of the effects array
    final static int DF_PARAM_SPRITE = 0x10000;
    // the object carries an event table record
    final static int DF_SCRIPTED = 0x20000;
    /**
     * Sits in the top byte of flags, the byte that save and load carry for world transitions, so a
     * transition that has fired stays marked after a reload.
     */
    final static int DF_ACTIVATED = 0x20000000;

    public short saveIndex = -1;
    public byte kind = 0;
    /**
     * Starts at 1, so the first setMode to any other value runs its transition logic.
     */
    public byte mode = 1;
    /**
     * Direction 0 to 3: refreshFrames reads four per-facing entries, and (facing + 2) % 4 gives
     * the opposite side.
     */
    public byte facing = 2;
    public int flags = 0;
    public int posX = 0;
    public int posY = 0;
    public int altitude = 0;
    public short pushX = 0;
    public short pushY = 0;
    /**
     * Packed draw-sort key that setPosition rebuilds on every move.
     */
    public int cellKey = 0;
    public short tileX = 0;
    public short tileY = 0;
    public short layer = 0;
    public short subtype = -1;
    /**
     * Bounding box in the same units as posX/posY; it is only meaningful once setRadius,
     * updateBounds or setKind(TYPE_EFFECT) has filled it.
     */
    public int top = 0;
    public int left = 0;
    public int right = 0;
    public int bottom = 0;
    public byte typeIndex = -1;
    /**
     * Six shorts per animation slot: word 0 is the playing state (-1 when idle), and words 3 and 4
     * are the sprite and frame that paint passes to the drawing call.
     */
    public short[] effects = null;
    /**
     * Per-layer overrides for refreshFrames: the high byte is a replacement reference id (255
     * means none) and the low byte selects an entry in the matching rule's sprite list.
     */
    public short[] palette = null;
    /**
     * paint draws only while this is false and then sets it, so the object is drawn at most once
     * until something clears it.
     */
    public boolean drawn = false;
    public GameObject owner = null;
    /**
     * Holds different things by kind: a packed sprite when DF_PARAM_SPRITE is set, or the skill or
     * stat index for projectiles and spread shots.
     */
    public int param = -1;
    /**
     * Holds different things by kind: a countdown in steps of 100, a script id for doors and
     * collision triggers, a key id for locations, or the packed flight step and length for spread
     * shots.
     */
    public int timer = -1;
    /**
     * First byte is the data type; it is followed by records of (short type, short size, payload)
     * and ends with a type of -1.
     */
    public byte[] data = null;

    public GameObject() {
    }

    public GameObject(byte kind) {
        setKind(kind);
    }

    /**
     * setTile runs first so the position is already final when setKind's TYPE_EFFECT branch builds
     * the box around posX/posY.
     */
    public GameObject(byte kind, int tx, int ty) {
        setTile(tx, ty);
        setKind(kind);
    }

    /**
     * Keeps the blob and walks every record. Record 1 sets the model from one byte and ORs one
     * unsigned byte into the low flags. Record 5 marks the object as scripted. Any other record is
     * skipped by its declared size. Example: a blob of T, 0 1, 0 2, m, f, FF FF gives model m,
     * flags |= f, then the -1 type ends the loop.
     */
    public void parseRecords(byte[] bytes) {
        data = bytes;
        try {
            DataInputStream input = openStream();
            // A stream that ends before the -1 terminator throws; the catch logs it, and the flags
            // and model set so far stay in place.
            for (short type; (type = input.readShort()) != -1; ) {
                short dataSize = input.readShort();
                switch (type) {
                case 1:
                    setModel(input.readByte());
                    flags |= input.readUnsignedByte();
                    break;
                case 5:
                    flags |= DF_SCRIPTED;
                    input.skip(dataSize);
                    break;
                default:
                    input.skip(dataSize);
                }
            }
        } catch (Throwable e) {
            HG.logError(e, "GameObject.init(data[0] = " + data[0] + ")");
        }
    }

    /**
     * Runs the record scan again on the stored blob. Flags are only ORed in, so bits added since
     * then stay set.
     */
    public void reparse() {
        if (data != null) {
            parseRecords(data);
        }
    }

    public DataInputStream openStream() throws IOException {
        DataInputStream input = DataReader.getReader(data);
        // Skips the data-type byte that getDataType reads, so the stream starts at the first
        // record header.
        input.skip(1L);
        return input;
    }

    /**
     * Returns a stream positioned at the payload of the first record whose type equals id, or null
     * when there is no blob or no such record. Each call rescans from the start, so callers read
     * the payload's fields in order from there.
     */
    public DataInputStream findRecord(int id) throws IOException {
        if (data != null) {
            DataInputStream input = openStream();
            for (short type; (type = input.readShort()) != -1; ) {
                short dataSize = input.readShort();
                if (type == id) {
                    return input;
                } else {
                    input.skip(dataSize);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public final void setPosition(int x, int y) {
        // Objects that take part in box collision get their box shifted by the same delta, so the
        // box keeps its offset from the position; the box of any other object stays where it was.
        if ((flags & (DF_EFFECT | DF_COLLIDABLE)) != 0) {
            int xr = x - posX;
            int yr = y - posY;
            top += yr;
            left += xr;
            right += xr;
            bottom += yr;
        }
        posX = x;
        tileX = (short)GameMap.pixelToTileX(x);
        posY = y;
        tileY = (short)GameMap.pixelToTileY(y);
        // renderDepth is the offset inside the 24-unit row. Example: y = 960 gives 960 >> 4 = 60,
        // 60 % 24 = 12, and cellY = 6. Offsets 0 and 1 give cellY 0, which becomes sub-cell 15 of
        // the previous row, so those objects sort with the row above.
        int renderDepth = (y >> 4) % 24;
        int cellY = renderDepth / 2;
        int adjust = 0;
        if (cellY == 0) {
            cellY = 15;
            adjust = -1;
        }
        // Packs the row (plus layer, so higher layers sort further down) from bit 20, the sub-cell
        // in bits 16 to 19, tileX from bit 4 and the layer in the low bits.
        cellKey = (tileY + layer + adjust) << 20 | cellY << 16 | tileX << 4 | layer << 0;
    }

    public final void setPositionFrom(GameObject o) {
        setPosition(o.posX, o.posY);
        // layer is copied after setPosition, so cellKey was built with the layer the object had
        // before.
        layer = o.layer;
    }

    public final void setTile(int x, int y) {
        tileX = (short)x;
        tileY = (short)y;
        // Places the object at the tile centre. Example: tile (3, 2) gives posX = (72 + 12) << 4 =
        // 1344 and posY = (48 + 12) << 4 = 960. setPosition then recomputes tileX/tileY from these
        // values.
        setPosition(tileX * 24 + 12 << 4, tileY * 24 + 12 << 4);
    }

    public final void setTileLayer(int tx, int ty, int l) {
        // The layer is set before setTile so the cellKey built inside setPosition already includes
        // it.
        layer = (short)l;
        setTile(tx, ty);
    }

    public final boolean move(int xr, int yr) {
        // Returns the negation of moveWithCollision's result; update treats true as the move
        // having gone through.
        return !GameData.moveWithCollision(this, xr, yr);
    }

    /**
     * Moves this object away from source by length along the line between their centres, using
     * integer division. Example: an offset of (300, 400) gives l = 500, and with length 192 the
     * move is (115, 153). Objects at the same point are not moved.
     */
    public void pushAway(GameObject source, int length) {
        int xr = posX - source.posX;
        int yr = posY - source.posY;
        int l = AppUtil.isqrt(xr * xr + yr * yr);
        if (l > 0) {
            move(length * xr / l, length * yr / l);
            if (false) {
                flags |= DF_SOLID;
                pushX = (short)(length * xr / l / 2);
                pushY = (short)(length * yr / l / 2);
            }
        }
    }

    /**
     * Squared distance in tiles; kind 16 in update compares it against 25, which means closer than
     * five tiles.
     */
    public final int distanceSqTile(GameObject o) {
        int xr = tileX - o.tileX;
        int yr = tileY - o.tileY;
        return xr * xr + yr * yr;
    }

    public final int distanceSq(GameObject o) {
        int xr = posX - o.posX;
        int yr = posY - o.posY;
        return xr * xr + yr * yr;
    }

    public int getDataType() {
        // Returns 0 when there is no blob.
        return data == null? 0: data[0];
    }

    /**
     * Some kinds replace flags outright (item, door, location, shield, frost bomb, collision
     * trigger), which drops any bits from parseRecords. The others only add or clear bits. Player
     * 0xf4 is DF_PICKUP, DF_EFFECT, DF_COLLIDABLE, DF_PUSHABLE and bit 0x04.
     */
    public void setKind(byte type) {
        kind = type;
        switch (kind) {
        case TYPE_ITEM:
            flags = 0;
            param = -1;
            timer = -1;
            break;
        case TYPE_PLAYER:
            flags |= 0xf4;
            break;
        case TYPE_DOOR:
            flags = DF_EFFECT | DF_COLLIDABLE;
            break;
        case TYPE_LOCATION:
            flags = DF_MOBILE | DF_PICKUP | DF_EFFECT | DF_COLLIDABLE;
            break;
        case TYPE_TIMED_EXPLOSION:
            flags |= DF_SOLID;
            break;
        case TYPE_EFFECT: {
            setSprite(141, 280);
            flags |= DF_SOLID;
            // 192 is 12 << 4, the same box that setRadius(12) would give, built around the current
            // position.
            int radiusX = 192;
            int radiusY = 192;
            top = posY - radiusY;
            left = posX - radiusX;
            right = posX + radiusX;
            bottom = posY + radiusY;
            break;
        }
        case TYPE_ENEMY:
            flags &= ~(DF_SOLID | DF_PICKUP | DF_EFFECT | DF_COLLIDABLE);
            break;
        case TYPE_PROJECTILE:
            flags |= DF_SOLID | DF_EFFECT | DF_COLLIDABLE;
            break;
        case TYPE_SPREAD_SHOT:
            flags |= DF_SOLID;
            break;
        case TYPE_WORLD_TRANSITION:
            flags |= DF_MOBILE | DF_EFFECT | DF_COLLIDABLE;
            break;
        case TYPE_SHIELD:
        case TYPE_FROST_BOMB:
            flags = DF_SOLID;
            // With update taking 100 per call, 10000 lasts 100 updates.
            timer = 10000;
            subtype = -1;
            effects = null;
            break;
        case TYPE_COLLISION_TRIGGER:
            flags = DF_SOLID;
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing if the mode is unchanged. The first switch undoes effects of the mode being
     * left; the second applies the new mode or refuses it by returning early. The mode is then
     * stored and the frames are rebuilt, because refreshFrames picks rules by mode.
     */
    public void setMode(byte mode) {
        if (this.mode != mode) {
            switch (this.mode) {
            case 6:
                flags |= DF_COLLIDABLE;
                break;
            // Only the player can leave the dead mode; for anything else the call returns and the
            // mode stays dead.
            case MODE_DEAD:
                if (kind != TYPE_PLAYER) {
                    return;
                }
                break;
            case 15: {
                // Leaving mode 15 resets the skill and timers, and the cast assumes only Units
                // enter mode 15.
                Unit u = (Unit)this;
                u.currentSkill = -1;
                u.actionTimer = 0;
                u.range = 0;
                break;
            }
            default:
                break;
            }
            switch (mode) {
            case 6:
                flags &= ~DF_COLLIDABLE;
                break;
            case MODE_DEAD:
                if (typeIndex != -1) {
                    // Model value 15 is the sound played on death or activation; -1 means none.
                    int effectId = GameData.getModelValue(typeIndex, 15);
                    if (effectId != -1) {
                        SoundManager.play(effectId);
                    }
                }
                break;
            case 11:
            case 13:
            case 14:
                // Entering 11, 13 or 14 while already in 11 to 15 is refused outright. Otherwise a
                // Unit gets a 500 action timer, and castTimer adds getProgress on top of it.
                switch (this.mode) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return;
                default:
                    if (this.mode != mode && this instanceof Unit) {
                        Unit unit = (Unit)this;
                        unit.actionTimer = 500;
                        unit.castTimer = unit.actionTimer + unit.getProgress();
                    }
                    break;
                }
                break;
            case 12:
                if (this.mode != mode) {
                    // Unlike the 11/13/14 branch, this casts without checking, so only Units
                    // should enter mode 12.
                    Unit unit = (Unit)this;
                    unit.actionTimer = 500;
                    unit.castTimer = unit.actionTimer + unit.getProgress();
                }
                break;
            case MODE_ACTIVE:
                // MODE_ACTIVE is stored as 3, a mode that update turns into 0 once the animations
                // end.
                mode = 3;
                switch (kind) {
                case TYPE_LOCATION: {
                    flags &= ~(DF_PICKUP | DF_MOBILE);
                    flags |= DF_SOLID;
                    // Opens the passage in the active map's opacity grid. The cell three tiles
                    // ahead along facing is rounded to the grid size from mapStats[8] and
                    // mapStats[9]. The wall bit (16 << side) facing back is cleared there, and the
                    // matching bit on the neighbouring cell is cleared too. Example: facing 0
                    // clears bit 64 on the cell and bit 16 on the neighbour in direction 2.
                    int[][] opacity = (int[][])GameMap.mapData[GameMap.activeSlot][8];
                    if (opacity != null) {
                        int tileWidth = GameMap.mapStats[8];
                        int tileHeight = GameMap.mapStats[9];
                        int offsetTileX = (tileX + GameMap.dirDx(facing) * 3 + tileWidth / 2) / tileWidth;
                        int offsetTileY = (tileY + GameMap.dirDy(facing) * 3 + tileHeight / 2) / tileHeight;
                        int reverseFacing = (facing + 2) % 4;
                        opacity[offsetTileY][offsetTileX] &= ~(16 << reverseFacing);
                        opacity[offsetTileY + GameMap.dirDy(reverseFacing)][offsetTileX + GameMap.dirDx(reverseFacing)] &= ~(16 << facing);
                        // Visibility is recomputed from the player's tile and the cached map image
                        // is dropped, so the opened wall shows up.
                        GameMap.updateVisibility(GameData.player.tileX, GameData.player.tileY);
                    }
                    GameMap.mapImage = null;
                    break;
                }
                default:
                    break;
                }
                if (typeIndex != -1) {
                    int effectId = GameData.getModelValue(typeIndex, 15);
                    if (effectId != -1) {
                        SoundManager.play(effectId);
                    }
                }
                break;
            default:
                break;
            }
            this.mode = mode;
            refreshFrames();
        }
    }

    public void setFacing(byte direction) {
        if (facing != direction) {
            facing = direction;
            refreshFrames();
        }
    }

    /**
     * subtype comes from model value 4 and the base sprite and frame from values 0 and 2.
     * refreshFrames then replaces the slots with rule-driven frames when the model has indices.
     * updateBounds needs typeIndex to be a valid model.
     */
    public void setModel(int index) {
        typeIndex = (byte)index;
        subtype = (short)GameData.getModelValue(index, 4);
        int sprite = GameData.getModelValue(index, 0);
        flags &= ~DF_PARAM_SPRITE;
        if (sprite != -1) {
            setSprite(sprite, GameData.getModelValue(index, 2));
        }
        refreshFrames();
        updateBounds();
    }

    public void setRadius(int radius) {
        // radius is given without the four fractional bits. Example: radius 12 becomes 192, a
        // 384-unit square centred on the position.
        radius <<= 4;
        top = posY - radius;
        left = posX - radius;
        right = posX + radius;
        bottom = posY + radius;
    }

    public void updateBounds() {
        // Model values 7 and 8 give the box offset from the position, and 9 and 10 give its width
        // and height.
        int x1 = GameMap.pixelToFixed(GameData.getModelValue(typeIndex, 7) * 24 / 24);
        int y1 = GameMap.unitToFixed(GameData.getModelValue(typeIndex, 8) * 24 / 24);
        int x2 = GameMap.pixelToFixed(GameData.getModelValue(typeIndex, 9) * 24 / 24);
        int y2 = GameMap.unitToFixed(GameData.getModelValue(typeIndex, 10) * 24 / 24);
        top = posY + y1;
        left = posX + x1;
        right = posX + x1 + x2;
        bottom = posY + y1 + y2;
    }

    public void setSprite(int sprite, int frame) {
        // An item given frame -1 keeps its sprite in param with no effects array, so getSprite and
        // paint read param instead.
        if (frame == -1 && kind == TYPE_ITEM) {
            flags |= DF_PARAM_SPRITE;
            param = sprite;
            timer = 0;
            effects = null;
        } else {
            setSpriteSlot(sprite, frame);
        }
    }

    public void setSpriteSlot(int sprite, int frame) {
        // Reuses a single six-short slot when one exists; a multi-slot array from refreshFrames is
        // replaced.
        if (effects == null || effects.length != 6) {
            effects = new short[6];
        }
        Gfx.playAnimation(effects, 0, frame);
        effects[3] = (short)((sprite >>> 0) & 0xffff);
        // With frame -1, the high 16 bits of sprite go into word 4, so a packed 32-bit value
        // splits into the sprite and frame that paint draws.
        if (frame == -1) {
            effects[4] = (short)((sprite >>> 16) & 0xffff);
        }
        flags &= ~DF_PARAM_SPRITE;
    }

    public int getSprite() {
        // The effects array takes precedence; param is used only when there are no slots.
        if (effects != null) {
            return effects[3];
        }

        if ((flags & DF_PARAM_SPRITE) != 0) {
            return param;
        }

        return -1;
    }

    /**
     * Treats (x, y) as the start and (width, height) as the offset of a segment, and checks it
     * against each box edge by solving both line parameters scaled to 0..1000. Parallel edges are
     * skipped, and a segment lying wholly inside the box crosses no edge. Example: a box 0..100
     * and the segment (-50, 50) + (100, 0) against the left edge gives d1 = -10000, t1 = 500 and
     * t2 = 500, so it returns true.
     */
    public boolean crossesRect(int x, int y, int width, int height) {
        for (int d = 4, l1x, l1y, l1dx, l1dy; --d >= 0; ) {
            switch (d) {
            case 0:
                l1x = left;
                l1y = top;
                l1dx = right - left;
                l1dy = 0;
                break;
            case 1:
                l1x = right;
                l1y = top;
                l1dx = 0;
                l1dy = bottom - top;
                break;
            case 2:
                l1x = left;
                l1y = bottom;
                l1dx = right - left;
                l1dy = 0;
                break;
            case 3:
                l1x = left;
                l1y = top;
                l1dx = 0;
                l1dy = bottom - top;
                break;
            default:
                throw new RuntimeException();
            }

            int d1 = height * l1dx - width * l1dy;
            if (d1 == 0) {
                continue;
            }

            int t1 = 1000 * ((l1y - y) * l1dx - (l1x - x) * l1dy) / d1;
            if (t1 < 0 || t1 > 1000) {
                continue;
            }

            int t2 = 1000 * ((l1y - y) * width - (l1x - x) * height) / d1;
            if (t2 < 0 || t2 > 1000) {
                continue;
            }

            return true;
        }

        return false;
    }

    public boolean overlaps(GameObject other) {
        // Both objects must share at least one of DF_EFFECT and DF_COLLIDABLE. Boxes that only
        // touch at an edge do not count because every comparison is strict.
        if ((other.flags & flags & (DF_EFFECT | DF_COLLIDABLE)) != 0 && other.bottom > top && other.right > left && other.left < right && other.top < bottom) {
            return true;
        }

        return false;
    }

    /**
     * Event 0 is contact, 1 is player use, 2 and 3 are hits, and 4 pushes a pushable target and
     * then falls through to the hit handling. The result starts true and is set false for the
     * pairs listed below.
     */
    public boolean handleEvent(int event, GameObject other) {
        boolean consumed = true;
        switch (event) {
        case 0:
            switch (kind) {
            case TYPE_PLAYER:
                switch (other.kind) {
                case TYPE_DOOR:
                    // Touching a door starts the script whose id is stored in the door's timer,
                    // but only while the boxes do not overlap.
                    if (!overlaps(other)) {
                        ScriptRuntime.startScript(other.timer, other);
                    }
                    consumed = false;
                    break;
                case TYPE_BODY: {
                    Vector loot = ((Container)other).getLoot();
                    // Walking backwards lets removeElementAt drop taken items without skipping
                    // any. A body left empty fires event 5 and is removed.
                    for (int i = loot.size(); --i >= 0; ) {
                        SaveState item = (SaveState)loot.elementAt(i);
                        if (((Unit)this).addItem(item)) {
                            GameData.addFloatingText(item.label, other.posX, other.posY, Gfx.getIntEntry(30), Gfx.getIntEntry(31));
                            loot.removeElementAt(i);
                        }
                    }
                    if (loot.size() == 0) {
                        other.onEvent(5);
                        GameData.removeObject(other);
                    }
                    consumed = false;
                    break;
                }
                default:
                    break;
                }
                break;
            case TYPE_ALLY: {
                Unit u = (Unit)this;
                switch (other.kind) {
                case TYPE_DOOR:
                case TYPE_BODY:
                    consumed = false;
                    break;
                default:
                    break;
                }
                // An ally in state 11 or 12 knocks the player back by 384 and delays it by 2000.
                switch (u.state) {
                case 11:
                case 12:
                    switch (other.kind) {
                    case TYPE_PLAYER: {
                        Unit target = (Unit)other;
                        target.pushAway(this, 384);
                        target.setDelay(2000);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                break;
            }
            case TYPE_PROJECTILE:
                // A projectile ignores its owner and acts only on targets of a different kind from
                // the owner; a same-kind target leaves the result true.
                if (owner == other) {
                    consumed = false;
                    break;
                }
                if (owner.kind != other.kind) {
                    switch (other.kind) {
                    case TYPE_DOOR:
                    case TYPE_BODY:
                    case TYPE_COLLISION_TRIGGER:
                        consumed = false;
                        break;
                    default:
                        // A non-collidable target turns off the projectile's DF_EFFECT and lets it
                        // pass. Otherwise the result is whether the weapon effect applied, meaning
                        // it did not return -1.
                        if ((other.flags & DF_COLLIDABLE) == 0) {
                            flags &= ~DF_EFFECT;
                            consumed = false;
                            break;
                        }
                        consumed = SkillData.applyWeaponEffect((Unit)owner, other, this, param) != -1;
                        break;
                    }
                }
                break;
            case TYPE_SPREAD_SHOT:
                // A spread shot deals no damage on contact; it only passes through non-collidable
                // targets here and applies its effect through the hit events after landing.
                if (owner == other) {
                    consumed = false;
                    break;
                }
                if (owner.kind != other.kind) {
                    switch (other.kind) {
                    case TYPE_DOOR:
                    case TYPE_BODY:
                    case TYPE_COLLISION_TRIGGER:
                        consumed = false;
                        break;
                    default:
                        if ((other.flags & DF_COLLIDABLE) == 0) {
                            flags &= ~DF_EFFECT;
                            consumed = false;
                        }
                        break;
                    }
                }
                break;
            default:
                switch (other.kind) {
                case TYPE_DOOR:
                    consumed = false;
                    break;
                default:
                    break;
                }
                break;
            }
            break;
        case 1:
            consumed = false;
            if (kind == TYPE_PLAYER) {
                // Only the player can use objects; the result is the target's interact result.
                consumed |= other.interact();
            }
            break;
        case 4:
            // No break, so event 4 also runs the hit handling for events 2 and 3.
            if ((other.flags & DF_PUSHABLE) != 0) {
                other.pushAway(this, 192);
            }
        case 2:
        case 3:
            switch (kind) {
            case TYPE_PLAYER:
            case TYPE_ALLY:
                if (other.kind != kind) {
                    Unit u = (Unit)this;
                    SkillData.applyWeaponEffect(u, other, null, u.currentSkill);
                }
                break;
            case TYPE_TIMED_EXPLOSION:
                try {
                    // Record 4 holds the fuse range in bytes 0 and 1, the damage range in bytes 2
                    // and 3, and the radius in byte 5. The other two bytes are skipped here.
                    DataInputStream input = findRecord(4);
                    if (input != null) {
                        input.readByte();
                        input.readByte();
                        int minDamage = input.readByte();
                        int maxDamage = input.readByte();
                        input.readByte();
                        input.readByte();
                        other.takeHit(null, AppUtil.randomRange(minDamage, maxDamage), 0, false, true);
                    }
                } catch (Throwable e) {
                    HG.logError(e, "GameObject.onCollision");
                }
                break;
            case TYPE_SPREAD_SHOT:
                if (owner != other && other.kind != owner.kind) {
                    SkillData.applyWeaponEffect((Unit)owner, other, this, param);
                    if (other.kind == TYPE_PLAYER) {
                        GameMap.addShake(1, 2000);
                    }
                }
                break;
            case TYPE_SHIELD:
                // Hits are skipped only when a non-player owner shares the target's kind; a null
                // owner is passed on as a null hitter.
                if (owner != null && owner.kind == other.kind && owner.kind != TYPE_PLAYER) {
                    break;
                }
                other.takeHit((Unit)owner, 5, 5, false, false);
                break;
            case TYPE_FROST_BOMB:
                if (owner != null && owner.kind == other.kind && owner.kind != TYPE_PLAYER) {
                    break;
                }
                other.takeHit((Unit)owner, 5, 4, false, false);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        return consumed;
    }

    /**
     * Returns -1 when the hit is ignored (dead, invulnerable or resisted), 0 when nothing is left
     * to damage or the target is finished, and otherwise the hp from applyDamage.
     */
    public int takeHit(Unit hitter, int damage, int element, boolean mitigation, boolean counter) {
        if (mode == MODE_DEAD) {
            return -1;
        }
        if ((flags & DF_INVULNERABLE) != 0) {
            return -1;
        }
        try {
            DataInputStream input = findRecord(6);
            if (input != null) {
                // Record 6 is a short count followed by (element, chance, percent) byte triples.
                // Every triple matching the element applies in turn. Example: chance 100 and
                // percent 25 turn damage 40 into 30. With chance 30, rolls of 30 to 99 cancel the
                // hit.
                for (int i = input.readShort(); --i >= 0; ) {
                    int dmgType = input.readByte();
                    int chance = input.readByte();
                    int value = input.readByte();
                    if (dmgType == element) {
                        if (chance < 100 && AppUtil.randomBelow(100) >= chance) {
                            return -1;
                        }
                        damage = damage * (100 - value) / 100;
                    }
                }
            }
        } catch (IOException e) {
            HG.logError(e, "GameObject.hit(" + hitter + ", " + damage + ", " + element + ", " + mitigation + ", " + counter + ")");
        }

        if (damage <= 0) {
            return 0;
        }
        int hp = applyDamage(hitter, damage, element, mitigation, counter);
        switch (kind) {
        case TYPE_TIMED_EXPLOSION:
            // An element-0 hit sets the fuse to 1, so the next update's subtraction of 100 sets it
            // off.
            if (element == 0) {
                timer = 1;
            }
            break;
        default:
            break;
        }
        if (hp <= 0) {
            return 0;
        }

        // Hit effects by element: 1 and 4 use the model's effect (values 5 and 6); 2 uses a fixed
        // sprite raised by the hitter's stat, so it needs a non-null hitter; other elements use
        // the model effect only when it is 143.
        if (typeIndex != -1) {
            switch (element) {
            case 1:
            case 4: {
                int hitFxId = GameData.getModelValue(typeIndex, 5);
                if (hitFxId != -1) {
                    GameObject effect = new GameObject(TYPE_EFFECT);
                    effect.setPosition(posX, posY);
                    effect.setSprite(hitFxId, GameData.getModelValue(typeIndex, 6));
                    GameData.addObject(effect);
                }
                break;
            }
            case 2: {
                GameObject effect = new GameObject(TYPE_EFFECT);
                effect.setPosition(posX, posY);
                effect.setSprite(147, 286);
                effect.altitude = GameData.getStat(hitter.typeIndex, 3, hitter.facing, 2);
                effect.altitude <<= 4;
                GameData.addObject(effect);
                break;
            }
            default: {
                int hitFxId = GameData.getModelValue(typeIndex, 5);
                switch (hitFxId) {
                case 143:
                    GameObject effect = new GameObject(TYPE_EFFECT);
                    effect.setPosition(posX, posY);
                    effect.setSprite(hitFxId, GameData.getModelValue(typeIndex, 6));
                    GameData.addObject(effect);
                    break;
                default:
                    break;
                }
                break;
            }
            }
        }

        return hp;
    }

    /**
     * Here only DF_MARKED objects respond: a timed explosion's fuse goes to 1, and anything else
     * gets event 2. The full damage is returned as the remaining value; unmarked objects return 0.
     */
    public int applyDamage(Unit hitter, int damage, int element, boolean mitigation, boolean counter) {
        if ((flags & DF_MARKED) != 0) {
            switch (kind) {
            case TYPE_TIMED_EXPLOSION:
                timer = 1;
                break;
            default:
                onEvent(2);
                break;
            }
            return damage;
        }

        return 0;
    }

    /**
     * Runs the kind-specific use action, then always dispatches event 1; the non-short-circuit |
     * ensures onEvent(1) runs even when scripted is already true.
     */
    public boolean interact() {
        boolean scripted = false;
        Outer:
        switch (kind) {
        case TYPE_CHEST:
        case TYPE_BODY: {
            // A marked chest or body passes the use on to the player's input handler and skips the
            // loot transfer.
            if ((flags & DF_MARKED) != 0) {
                GameData.player.handleInput(0, -1);
                scripted = true;
                break;
            }
            // Mode 8 opens the container and fires event 4 before the loot is handed over. An
            // explored container is left alone.
            switch (mode) {
            case 8:
                setMode(MODE_ACTIVE);
                onEvent(4);
                break;
            case MODE_EXPLORED:
                break Outer;
            default:
                break;
            }
            Vector loot = ((Container)this).getLoot();
            if (loot != null && loot.size() > 0) {
                for (int i = loot.size(); --i >= 0; ) {
                    SaveState item = (SaveState)loot.elementAt(i);
                    if (GameData.player.addItem(item)) {
                        GameData.addFloatingText(item.label, posX, posY, Gfx.getIntEntry(30), Gfx.getIntEntry(31));
                        loot.removeElementAt(i);
                    }
                }
            }

            if (loot == null || loot.size() == 0) {
                // An emptied container loses DF_MOBILE, and every use sets DF_SOLID.
                flags &= ~DF_MOBILE;
            }
            flags |= DF_SOLID;
            scripted = true;
            break;
        }
        case TYPE_LOCATION:
            switch (mode) {
            case 8:
                setMode(MODE_ACTIVE);
                scripted = true;
                break;
            case MODE_EXPLORED: {
                // timer holds the key id; 0 needs no key. A key counts when a player item has
                // values[8] == 2 and values[11] equal to it. Without one, a red floating text
                // built from the Language string at 65552 + key is shown and the location stays
                // shut.
                int key = timer;
                boolean found = false;
                if (key != 0) {
                    for (int i = GameData.player.items.size(); --i >= 0; ) {
                        SaveState effect = (SaveState)GameData.player.items.elementAt(i);
                        if (effect.values[8] == 2 && effect.values[11] == key) {
                            found = true;
                            break;
                        }
                    }
                }
                if (key != 0 && !found) {
                    Hashtable replacements = new Hashtable();
                    replacements.put("name", Language.getString(65552 + key));
                    GameData.addFloatingText(Language.expandPlaceholders(Language.getString(65568), replacements), posX, posY, 0xff0000, 0x800000);
                } else {
                    setMode(MODE_ACTIVE);
                    onEvent(3);
                }
                scripted = true;
                break;
            }
            default:
                break;
            }
            break;

        case TYPE_WORLD_TRANSITION:
            GameFlow.openObjectMenu(this);
            // The transition starts only on the first use; the DF_ACTIVATED bit blocks later ones,
            // while the menu and sound still run every time.
            if ((flags & DF_ACTIVATED) == 0) {
                flags |= DF_ACTIVATED;
                HG.beginTransition(2, -1);
            }
            SoundManager.play(33);
            scripted = true;
            break;

        default:
            switch (mode) {
            case 8:
                setMode(MODE_ACTIVE);
                scripted = true;
                break;
            default:
                break;
            }
            break;
        }

        return scripted | onEvent(1);
    }

    /**
     * A scripted object looks up record 5: a short count followed by (event, script id) byte
     * pairs, where the first pair matching the event starts its script. Event 2 then either arms a
     * timed explosion or kills the object. The result is true if a script started or the object
     * died.
     */
    public boolean onEvent(int event) {
        boolean scripted = false;
        if ((flags & DF_SCRIPTED) != 0) {
            try {
                DataInputStream input = findRecord(5);
                if (input != null) {
                    for (int i = input.readShort(); --i >= 0; ) {
                        int recordEvent = input.readByte();
                        int scriptId = input.readByte();
                        if (event == recordEvent) {
                            ScriptRuntime.startScript(scriptId, this);
                            scripted = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                HG.logError(e, toString() + ".onEvent(" + event + ")#parse event table");
            }
        }
        switch (event) {
        case 2:
            try {
                DataInputStream input = findRecord(4);
                // With an explosion record the object becomes a timed explosion, its fuse set to
                // 1000 times a random value from the range in bytes 0 and 1. The break skips the
                // death below, so the object stays alive until it detonates.
                if (input != null) {
                    setKind(TYPE_TIMED_EXPLOSION);
                    timer = 1000 * AppUtil.randomRange(input.readByte(), input.readByte());
                    break;
                }
            } catch (IOException e) {
                HG.logError(e, toString() + ".onEvent(" + event + ")#onDeath");
            }
            setMode(MODE_DEAD);
            scripted = true;
            break;
        default:
            break;
        }
        return scripted;
    }

    /**
     * Advances every slot once; load repeats this until hasEffects reports every slot idle.
     */
    public final void clearEffects() {
        if (effects != null) {
            int length = effects.length;
            while ((length -= 6) >= 0) {
                Gfx.advanceAnimation(effects, length + 0);
            }
        }
    }

    public final boolean hasEffects() {
        if (effects != null) {
            int length = effects.length;
            while ((length -= 6) >= 0) {
                // A slot counts as busy while its word 0 is not -1.
                if (effects[length + 0] == -1) {
                    continue;
                }
                return true;
            }
        }

        return false;
    }

    public final void update() {
        // Modes 2 and 3 only wait for the animations to end, then drop to 1 or 0, and no per-kind
        // logic runs while the object is in either mode.
        switch (mode) {
        case 2:
            if (!hasEffects()) {
                setMode((byte)1);
            }
            return;
        case 3:
            if (!hasEffects()) {
                setMode((byte)0);
            }
            return;
        default:
            switch (kind) {
            case TYPE_ITEM:
                // An item drifts by its push velocity, which shrinks by 1 toward zero on each
                // update and is zeroed by a blocked move. Example: pushX 3 moves 3, then 2, then
                // 1, and once both are zero DF_SOLID is cleared.
                if (pushX == 0 && pushY == 0) {
                    flags &= ~DF_SOLID;
                    break;
                }
                if (!move(pushX, pushY)) {
                    pushX = 0;
                    pushY = 0;
                }
                if (pushX < 0) {
                    pushX++;
                }
                if (pushX > 0) {
                    pushX--;
                }
                if (pushY < 0) {
                    pushY++;
                }
                if (pushY > 0) {
                    pushY--;
                }
                break;
            case TYPE_PLAYER: {
                Unit u = (Unit)this;
                u.updateActions();
                u.regenerate();
                break;
            }
            case TYPE_ALLY: {
                Unit u = (Unit)this;
                u.think();
                u.updateActions();
                break;
            }
            case TYPE_CHEST:
            case TYPE_BODY:
                // An empty body is removed; every empty container fires event 5, and DF_SOLID is
                // cleared on each update.
                if (((Container)this).getLoot().size() == 0) {
                    switch (kind) {
                    case TYPE_BODY:
                        GameData.removeObject(this);
                        break;
                    default:
                        break;
                    }
                    onEvent(5);
                }
                flags &= ~DF_SOLID;
                break;
            case TYPE_LOCATION:
                if (effects == null) {
                    GameData.removeObject(this);
                    break;
                }
                // A location whose first slot is idle stops colliding, and it is removed once that
                // slot also has no sprite.
                if (effects[0] == -1) {
                    if (effects[3] == -1) {
                        GameData.removeObject(this);
                        break;
                    }
                    flags &= ~(DF_EFFECT | DF_COLLIDABLE);
                }
                break;
            case TYPE_TIMED_EXPLOSION:
                // Fuse phase. Example: timer 3000 lasts 30 updates and spawns a rising effect each
                // time the remaining value is a multiple of 500, offset right by up to 191 and
                // raised 384 to 575.
                if (timer >= 0) {
                    if ((timer -= 100) <= 0) {
                        // When the fuse runs out, the sprite switches to the one from record 4 (or
                        // the default when it is -1), the model is dropped, and the object stops
                        // colliding. The next update finds timer at -1 and detonates.
                        timer = -1;
                        try {
                            DataInputStream input = findRecord(4);
                            if (input != null) {
                                input.readByte();
                                input.readByte();
                                input.readByte();
                                input.readByte();
                                input.readByte();
                                input.readByte();
                                short databaseId = input.readShort();
                                short maskSpriteId = input.readShort();
                                input.readShort();
                                typeIndex = -1;
                                effects = null;
                                if (databaseId != -1) {
                                    setSprite(databaseId, maskSpriteId);
                                } else {
                                    setSprite(141, 280);
                                }
                            }
                        } catch (Throwable e) {
                            HG.logError(e, "GameObject.update()#TYPE_EXPLODING_OBJECT");
                        }
                        flags &= ~(DF_EFFECT | DF_COLLIDABLE | 0x04);
                        break;
                    }
                    if (timer % 500 == 0) {
                        GameObject effect = new GameObject(TYPE_EFFECT);
                        effect.setSprite(146, 285);
                        effect.setPositionFrom(this);
                        effect.posX += AppUtil.randomBelow(192);
                        effect.altitude = AppUtil.randomBelow(192) + 384;
                        GameData.addObject(effect);
                    }
                    break;
                }
                // first pass after the countdown: explode once
                if ((flags & 0x1000) == 0) {
                    flags |= 0x1000;
                    int radius = 16;
                    try {
                        DataInputStream input = findRecord(4);
                        if (input != null) {
                            input.skip(5L);
                            radius = input.readUnsignedByte();
                        }
                    } catch (Throwable e) {
                        HG.logError(e, "GameObject.update()#TYPE_EXPLODING_OBJECT");
                    }
                    GameMap.addShake(1, 500);
                    SoundManager.play(29);
                    GameData.addEffect(posX >> 4, posY >> 4, 142, 0, -1);
                    GameData.checkCollisions(this, 4, posX - radius * 384 / 16, posY - radius * 384 / 16, posX + radius * 384 / 16, posY + radius * 384 / 16);
                    break;
                }
                // After detonation the object lingers until its animations end, then removes
                // itself.
                if (!hasEffects()) {
                    flags &= ~DF_SOLID;
                    GameData.removeObject(this);
                }
                break;
            case TYPE_EFFECT:
                // An effect lives only while its first slot is still playing.
                if (effects != null && effects[0] != -1) {
                    break;
                }
                GameData.removeObject(this);
                break;
            case TYPE_PROJECTILE:
                switch (mode) {
                case MODE_DEAD:
                    // A dead projectile waits for its animations to finish before it is removed.
                    if (effects != null && hasEffects()) {
                        return;
                    }
                    GameData.removeObject(this);
                    return;
                default:
                    // Flight continues while moves succeed and either there is no range (timer <=
                    // 0, which is then left alone) or range remains after subtracting 100.
                    // Example: timer 300 flies on through 200 and 100 and stops when it reaches 0.
                    if (move(pushX, pushY) && (timer <= 0 || (timer -= 100) > 0)) {
                        return;
                    }
                    setMode(MODE_DEAD);
                    kind = TYPE_PROJECTILE;
                    flags = DF_SOLID;
                    GameData.removeObject(this);
                    return;
                }
            case TYPE_SPREAD_SHOT: {
                // timer holds the flight step in the high half and the flight length in the low half
                int msb = timer >> 16 & 0xffff;
                int lsb = timer >> 0 & 0xffff;
                int frames = lsb / 2;
                int p = GameData.getStat(owner.typeIndex, param, owner.facing, 2);
                int start = p - p * msb / lsb;
                altitude = start;
                for (int c = msb; --c >= 0; ) {
                    altitude += --frames * 2;
                }
                if (altitude < 0) {
                    altitude = 0;
                }
                altitude <<= 4;
                // The step is advanced and rewritten into the high half, keeping the length in the
                // low half.
                if (move(pushX, pushY) && msb < lsb) {
                    timer = msb + 1 << 16 | lsb;
                    break;
                }
                // These bits are in force for the checkCollisions call on the shield path; either
                // setKind call below then resets flags to DF_SOLID.
                flags |= DF_PICKUP | DF_EFFECT | DF_COLLIDABLE;
                // On landing there is a one-in-two chance of a frost bomb. Otherwise event 3 is
                // sent within 192 and the shot becomes a shield placed on layer 0 at ground level.
                if (AppUtil.randomBelow(2) == 0) {
                    setKind(TYPE_FROST_BOMB);
                    SoundManager.play(20);
                    GameObject object = new GameObject(TYPE_EFFECT);
                    object.setSprite(154, 296);
                    object.setPositionFrom(this);
                    GameData.addObject(object);
                    break;
                }
                GameData.checkCollisions(this, 3, posX - 192, posY - 192, posX + 192, posY + 192);
                setKind(TYPE_SHIELD);
                setSprite(151, 290);
                layer = 0;
                altitude = 0;
                GameObject object = new GameObject(TYPE_EFFECT);
                object.setSprite(141, 280);
                object.setPositionFrom(this);
                // The effect is offset against sprite 141's values 5 and 6 with the fractional
                // bits added.
                object.move(-Gfx.getSpriteValue(141, 5) << 4, -Gfx.getSpriteValue(141, 6) << 4);
                GameData.addObject(object);
                SoundManager.play(19);
                break;
            }
            case 16:
                if (distanceSqTile(GameData.player) < 25) {
                    GameData.removeObject(this);
                }
                break;
            case TYPE_SHIELD:
                // A shield sends event 3 within 192 every tenth update and, when its time runs
                // out, turns into an effect that removes itself once the closing animation ends.
                if ((timer -= 100) <= 0) {
                    setKind(TYPE_EFFECT);
                    setSprite(151, 291);
                    break;
                }
                if (timer % 1000 == 0) {
                    GameData.checkCollisions(this, 3, posX - 192, posY - 192, posX + 192, posY + 192);
                }
                break;
            case TYPE_FROST_BOMB:
                if ((timer -= 100) <= 0) {
                    GameData.removeObject(this);
                    break;
                }
                // A frost bomb sends event 3 within 384 every tenth update and, every fifth,
                // places an effect at a random offset from -384 to 383 on each axis unless the
                // tile there is locked.
                if (timer % 1000 == 0) {
                    GameData.checkCollisions(this, 3, posX - 384, posY - 384, posX + 384, posY + 384);
                }
                if (timer % 500 == 0) {
                    int x = posX + AppUtil.randomBelow(768) - 384;
                    int y = posY + AppUtil.randomBelow(768) - 384;
                    if (!GameMap.isTileLocked(GameMap.pixelToTileX(x), GameMap.pixelToTileY(y))) {
                        GameObject effect = new GameObject(TYPE_EFFECT);
                        effect.setSprite(150, 289);
                        effect.setPosition(x, y);
                        GameData.addObject(effect);
                    }
                }
                break;
            case TYPE_COLLISION_TRIGGER:
                // Fires once the tile under the trigger has flag 0x40, starting the script whose
                // id is in timer, and then removes itself.
                if ((GameMap.tileFlags[tileY][tileX] & 0x40) != 0) {
                    ScriptRuntime.startScript(timer, this);
                    GameData.removeObject(this);
                }
                break;
            default:
                break;
            }
            return;
        }
    }

    /**
     * Each model index word carries a facing mask in bits 8 to 11, a layer in bits 12 to 15 and a
     * default reference id in the low byte. Slot i of effects belongs to index i. A slot whose
     * facing bit is missing, or that matches no rule, is cleared to state -1 and sprite -1.
     */
    public void refreshFrames() {
        if (typeIndex != -1 && GameData.modelIndices[typeIndex].length > 0) {
            short[] indices = GameData.modelIndices[typeIndex];
            short[] specificRules = GameData.modelPolygons[typeIndex];
            short[] globalRules = GameData.modelPolygons[0];
            if (effects == null || effects.length != indices.length * 6) {
                effects = new short[indices.length * 6];
            }
            // The current mode becomes a single bit matched against each rule's mask. Example:
            // mode 3 gives 8, and MODE_EXPLORED 24 gives the same bit as mode 8.
            short mode = (short)(1 << (this.mode & 0xf));
            InnerLoop:
            for (int i = indices.length; --i >= 0; ) {
                short spriteId = indices[i];
                if ((spriteId & 1 << facing << 8) != 0) {
                    int layerId = (spriteId >>> 12) & 0xf;
                    int refId = -1;
                    int slot = 0;
                    // A palette entry for the layer can replace the reference id and pick an entry
                    // in the rule's sprite list; layer 15 and the value 255 keep the default.
                    if (palette != null && layerId != 15) {
                        if ((refId = (palette[layerId] >>> 8) & 0xff) == 255) {
                            refId = -1;
                        } else {
                            slot = palette[layerId] & 0xff;
                        }
                    }
                    if (refId == -1) {
                        refId = spriteId & 0xff;
                    }
                    int key = refId << 8 | layerId;
                    Cycle2:
                    for (int cc = 0; cc < 2; cc++) {
                        short[] polys = cc == 0? specificRules: globalRules;
                        // Rules are key, mode mask, four per-facing states, a count n, then n
                        // sprite ids, so each rule is n + 7 shorts long. Model-specific rules are
                        // searched first and the global list at index 0 after them. A matching
                        // rule with state -1 for the facing stops the search and clears the slot.
                        for (int rr = 0; rr < polys.length; rr += polys[rr + 6] + 7) {
                            if (polys[rr + 0] == key && (polys[rr + 1] & mode) == mode) {
                                short stateId = polys[rr + 2 + facing];
                                if (stateId == -1) {
                                    break Cycle2;
                                }
                                int offset = i * 6;
                                Gfx.playAnimation(effects, offset, stateId);
                                // The sprite is taken from the rule only when the palette slot is
                                // within the rule's count; otherwise the slot keeps whatever
                                // sprite it already had.
                                if (slot < polys[rr + 6]) {
                                    effects[offset + 3] = polys[rr + 7 + slot];
                                }
                                continue InnerLoop;
                            }
                        }
                    }
                }
                Gfx.playAnimation(effects, i * 6, -1);
                effects[i * 6 + 3] = -1;
            }
        }
    }

    /**
     * Writes the per-kind state and returns false for the cases that write nothing. Models 19 to
     * 21 store only their mode; other units store health and, while alive, their tile as single
     * bytes.
     */
    public boolean save(DataOutputStream output) throws IOException {
        switch (kind) {
        case TYPE_ALLY:
        case TYPE_ENEMY: {
            Unit u = (Unit)this;
            switch (typeIndex) {
            case 19:
            case 20:
            case 21:
                output.writeByte(u.mode);
                break;
            default:
                output.writeShort(u.health);
                if (u.health > 0) {
                    output.writeByte(tileX);
                    output.writeByte(tileY);
                }
                break;
            }
            break;
        }

        case TYPE_DOOR:
            if ((flags & (DF_EFFECT | DF_COLLIDABLE)) == 0) {
                return false;
            }
            break;

        case TYPE_CHEST:
        case TYPE_BODY:
            switch (mode) {
            case 0:
            case 1:
            case 3:
            case MODE_ACTIVE: {
                Vector value = ((Container)this).getLoot();
                output.writeByte(value.size());
                for (int i = 0; i < value.size(); i++) {
                    SaveState item = (SaveState)value.elementAt(i);
                    item.save(output);
                }
                break;
            }
            default:
                // -1 is written for containers in other modes and reads back as 255 in load, which
                // leaves the loot untouched.
                output.writeByte(-1);
                break;
            }
            break;

        case TYPE_LOCATION:
            switch (mode) {
            case 8:
            case MODE_EXPLORED:
                output.writeByte(timer);
                break;
            default:
                return false;
            }
            break;

        case TYPE_WORLD_TRANSITION:
            // Stores the top byte of flags, which includes DF_ACTIVATED.
            output.writeByte(flags >>> 24 & 0xff);
            break;

        case TYPE_COLLISION_TRIGGER:
            if ((flags & DF_SOLID) == 0) {
                return false;
            }
            break;

        default:
            break;
        }

        return true;
    }

    /**
     * Written x then y; loadPosition reads them back in the same order.
     */
    public void savePosition(DataOutputStream output) throws IOException {
        output.writeInt(posX);
        output.writeInt(posY);
    }

    /**
     * Reverses save: active means a saved record is present and is read, and the return value
     * mirrors save's. A health of 0 loads as gone. Otherwise the tile is restored as unsigned
     * bytes before the unit's state is refreshed.
     */
    public boolean load(DataInputStream input, boolean active) throws IOException {
        switch (kind) {
        case TYPE_ITEM:
            if (!active) {
                return false;
            }
            break;

        case TYPE_ALLY:
        case TYPE_ENEMY:
            if (active) {
                Unit u = (Unit)this;
                switch (typeIndex) {
                case 19:
                case 20:
                case 21:
                    byte mode = input.readByte();
                    u.updateState();
                    switch (mode) {
                    case MODE_DEAD:
                        u.setMode(MODE_DEAD);
                        u.flags &= ~DF_SOLID;
                        return true;
                    default:
                        return true;
                    }
                default:
                    if ((u.health = input.readShort()) == 0) {
                        return false;
                    }
                    u.setTile(input.readUnsignedByte(), input.readUnsignedByte());
                    u.updateState();
                    return true;
                }
            }
            return false;

        case TYPE_DOOR:
            if (!active) {
                flags &= ~DF_EFFECT;
                return false;
            }
            break;

        case TYPE_CHEST:
        case TYPE_BODY:
            if (active) {
                int value = input.readUnsignedByte();
                if (value != 255) {
                    Container c = (Container)this;
                    // A count of 255 keeps the existing loot; any other count rebuilds the list
                    // from the stream and marks the container as opened.
                    c.loot = new Vector();
                    for (int i = value; --i >= 0; ) {
                        c.loot.addElement(ItemTable.readItem(input));
                    }
                    if (c.loot.size() == 0) {
                        c.flags &= ~DF_MOBILE;
                    }
                    c.setMode(MODE_ACTIVE);
                }
                break;
            }
            return false;

        case TYPE_LOCATION:
            if (!active) {
                // Opens the location, stops its collision and advances its animations until every
                // slot is idle, so it appears already opened.
                setMode(MODE_ACTIVE);
                flags &= ~(DF_EFFECT | DF_COLLIDABLE);
                while (hasEffects()) {
                    clearEffects();
                }
                break;
            }
            timer = input.readByte();
            break;

        case TYPE_WORLD_TRANSITION:
            // The byte's sign extension is harmless because shifting by 24 keeps only its low
            // eight bits, restoring bits 24 to 31.
            flags |= input.readByte() << 24;
            break;

        case TYPE_COLLISION_TRIGGER:
            if (!active) {
                flags &= ~DF_SOLID;
                return false;
            }
            break;

        default:
            break;
        }
        return true;
    }

    public void loadPosition(DataInputStream input) throws IOException {
        // Goes through setPosition so the tile, box and cellKey are rebuilt; Java evaluates the
        // arguments left to right, so x is read before y.
        setPosition(input.readInt(), input.readInt());
    }

    public final void paint(Graphics g) {
        if (drawn) {
            return;
        }
        drawn = true;
        // A blinking object is hidden whenever bit 9 of the frame counter is clear.
        if ((flags & DF_BLINK) != 0 && ((HG.frameCount >> 9) & 1) == 0) {
            return;
        }
        int x = GameMap.toScreenX(posX);
        // Altitude is subtracted from y, so a higher object is drawn further up the screen.
        int y = GameMap.toScreenY(posY - altitude);
        switch (kind) {
        case TYPE_ALLY: {
            Unit u = (Unit)this;
            if (effects != null) {
                for (int i = effects.length; (i -= 6) >= 0; ) {
                    Gfx.drawSpriteAligned(g, x, y, effects[i + 3], effects[i + 4]);
                }
            }
            // The ally the player owns also gets a health bar 48 above its position, 20 pixels at
            // full health. Example: 30 of 60 health fills 10 pixels.
            if (this == GameData.player.owner) {
                g.setColor(0x000000);
                g.drawRect(x - 11, y + 0 - 48, 21, 3);
                g.setColor(0x800000);
                g.fillRect(x - 10, y + 0 - 48 + 1, 20, 2);
                g.setColor(0xff0000);
                g.fillRect(x - 10, y + 0 - 48 + 1, 20 * u.health / u.maxHealth, 2);
            }
            break;
        }
        default:
            if (effects != null) {
                for (int i = effects.length; (i -= 6) >= 0; ) {
                    Gfx.drawSpriteAligned(g, x, y, effects[i + 3], effects[i + 4]);
                }
                break;
            }
            // Without slots, an item whose sprite lives in param is drawn from its low and high
            // halves.
            if ((flags & DF_PARAM_SPRITE) != 0) {
                Gfx.drawSpriteAligned(g, x, y, param >>> 0 & 0xffff, param >>> 16 & 0xffff);
            }
            break;
        }
    }

    public String toString() {
        return super.toString();
    }
}
