/*
 * Routes HG's callbacks, each entry point switching on the current screen id, a load id, a command
 * id or a transition id. onBuildScreen prepares data for ids passed to HG.startLoading and returns
 * 12288 when a game was set up. Command 20 and two cheat codes pack a map spec and level into the
 * int that its case 3 unpacks. Input and commands mostly act on GameData.player and on the menu
 * atop HG's stack, whose user data carries the GameObject or script frame it serves. Painting
 * covers the game view, a tiled menu frame, transitions, a minimap cached in GameMap.mapImage and
 * loading screens.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-screen callbacks of {@link HG}: update, input, menu commands and painting,
 * each dispatching on the current screen or on the command id.
 */
public final class GameFlow {

    public static int reservedValue = 0;
    public static int reservedIndex = 0;
    public static int reservedCount = 0;
    public static int reservedFlags = 0;

    /** Per-frame update of the current screen. */
    public static void onTick() {
        // Screens 0, 1, 3, 6, 7, 9 and 10 run the live game world each tick, in a fixed order:
        // wave countdown, pending scripts, camera, view, target and ambient sound.
        switch (HG.getCurrentScreenId()) {
            case 0: case 1: case 3: case 6: case 7: case 9: case 10:
                // mapStats[24] is a countdown lowered by 100 per tick. For example, 250 gives 150,
                // 50, then -50, which is clamped to 0 and ends the wave on that third tick. A null
                // mapStats or a value of 0 skips the check, so endWave fires once per countdown.
                if (GameMap.mapStats != null && GameMap.mapStats[24] > 0 && (GameMap.mapStats[24] -= 100) <= 0) {
                    GameMap.mapStats[24] = 0; GameData.endWave();
                }
                ScriptRuntime.runPending();
                GameMap.updateCamera(false);
                GameData.updateView();
                GameData.updateTarget();
                GameData.tickAmbientSound();
                break;
            case 4: {
                // Screen 4 builds its menu here; leftKeyArg starts at 5 and the scan below may set
                // it to 4 or 5 by comparing record store timestamps.
                Menu m = Menu.create(65577, 9, 12);
                m.leftKeyArg = 5;
                {
                    // preselect the record store with the newest timestamp
                    long t = 0L;
                    // Only ids 4 and 5 are checked and a missing store is skipped, so with neither
                    // present leftKeyArg stays 5.
                    for (int i = 4; i <= 5; i++) {
                        if (AppUtil.recordStoreExists(i)) {
                            long t2 = 0;
                            try {
                                // Each store begins with a long timestamp followed by an int, and
                                // the int is read only to step past it. A read failure is logged
                                // and leaves t2 at 0, so the comparison below cannot pick that
                                // store.
                                DataInputStream d = AppUtil.openRecordStream(i);
                                t2 = d.readLong();
                                d.readInt();
                                d.close();
                            } catch (Throwable ex) {
                                HG.logError(ex, "onRun(State.PLAYER_DEAD) #read record store timestamp");
                            }
                            if (t2 > t) m.leftKeyArg = i;
                            t = (t2);
                        }
                    }
                }
            } break;
            // The equalizer mini-game owns screen 5 and advances itself each tick.
            case 5: EqualizerGame.update(); break;
            // Screen 8 is a timed message; once tickMessage reports it done, game screen 0 becomes
            // current again.
            case 8: if (GameData.tickMessage()) HG.setCurrentScreen(0); break;
            default: break;
        }
    }

    /** Opens the sound menu, with sound switched on or off depending on the intro flag. */
    public static void onAppStart() {
        // The intro flag picks command 18, which turns sound on, or command 19, which zeroes
        // options 4 and 5. Both then push menu 38.
        if (GameCanvas.introShown) {
            onCommand(18, 0);
        } else {
            onCommand(19, 0);
        }
    }

    /** Builds the screen for the given id; returns 12288 when a game was set up, else -1. */
    public static int onBuildScreen(int loadId, int loadArg) {
        switch (loadId) {
            // Load id 0 prepares shared tables, sprites flagged 16, string group 2 and sound 21,
            // then falls out to the common DataReader.clear and -1.
            case 0:
                GameData.loadTables();
                Gfx.setSpritesWithFlag(16, true); Language.setGroupLoaded(2, true); SoundManager.activate(21);
                break;
            case 1: {
                Menu.clearStateTable();
                // A loadArg of 1 starts on fixed map 0 with string group 6. Any other value builds
                // a random map, switches to groups 5 and 4 and sets learnedMask bits 0 and 1.
                if (loadArg == 1) {
                    GameMap.loadMap(1, 0); Language.setGroupLoaded(6, true); Language.setGroupLoaded(5, false); Language.setGroupLoaded(4, false);
                } else {
                    GameMap.createRandomMap(1, 0, 0, -1); Language.setGroupLoaded(6, false); Language.setGroupLoaded(5, true); Language.setGroupLoaded(4, true); GameData.player.learnedMask |= 1; GameData.player.learnedMask |= 2;
                }
                // Either way the player is reset for a fresh run (state 0, no quick slot, no
                // selected or used item, health 6 of 40) and saved to slot 5 before resources are
                // marked. Returning 12288 here skips the DataReader.clear at the end of the
                // method, as cases 2 to 4 also do.
                Language.loadAllGroups(); GameMap.setActiveMap(1, true); GameData.player.setState((byte) 0); Unit.quickSlotB = -1; MenuGrid.selectedItem = null; GameData.usedItem = null; GameData.player.health = 6; GameData.player.maxHealth = 40; GameData.saveGame(5); GameData.markUsedResources(); return 12288;
            }
            // Load id 2 resets sprite flags, reloads images and restores the saved game whose slot
            // is loadArg.
            case 2: Gfx.setSpritesWithFlag(-1, false); Gfx.setSpritesWithFlag(16, true); Gfx.reloadImages(false); Menu.clearStateTable(); GameData.loadGame(loadArg); GameData.markUsedResources(); return 12288;
            // Load id 3 unpacks loadArg as map spec in the low byte and level in bits 16 to 23.
            // For example, 131074 gives spec 2 and level 2. Command 20 and the two level cheat
            // codes produce this packing.
            case 3: Gfx.setSpritesWithFlag(-1, false); Gfx.setSpritesWithFlag(16, true); Gfx.reloadImages(false); Menu.clearStateTable(); Language.setGroupLoaded(6, false); Language.setGroupLoaded(5, true); Language.setGroupLoaded(4, true); Language.loadAllGroups(); GameMap.createRandomMap(1, loadArg & 255, loadArg >>> 16 & 255, -1); GameMap.setActiveMap(1, true); GameData.markUsedResources(); GameData.saveGame(5); return 12288;
            // Load id 4 loads map loadArg into slot 1 without touching sprites or string groups.
            case 4: GameMap.loadMap(1, loadArg); GameMap.setActiveMap(1, true); GameData.markUsedResources(); GameData.saveGame(5); return 12288;
            // Load id 6 only marks string group 2 as loaded; command 14 starts it when that group
            // is missing.
            case 6: Language.setGroupLoaded(2, true); break;
            case 7: MoreGames.reload(); break;
            default: break;
        }
        // Only ids that do not set up a game reach this line, so -1 reports that nothing was
        // built.
        DataReader.clear(); return -1;
    }

    /** Screen shown: switches the sound group; screen 6 plays group 1 unless both options are clear. */
    public static void onScreenShown(int loadId, int loadArg) {
        switch (loadId) {
            // Game loads (ids 1 to 5) drop the current sound group and let the map choose its own.
            case 1: case 2: case 3: case 4: case 5: SoundManager.switchGroup(-1); GameMap.updateSoundGroup(); break;
            case 6: if (HG.getOption(1) == 0 && HG.getOption(3) == 0) { } else { SoundManager.playGroup(1); } break;
            default: break;
        }
        DataReader.clear();
    }

    /** Screen pushed: the game screen makes the camera follow the player. */
    public static void onScreenPushed(int screenId, int previousScreen) {
        switch (screenId) {
            // This runs on every push of screen 0, so the camera follows the player whatever
            // target was set before.
            case 0: GameMap.followTarget = GameData.player; break;
            case 3: HG.scheduleCommand(1000, 12292); break;
            default: break;
        }
    }

    /** Screen hidden. */
    public static void onScreenHidden(int screenId, int nextScreen) {
        switch (screenId) {
            // The bars are cleared only when screen 5 hands over to a different screen, so a
            // switch from 5 to 5 keeps them.
            case 5: if (nextScreen != 5) EqualizerGame.clearBars(); break;
            case 8: GameData.clearMessage(); break;
            default: break;
        }
    }

    /** Menu command dispatch. */
    public static void onCommand(int cmd, int data) {
        switch (cmd) {
            // Commands 5 and 9 start load ids 1 and 2, whose setup is in onBuildScreen. Data
            // becomes loadArg: a value of 1 selects the fixed starting map for id 1, and for id 2
            // it is the save slot.
            case 5: HG.startLoading(1, data, 0); break;
            case 9: HG.startLoading(2, data, 0); break;
            case 10:
                // Command 10 saves to slot 4 first and then performs the same reset as command 12.
                GameData.saveGame(4); /* falls through */
            // The reset pops the current screen and pushes screen 38. Switching to sound group -1
            // first drops the current group before group 1 is selected.
            case 12: GameData.resetGame(); HG.popScreen(); HG.pushScreenById(38); SoundManager.switchGroup(-1); SoundManager.switchGroup(1); break;
            case 11: Menu.create(37, 10, 12); break;
            // The confirmation uses string 36 only when saveGame reports success; the menu is
            // popped either way.
            case 13: { boolean saved = GameData.saveGame(4); HG.popScreen(); if (saved) GameData.showMessage(Language.getString(36)); break; }
            // If string group 2 is already loaded, screen 0 opens at once. Otherwise load id 6
            // loads the group first, with 16384 as the third startLoading argument.
            case 14: if (Language.isGroupLoaded(2)) { HG.pushScreenById(0); } else { HG.startLoading(6, 0, 16384); } break;
            // The menu's user data is the saved script frame. It is restored, data goes onto the
            // script stack through push, and the frame is captured again. The menu is then popped
            // before runPending resumes the script.
            case 16: { int[] p = (int[]) HG.peekScreen().getUserData(); ScriptRuntime.restoreFrame(p); ScriptRuntime.push(data); ScriptRuntime.captureFrame(); HG.popScreen(); ScriptRuntime.runPending(); break; }
            // Closes a script menu without pushing any value and resumes pending scripts.
            case 17: HG.popScreen(); ScriptRuntime.runPending(); break;
            case 18:
                // If options 4 and 5 are both 0, option 4 is set to 100; group 1 plays only while
                // option 4 is above 0. stopAll and play(0) run after menu 38 is pushed.
                HG.setOption(0, 0); if (HG.getOption(4) == 0 && HG.getOption(5) == 0) { HG.setOption(4, 100); } if (HG.getOption(4) > 0) { SoundManager.playGroup(1); } HG.pushScreen(new Menu(38)); SoundManager.stopAll(); SoundManager.play(0); break;
            case 19: HG.setOption(4, 0); HG.setOption(5, 0); HG.pushScreen(new Menu(38)); break;
            // mapStats[3] is the level index and mapStats[4] the level count. On the last level,
            // play moves to spec mapStats[1]+1 at level 0; on any other it moves to the next level
            // of the same spec. For example, level index 0 of 3 in spec 2 loads 2 | 1 << 16.
            case 20: if (GameMap.mapStats[3] + 1 >= GameMap.mapStats[4]) HG.startLoading(3, GameMap.mapStats[1] + 1, 0); else HG.startLoading(3, GameMap.mapStats[1] | (GameMap.mapStats[3] + 1) << 16, 0); break;
            // This acts on GameData.usedItem, which key 7 sets from MenuGrid.selectedItem before
            // invoking this command. It does nothing in player mode 9 or when the count is 0 or
            // less. The item's values[11] script runs, and a sound plays from category data 3 of
            // the lowest set bit of values[9] when positive. Only items with bit 16 of values[10]
            // lose one count, found in the inventory by identity.
            case 21: { if (GameData.player.mode == 9 || GameData.usedItem.count <= 0) break; ScriptRuntime.startScriptInternal(GameData.usedItem.values[11], GameData.usedItem, true); int dmg = ItemTable.getCategoryData(ItemTable.lowestSetBitIndex(GameData.usedItem.values[9]), 3); if (dmg > 0) SoundManager.play(dmg); int i = GameData.player.items.size(); while (--i >= 0) { if ((SaveState) GameData.player.items.elementAt(i) == GameData.usedItem) { if ((GameData.usedItem.values[10] & 16) == 16) { GameData.usedItem.count--; GameData.player.items.setElementAt(GameData.usedItem, i); } break; } } break; }
            case 22:
                // The GameObject stored as the top menu's user data is handed to the equalizer
                // game together with 6.
                EqualizerGame.start(6, (GameObject) HG.peekScreen().getUserData()); break;
            case 23: HG.beginTransition(4, 22); break;
            // The current menu is rebuilt in place: pushState keeps the old contents, then reset,
            // new items and layout follow. The first item's parameter is offset by mapStats[1].
            case 24: { GameObject go = (GameObject) HG.peekScreen().getUserData(); go.onEvent(6); Menu m = HG.peekScreen(); m.pushState(); m.reset(); m.style = 8; m.addItemWithParams(107, 327703 + GameMap.mapStats[1], 4); m.addSimpleItem(106, -1); m.addItemWithFour(206, 15, 4101, 0); m.layout(false); } break;
            // Maps with mapStats[0] equal to 0 use fixed strings. Other maps pick the name by
            // mapStats[1] - 4 and two strings from script flag words 3 and 4. The text is
            // registered through Language.addString so the item can refer to it by id.
            case 25: { GameObject go = (GameObject) HG.peekScreen().getUserData(); go.onEvent(7); Menu m = HG.peekScreen(); m.pushState(); m.reset(); m.style = 8; String text = null; if (GameMap.mapStats[0] == 0) text = new StringBuffer().append(Language.getString(65580)).append('\n').append(Language.getString(65581)).append(' ').append(Language.getString(65583)).append('\n').append('\n').append(Language.getString(65579)).append('\n').append(Language.getString(393217)).append('\n').append('\n').append(Language.getString(65578)).append('\n').append(Language.getString(393216)).append('\n').append('\n').toString(); else { text = new StringBuffer().append(Language.getString(65580)).append('\n').append(Language.getString(327754 + GameMap.mapStats[1] - 4)).append(' ').append(Language.getString(65583)).append('\n').append('\n').append(Language.getString(65579)).append('\n').append(Language.getString(ScriptRuntime.getFlagWord(3))).append('\n').append('\n').append(Language.getString(65578)).append('\n').append(Language.getString(ScriptRuntime.getFlagWord(4))).append('\n').append('\n').toString(); } m.addItemWithParams(107, Language.addString(text), 4); m.addItemWithFour(206, 15, 4101, 0); m.layout(false); } break;
            // The mask -67108865 is ~(1 << 26), so only bit 26 of the object's flags is cleared.
            // This happens after the screen returns to 0 and before the object's event 8 runs.
            case 26: { GameObject go = (GameObject) HG.peekScreen().getUserData(); GameData.unlockDoors(data); HG.setCurrentScreen(0); HG.popScreen(); go.flags &= -67108865; go.onEvent(8); break; }
            // Same pattern as command 26, with bit 27 cleared (~(1 << 27)) and event 9 fired after
            // endRound.
            case 27: { GameObject go = (GameObject) HG.peekScreen().getUserData(); GameData.endRound(); HG.setCurrentScreen(0); HG.popScreen(); go.flags &= -134217729; go.onEvent(9); break; }
            case 28: { ((GameObject) HG.peekScreen().getUserData()).onEvent(10); break; }
            default: break;
        }
    }

    /** Key press dispatch per screen; returns whether the key was consumed. */
    public static boolean onKeyPressed(int keyCode, boolean doubleTap, boolean repeated) {
        boolean _consumed = false;
        switch (HG.getCurrentScreenId()) {
            case 0: {
                // The movement step is the player's speed, floored at 10.
                int v = GameData.player.getSpeed();
                if (v < 10) v = 10;
                switch (GameData.player.mode) {
                    // In these modes the movement and action keys do nothing, but keys 8, 21 and
                    // 22 in the switch below still work.
                    case 9: case 11: case 12: case 13: case 14: case 15: break;
                    default:
                        switch (keyCode) {
                            // Keys 2 to 5 move by (0,-v), (-v,0), (v,0) and (0,v). Each clears
                            // param and timer first, and a double tap with at least 1 stamina
                            // switches to mode 5 before moving. The last argument is true for a
                            // double tap or when the player has no owner.
                            case 2: GameData.player.param = -1; GameData.player.timer = -1; if (doubleTap && Unit.stamina >= 1) { GameData.player.setMode((byte) 5); } GameData.player.tryMoveOrFace(0, -v, doubleTap || GameData.player.owner == null); break;
                            case 3: GameData.player.param = -1; GameData.player.timer = -1; if (doubleTap && Unit.stamina >= 1) { GameData.player.setMode((byte) 5); } GameData.player.tryMoveOrFace(-v, 0, doubleTap || GameData.player.owner == null); break;
                            case 4: GameData.player.param = -1; GameData.player.timer = -1; if (doubleTap && Unit.stamina >= 1) { GameData.player.setMode((byte) 5); } GameData.player.tryMoveOrFace(v, 0, doubleTap || GameData.player.owner == null); break;
                            case 5: GameData.player.param = -1; GameData.player.timer = -1; if (doubleTap && Unit.stamina >= 1) { GameData.player.setMode((byte) 5); } GameData.player.tryMoveOrFace(0, v, doubleTap || GameData.player.owner == null); break;
                            case 6:
                                switch (GameData.player.mode) {
                                    // In mode 1 or 4 the action key tests a 24 by 24 box (before
                                    // fixed-point conversion) whose centre lies 12 ahead in the
                                    // facing direction. For example, dirDx 1 and dirDy 0 give x
                                    // offsets 0 to 24 and y offsets -12 to 12. A hit on a fresh
                                    // press consumes the key; a repeat or a miss passes
                                    // Unit.lastCommand to handleInput.
                                    case 1: case 4: if (!repeated && GameData.checkCollisions(GameData.player, 1, GameMap.pixelToFixed(GameMap.dirDx(GameData.player.facing) * 24 / 2 - 12) + GameData.player.posX, GameMap.unitToFixed(GameMap.dirDy(GameData.player.facing) * 24 / 2 - 12) + GameData.player.posY, GameMap.pixelToFixed(GameMap.dirDx(GameData.player.facing) * 24 / 2 + 12) + GameData.player.posX, GameMap.unitToFixed(GameMap.dirDy(GameData.player.facing) * 24 / 2 + 12) + GameData.player.posY)) { _consumed = true; } else { GameData.player.handleInput(Unit.lastCommand, -1); } break;
                                    default: break;
                                } break;
                            // Key 7 hands the selected grid item to command 21, which needs
                            // usedItem set first.
                            case 7: if (MenuGrid.selectedItem != null) { GameData.usedItem = MenuGrid.selectedItem; HG.handleCommand(21, -1); } break;
                            case 9: GameData.player.startReload(Unit.quickSlotB); break;
                            // Pressing key 10 sets mode 6; releasing it sets mode 1 in
                            // onKeyReleased.
                            case 10: GameData.player.setMode((byte) 6); break;
                            default: break;
                        } break;
                }
                switch (keyCode) {
                    // These keys are checked in every player mode, after the mode-gated keys
                    // above.
                    case 8: HG.pushScreenById(41); break;
                    case 21: MenuGrid.buildSkillMenu(); _consumed = true; break;
                    case 22: MenuGrid.buildItemMenu(); _consumed = true; break;
                    default: break;
                }
            } break;
            case 4: switch (keyCode) { case 8: HG.pushScreenById(41); break; default: break; } break;
            case 5: _consumed = EqualizerGame.handleInput(keyCode, doubleTap, repeated); break;
            case 6: _consumed = MenuGrid.handleKey(keyCode); break;
            case 8: switch (keyCode) { case 0: GameData.setMessageMode(1); break; default: break; } break;
            // On screens 9 and 10 any key clears the player's param, timer and owner and returns
            // to screen 0, without consuming the key.
            case 9: case 10:
                GameData.player.param = -1; GameData.player.timer = -1; GameData.player.owner = null; HG.setCurrentScreen(0); break;
            default: break;
        }
        return _consumed;
    }

    /** Key release dispatch per screen. */
    public static boolean onKeyReleased(int keyCode) {
        boolean _consumed = false;
        switch (HG.getCurrentScreenId()) {
            case 0:
                // Mode 9 ignores releases, and this method never reports a key as consumed.
                if (GameData.player.mode != 9) {
                    switch (keyCode) { case 10: GameData.player.setMode((byte) 1); break; default: break; }
                } break;
            default: break;
        }
        return _consumed;
    }

    /**
     * In-game cheat dispatch.
     * @param code  entered cheat code
     */
    public static void onCheatCode(long code) {
        if (code == 407941) {
            // Slot 1's stats array holds the class at index 0, the spec at 1 and the level at 3.
            // On class 1 maps the same spec is reloaded at the next level through load id 3.
            int _mclass = ((int[]) GameMap.mapData[1][6])[0], _mspec = ((int[]) GameMap.mapData[1][6])[1], _mlvl = ((int[]) GameMap.mapData[1][6])[3];
            if (_mclass == 1) { _mlvl++; HG.startLoading(3, _mspec | _mlvl << 16, 0); }
        } else if (code == 407939) {
            int _mclass = ((int[]) GameMap.mapData[1][6])[0], _mspec = ((int[]) GameMap.mapData[1][6])[1], _mlvl = ((int[]) GameMap.mapData[1][6])[3];
            // On class 1 maps this jumps to the next spec at level 0; on any other class it loads
            // spec 0 at level 0.
            if (_mclass == 1) { _mspec++; HG.startLoading(3, _mspec | 0 << 16, 0); } else { HG.startLoading(3, 0, 0); }
        } else if (code == 5793591) { // level list read from the "/dd" resource
            // The resource starts with a skipped short and an entry count. Each entry is a short
            // length, an int kept as the item parameter, and length - 4 more skipped bytes; items
            // get their index i as data. Read errors are logged, and any failure in close,
            // including a stream that never opened, is ignored.
            DataInputStream _dis = null; try { Menu _menu = new Menu(); _dis = new DataInputStream(_menu.getClass().getResourceAsStream("/dd")); _dis.readShort(); short _n = _dis.readShort(); for (int i = 0; i < _n; i++) { short _l = _dis.readShort(); int _v = _dis.readInt(); _dis.skipBytes((_l) - 4); _menu.addItemWithFour(201, _v, 8195, i); } _menu.rightKeyAction = 4101; _menu.rightKeyMode = 2; HG.pushScreen(_menu); HG.setPaused(false); } catch (Exception _x) { HG.logError(_x, "Cheatcode JUMPER"); } finally { try { _dis.close(); } catch (Exception _y) { } }
        } else if (code == 5644931) { // map name, player tile and seed
            int[] stats = GameMap.mapStats;
            // The message is built only while mapStats is non-null, and the game is unpaused after
            // the menu is created.
            if (stats != null) { Menu.create(Language.addString((new StringBuffer(String.valueOf(Language.getString(stats[2])))).append('@').append(GameData.player.tileX).append(':').append(GameData.player.tileY).append('\n').append("Seed: ").append((stats[5])).toString()), -1, 4101); HG.setPaused(false); }
        } else if (code == 2455061029L) {
            // Bits 5 and 6 are toggled together (96, cleared with -97), and bounds are recomputed
            // only when they are switched on.
            if ((GameData.player.flags & 96) == 0) {
                GameData.player.flags |= 96;
                GameData.player.updateBounds();
            } else GameData.player.flags &= -97;
        } else if (code == 9234187075L) {
            // Toggles bit 14 (16384, cleared with -16385).
            if ((GameData.player.flags & 16384) == 0) GameData.player.flags |= 16384; else GameData.player.flags &= -16385;
        } else if (code == 963995447) {
            GameMap.revealAll();
        } else if (code == 126232873) {
            // Each entry adds 10 to effective skill level 4, with no cap applied here.
            GameData.player.effectiveSkillLevels[4] += 10;
        }
        // This check is separate from the chain above, so it runs for every code. The low hex
        // digit picks the item flag: 7 gives bit 2, 9 gives bit 1, and any other digit gives 0, so
        // no item qualifies. Every item whose info 9 has that bit is added.
        if ((code & 0xfffff0L) == 7497760) { // last digit selects which item flag to hand out
            int _what = 0; switch ((int) code & 15) { case 7: _what = 2; break; case 9: _what = 1; break; default: break; }
            for (int i = 0; i < ItemTable.getItemCount(); i++) {
                if ((ItemTable.getItemInfo(i, 9) & _what) != 0) {
                    GameData.player.addItem(ItemTable.createItem(i));
                }
            }
        } else if (code == 9216075623L) {
            // Counting down from 14 to 0 covers 15 weapons. Charges take property 11 when it is
            // above 1 (with 9 extra charges), otherwise 100 (with no extra). Each weapon's bit is
            // set in learnedMask.
            if (GameData.player != null) { int i = 15; while (--i >= 0) { int k = SkillData.getWeaponProperty(i, 11); Unit.charges[i] = k > 1 ? k : 100; Unit.extraCharges[i] = k > 1 ? 9 : 0; GameData.player.learnedMask |= (1 << i); } }
        }
    }

    /** Opens a menu bound to the given object. */
    public static void openObjectMenu(GameObject obj) {
        // The object is stored as user data, which commands 22 and 24 to 28 read back through
        // HG.peekScreen().
        Menu _m = new Menu(); _m.setUserData(obj); _m.enterState(46); HG.pushScreen(_m);
    }

    /** Tiled menu background frame. */
    public static final void drawBackground(Graphics g) {
        // The value from pack3Nibbles(0, 0, 2) is passed for every sprite drawn at the right edge,
        // and packNibbles(0, 0) for those at the left.
        int _cornerBottomLeft = Gfx.pack3Nibbles(0, 0, 2), packedCornerOffsets = Gfx.packNibbles(0, 0);
        int _tileW = Gfx.getSpriteWidth(215), _stripeW = Gfx.getSpriteWidth(214), _tileH = Gfx.getSpriteHeight(215), _stripeTopY = Gfx.screenHeight - _tileH, _cornerTopRightX = Gfx.screenWidth - _stripeW;
        // The bottom band is corner 214 at the left, strip 215 repeated up to the right corner,
        // then 214 again at the right edge. The do-while draws at least one strip tile even when
        // the corners leave no room.
        Gfx.drawSpriteFrame(g, 0, Gfx.screenHeight, 214, 0, 36);
        int x = _stripeW;
        do {
            Gfx.drawSprite(g, x, _stripeTopY, 215);
        } while ((x += _tileW) < _cornerTopRightX);
        Gfx.drawSpriteFrame(g, Gfx.screenWidth, Gfx.screenHeight, 214, _cornerBottomLeft, 40);
        // _rightEdgeY is the bottom of the six-row band of sprite 217, which starts half a row
        // above centerOffset.
        int _rowH = Gfx.getSpriteHeight(217), _rowsTop = centerOffset(_rowH);
        int _rightEdgeY = _rowsTop - ((_rowH) / 2) + 6 * (_rowH);
        int _pillarH = Gfx.getSpriteHeight(216);
        int _sideOffsets = Gfx.screenHeight - Gfx.getSpriteHeight(214);
        // Side pieces of 216 stack upward from the bottom corner toward that band. The last piece
        // is clamped to the band edge, so it overlaps the previous one rather than entering the
        // band.
        while (_sideOffsets > _rightEdgeY) {
            _sideOffsets -= _pillarH;
            if (_sideOffsets < _rightEdgeY) _sideOffsets = _rightEdgeY;
            Gfx.drawSpriteAligned(g, 0, _sideOffsets, 216, packedCornerOffsets);
            Gfx.drawSpriteFrame(g, Gfx.screenWidth, _sideOffsets, 216, _cornerBottomLeft, 24);
        }
        int _midRowH = Gfx.getSpriteHeight(217);
        _rightEdgeY = _rowsTop - ((_midRowH) / 2);
        // The six rows of 217 are drawn upward from the band bottom, leaving _cursor at the band
        // top for the next loop.
        int _cursor = _rightEdgeY + 6 * (_midRowH);
        while (_cursor > _rightEdgeY) {
            _cursor -= _midRowH;
            Gfx.drawSpriteAligned(g, 0, _cursor, 217, packedCornerOffsets);
            Gfx.drawSpriteFrame(g, Gfx.screenWidth, _cursor, 217, _cornerBottomLeft, 24);
        }
        int _rowNextH = Gfx.getSpriteHeight(216), _topStripeH = Gfx.getSpriteHeight(212);
        // Above the band, 216 continues upward until the cursor is no longer below the top
        // corner's height.
        while (_cursor > _topStripeH) {
            _cursor -= _rowNextH;
            Gfx.drawSpriteAligned(g, 0, _cursor, 216, packedCornerOffsets);
            Gfx.drawSpriteFrame(g, Gfx.screenWidth, _cursor, 216, _cornerBottomLeft, 24);
        }
        int _stripeTopW = Gfx.getSpriteWidth(215), _stripeTopW2 = Gfx.getSpriteWidth(214);
        // The top band mirrors the bottom: corner 212, then strip 213 stepped by the width of 215
        // from 214's width, then 212 at the right.
        Gfx.drawSpriteAligned(g, 0, 0, 212, packedCornerOffsets);
        x = _stripeTopW2;
        do {
            Gfx.drawSprite(g, x, 0, 213);
        } while ((x += _stripeTopW) < _cornerTopRightX);
        Gfx.drawSpriteFrame(g, Gfx.screenWidth, 0, 212, _cornerBottomLeft, 24);
    }

    /** Top of six rows of the given height, centred below the top stripe. */
    public static int centerOffset(int rowH) {
        int _stripeH = Gfx.getSpriteHeight(212);
        // For example, screen height 320, row height 40 and stripe height 20 give (320 - 240 + 20)
        // / 2 = 50.
        rowH = (Gfx.screenHeight - 6 * rowH + _stripeH) / 2 + 0;
        return rowH;
    }

    /** Paints the current screen. */
    public static void paintScreen(Graphics g) {
        switch (HG.getCurrentScreenId()) {
            // The game view screens also draw the HUD; screens 1 and 3 show only the map.
            case 0: case 9: case 10:
                GameMap.render(g); GameData.drawHud(g); break;
            case 1: case 3: GameMap.render(g); break;
            case 4:
                GameMap.render(g);
                g.setColor(0);
                {
                    int x, y;
                    // Screen 4 covers the map with color-0 lines every 2 pixels. The first loop
                    // runs from the top edge down-left to the left edge. The second runs from the
                    // right edge down-left, starting at y 0 or 1 by the parity of the width.
                    for (x = 0; x < Gfx.screenWidth; x += 2) g.drawLine(x, 0, 0, x);
                    for (y = Gfx.screenWidth & 1; y < Gfx.screenHeight; y += 2) g.drawLine(Gfx.screenWidth, y, 0, Gfx.screenWidth + y);
                }
                break;
            case 5: EqualizerGame.render(g, -1, 0); break;
            // Screen 6 paints the grid menu over the game view with true; the sliding transition
            // paints it with false.
            case 6: GameMap.render(g); GameData.drawHud(g); MenuGrid.paint(g, true); break;
            case 8: GameData.drawMessage(g); break;
            default: break;
        }
    }

    /** Duration of a transition in frames; {@code direction} is 1 while it opens, -1 while it closes. */
    public static int getTransitionDuration(int transitionId, int direction) {
        int _h = 0;
        switch (transitionId) {
            case 0:
                if (direction == 1) {
                    // The opening phase counts how many steps of 1, 2, 3 and so on are needed to
                    // cover the grid height plus half a cell and a gap, then halves that count.
                    // For example, 2 rows with cell height 10 give 2 * 15 + 5 + 5 = 40. The sums
                    // of 1 to 9 first reach 45, so 9 steps give a duration of 4. The closing phase
                    // lasts 0.
                    int _cellHeight = Gfx.getTransformHeight(189, 0);
                    int _gap = 5;
                    int remaining = MenuGrid.getRows() * (_cellHeight + _gap) + _cellHeight / 2 + _gap;
                    int _step = 0;
                    do {
                        _h++;
                        _step++;
                    } while ((remaining -= _step) > 0);
                    _h /= 2;
                }
                break;
            // Cases 2 and 3 set the message as a side effect and last 2 ticks per line plus 10, so
            // 3 lines give 16. paintTransition reveals one line per 2 ticks.
            case 2: if (direction == 1) { GameData.showMessageAt(Language.getString(65551), 0, 2); _h = GameData.getMessageLines().length * 2 + 10; } break;
            case 3: if (direction == 1) { GameData.showMessageAt(Language.getString(65549), 0, 2); _h = GameData.getMessageLines().length * 2 + 10; } break;
            // Case 4 lasts 8 ticks while opening and none while closing; case 5 lasts 10 and 0;
            // case 6 always lasts 0.
            case 4: _h = direction == 1 ? 8 : 0; break;
            case 5: _h = direction == 1 ? 10 : 0; break;
            case 6: _h = 0; break;
            default: break;
        }
        return _h;
    }

    /** Transition ended: transitions 2 and 3 clear the message. */
    public static void onTransitionEnd(int transitionId) {
        switch (transitionId) {
            // Clears the message that getTransitionDuration set for these two transitions.
            case 2: case 3: GameData.clearMessage(); break;
            default: break;
        }
    }

    /** Paints a transition at the given frame of its duration. */
    public static void paintTransition(Graphics g, int transitionId, int ticks, int duration, int direction) {
        switch (transitionId) {
            case 0: {
                    // Ticks and duration are doubled to undo the halving in getTransitionDuration.
                    // For example, duration 4 at tick 3 gives _end 8 and _start 6. The two steps
                    // add 7 and 6 to _dx and 1 and 2 to _dy, an offset of (13, 3); at tick 4 the
                    // offset is 0.
                    int _end = duration * 2, _start = ticks * 2;
                    int _dy = 0, _dx = 0, _stepY = 0, _stepX = _end;
                    // slide offset: sums the steps still to go
                    for (int k = _start; k < _end; k++) {
                        _stepX--;
                        _dx += _stepX;
                        _stepY++;
                        _dy += _stepY;
                    }
                    // The translation is undone after painting so later drawing is not shifted.
                    g.translate(_dx, _dy);
                    MenuGrid.paint(g, false);
                    g.translate(-_dx, -_dy);
                } break;
            case 2:
            // Lines appear one per 2 ticks, capped at the line count, each one font-2 line height
            // below the last. For example, tick 5 of a 3-line message shows 2 lines.
            case 3: { Gfx.fillBackground(g, Gfx.getIntEntry(32)); String[] msgLines = GameData.getMessageLines(); if (msgLines != null) { int _n = Math.min(ticks / 2, msgLines.length); int y = 0; for (int i = 0; i < _n; i++) { Gfx.drawText(g, 5, y, msgLines[i], 2, 20, 0, Gfx.getIntEntry(33), 0); y += Gfx.getFontHeight(2); } } } break;
            case 4: { /* horizontal line pattern over the menu area */
                    Menu _m = HG.peekScreen();
                    // For every 8-pixel band between the menu's viewTop and viewBottom, ticks
                    // lines are drawn across its width.
                    int wallY = _m.viewTop;
                    g.setColor(Gfx.getIntEntry(32));
                    for (; wallY < _m.viewBottom; wallY += 8) {
                        for (int r = 0; r < ticks; r++) {
                            // For direction 1, direction - 1 is 0, so every line sits on the band
                            // start. For -1 the mask -2 clears the low bit of r * 3, giving
                            // offsets 0, 2, 6, 8, 12 and so on.
                            int y = wallY + (r * 3 & direction - 1);
                            g.drawLine(_m.viewLeft, y, _m.viewRight, y);
                        }
                    }
                } break;
            case 5:
                // The closing phase fades the background by ticks out of 10 and repaints the menu
                // frame. The opening phase lets the equalizer game draw this transition id.
                if (direction == -1) { Gfx.fillBackground(g, Gfx.blendColorScaled(0, 5683455, ticks, 10)); drawBackground(g); break; }
                EqualizerGame.render(g, transitionId, ticks); break;
            case 6:
                // Same as case 5 with a different fade target color.
                if (direction == -1) { Gfx.fillBackground(g, Gfx.blendColorScaled(0, 14483456, ticks, 10)); drawBackground(g); break; }
                EqualizerGame.render(g, transitionId, ticks); break;
            default: break;
        }
    }

    /** Draws the minimap with title and caption; the map image is built once and cached. */
    private static void drawMinimap(Graphics g, boolean withAll) {
        Gfx.fillBackground(g, 16777215);
        String sName = Language.getString(GameMap.mapStats[2]);
        // When mapStats[0] is 1 and there are several levels, the title adds the 1-based level and
        // the count. For example, index 2 of 5 reads "name 3/5".
        if (GameMap.mapStats[0] == 1 && GameMap.mapStats[4] > 1) {
            sName = new StringBuffer(sName).append(' ').append(GameMap.mapStats[3] + 1).append('/').append(GameMap.mapStats[4]).toString();
        }

        // Title lines wrap to 10 pixels less than the screen width, and _titleH ends as their
        // total height plus 2.
        String[] _lines = Language.wrapText(sName, Gfx.getFont(0), Gfx.screenWidth - 10);
        int _titleH = 2;
        for (int i = 0; i < _lines.length; i++) {
            _titleH += Gfx.getFontHeight(0);
            Gfx.drawText(g, Gfx.screenWidth / 2, i * Gfx.getFontHeight(0), _lines[i], 0, 17, 0, Gfx.getIntEntry(16), 0);
        }
        // The bottom caption joins strings 48 and 49 with the string for
        // FlagTable.getFirstKeyNameId(1). It is drawn so its last line ends at the screen bottom.
        _lines = Language.wrapText((new StringBuffer(String.valueOf(Language.getString(48)))).append("\n").append(Language.getString(49)).append(" ").append(Language.getString(FlagTable.getFirstKeyNameId(1))).toString(), Gfx.getFont(0), Gfx.screenWidth - 10);
        int _bottomH = _lines.length * Gfx.getFontHeight(0);
        int _bottomY = _bottomH + 2;
        for (int i = 0; i < _lines.length; i++) {
            Gfx.drawText(g, Gfx.screenWidth / 2, Gfx.screenHeight - _bottomH + i * Gfx.getFontHeight(0), _lines[i], 0, 17, 0, Gfx.getIntEntry(16), 0);
        }

        // The space kept for the title and caption decides the scale below.
        int _reservedH = _bottomY + _titleH;
        // 0: one pixel per tile, 1: doubled, 2: halved
        int _scale = 0;
        int x = (Gfx.screenWidth - GameMap.mapCols) / 2;
        int y = (Gfx.screenHeight - GameMap.mapRows) / 2;
        int[][] objs_master = (int[][]) GameMap.mapData[GameMap.activeSlot][8];
        int[] mStats = (int[]) GameMap.mapData[GameMap.activeSlot][6];
        int mW = GameMap.mapCols;
        int mH = GameMap.mapRows;
        int _cmCamCol = 0, _cmCamRow = 0;
        // Doubling is chosen only when twice the map fits the width and the height left after
        // title and caption. For example, a 40 by 30 map on a 240 by 320 screen with 60 reserved
        // becomes 80 by 60. A map larger than that space is halved; the two tests cannot both
        // pass.
        if (GameMap.mapCols * 2 < Gfx.screenWidth && GameMap.mapRows * 2 < Gfx.screenHeight - _reservedH) {
            mW *= 2;
            mH *= 2;
            x = (Gfx.screenWidth - mW) / 2;
            y = (Gfx.screenHeight - mH) / 2;
            _scale = 1;
        }
        if (GameMap.mapCols > Gfx.screenWidth || GameMap.mapRows > Gfx.screenHeight - _reservedH) {
            mW /= 2;
            mH /= 2;
            x = (Gfx.screenWidth - mW) / 2;
            y = (Gfx.screenHeight - mH) / 2;
            _scale = 2;
        }
        // The pixel buffer is built only while GameMap.mapImage is null. Later calls reuse that
        // image, so its contents stay as first built.
        if (GameMap.mapImage == null) {
            int[] pix = new int[mW * mH];
            // mapStats 12 and 13 give the room grid, and 8 and 9 the room size in tiles. Bit 0 of
            // entries 10 and 11 grows each room by one tile upward or leftward.
            int _roomCols = GameMap.mapStats[12];
            int _roomRows = GameMap.mapStats[13];
            int _tileW = GameMap.mapStats[8];
            int _tileH = GameMap.mapStats[9];
            int heightAdj = GameMap.mapStats[10];
            int widthAdj = GameMap.mapStats[11];
            int _cornerAorSide = 5;
            int _interiorColorBase = 8947848, _interiorColorEdge = 14540253, _docColorHint = 16711680;
            // Every pixel starts at -1 and is overwritten only where rooms or kind 9 objects are
            // drawn.
            for (int k = pix.length; --k >= 0; ) pix[k] = -1;
            // Rooms are visited 1-based, from the last row and column down to 1. The neighbour
            // tests therefore index objs_master from 0 to roomRows + 1. A single row or column
            // starts at 0 instead of being offset by half a room.
            for (int _tileRow = _roomRows + 1; --_tileRow != 0; ) {
                for (int _tileCol = _roomCols + 1; --_tileCol != 0; ) {
                    int _objY = _roomRows == 1 ? 0 : _tileRow * _tileH - _tileH / 2;
                    int _objX = _roomCols == 1 ? 0 : _tileCol * _tileW - _tileW / 2;
                    int _objW = _tileW, _objH = _tileH;
                    int objA = objs_master == null ? 0 : objs_master[_tileRow][_tileCol];
                    if ((heightAdj & 1) == 1) { _objY--; _objH++; }
                    if ((widthAdj & 1) == 1) { _objX--; _objW++; }
                    // Bit 30 of a room cell marks it visible; visible rooms skip this block and
                    // are drawn solid below.
                    if (objs_master != null && (objs_master[_tileRow][_tileCol] >> 30 & 1) == 0) {
                        // hidden room: only fade in the sides that touch a visible neighbour
                        int _edgeMask = 0;
                        // Bits 1, 2, 4 and 8 record visible neighbours above, right, below and
                        // left. Sides listed in the cell's two low nibbles are then removed.
                        if ((objs_master[_tileRow - 1][_tileCol + 0] >> 30 & 1) != 0) _edgeMask |= 1;
                        if ((objs_master[_tileRow + 0][_tileCol + 1] >> 30 & 1) != 0) _edgeMask |= 2;
                        if ((objs_master[_tileRow + 1][_tileCol + 0] >> 30 & 1) != 0) _edgeMask |= 4;
                        if ((objs_master[_tileRow + 0][_tileCol - 1] >> 30 & 1) != 0) _edgeMask |= 8;
                        _edgeMask &= ~(objs_master[_tileRow][_tileCol] >> 0 & 0xf);
                        _edgeMask &= ~(objs_master[_tileRow][_tileCol] >> 4 & 0xf);
                        if (_edgeMask == 0) continue;
                        // Each pixel's blend weight is its distance to a marked side, capped at 5
                        // per axis, then multiplied and divided by 5. For example, 2 from a side
                        // and far from any other gives 5 * 2 / 5 = 2. A weight of 5 leaves the
                        // pixel untouched, so only a band up to 5 tiles deep is drawn.
                        for (int oy = _objY, theight = _objH; --theight >= 0; oy++) {
                            int _scaleY = Math.min(_cornerAorSide, Math.min((_edgeMask & 0x4) == 0 ? _cornerAorSide : theight, (_edgeMask & 0x1) == 0 ? _cornerAorSide : _objH - theight));
                            for (int ox = _objX, twidth = _objW; --twidth >= 0; ox++) {
                                int _scaleX = Math.min(_cornerAorSide, Math.min((_edgeMask & 0x2) == 0 ? _cornerAorSide : twidth, (_edgeMask & 0x8) == 0 ? _cornerAorSide : _objW - twidth));
                                int objSize = _scaleX * _scaleY / _cornerAorSide;
                                if (objSize >= _cornerAorSide) continue;
                                int tileColor = GameMap.isWall(ox, oy) ? _interiorColorBase : _interiorColorEdge;
                                int objColor = Gfx.blendColorScaled(tileColor, 16777215, objSize, _cornerAorSide) | 255 << 24;
                                // Scale 1 writes a 2 by 2 block per tile. Scale 2 maps two tiles
                                // onto one pixel, with a bounds check. Scale 0 writes one pixel
                                // per tile.
                                if (_scale == 1) {
                                    pix[oy * 2 * mW + ox * 2] = objColor;
                                    pix[oy * 2 * mW + ox * 2 + 1] = objColor;
                                    pix[(oy * 2 + 1) * mW + ox * 2] = objColor;
                                    pix[(oy * 2 + 1) * mW + ox * 2 + 1] = objColor;
                                } else if (_scale == 2) {
                                    if (oy / 2 * mW + ox / 2 >= 0 && oy / 2 * mW + ox / 2 < pix.length) pix[oy / 2 * mW + ox / 2] = objColor;
                                } else {
                                    pix[ox + oy * mW] = objColor;
                                }
                            }
                        }
                        continue;
                    }
                    int oy = _objY;
                    for (int theight = _objH; --theight >= 0; oy++) {
                        byte[] objRow = GameMap.tileFlags[oy];
                        int ox = _objX;
                        for (int twidth = _objW; --twidth >= 0; ox++) {
                            int objColor = 16777215;
                            int tileColor = 0;
                            // Visible room tiles take one of two shades by isWall, with full alpha
                            // and no blending.
                            tileColor = GameMap.isWall(ox, oy) ? _interiorColorBase : _interiorColorEdge;
                            objColor = tileColor;
                            objColor |= 255 << 24; // opaque tile pixels
                            if (_scale == 1) {
                                pix[oy * 2 * mW + ox * 2] = objColor;
                                pix[oy * 2 * mW + ox * 2 + 1] = objColor;
                                pix[(oy * 2 + 1) * mW + ox * 2] = objColor;
                                pix[(oy * 2 + 1) * mW + ox * 2 + 1] = objColor;
                            } else if (_scale == 2) {
                                if (oy / 2 * mW + ox / 2 >= 0 && oy / 2 * mW + ox / 2 < pix.length) pix[oy / 2 * mW + ox / 2] = objColor;
                            } else {
                                pix[ox + oy * mW] = objColor;
                            }
                        }
                    }
                }
            }
            // Objects of kind 9 are painted after all rooms, so they lie on top.
            int objIdx = GameData.objectCount;
            while (--objIdx >= 0) {
                GameObject obj = GameData.objects[objIdx];
                switch (obj.kind) {
                    case 9: {
                        // A kind 9 object covers 2 by 1 tiles for even facing and 1 by 2 for odd
                        // facing, centred on its tile. Odd facing is shifted one row down.
                        int _sx = (obj.facing & 1) == 0 ? 2 : 1, _sy = (obj.facing & 1) == 0 ? 1 : 2, _rx = obj.tileX - _sx / 2, _ry = obj.tileY - _sy / 2;
                        int pixelValue = 255;
                        switch (obj.facing) {
                            case 0: case 2: _rx += 0; _ry += 0; break;
                            case 1: case 3: _rx += 0; _ry += 1; break;
                            default: break;
                        }
                        // The room cells on both sides are found by stepping one tile along the
                        // facing and one tile against it.
                        int pX = GameMap.tileToColumn(obj.tileX + GameMap.dirDx(obj.facing));
                        int pY = GameMap.tileToRow(obj.tileY + GameMap.dirDy(obj.facing));
                        int pX1 = GameMap.tileToColumn(obj.tileX + GameMap.dirDx((obj.facing + 2) % 4));
                        int pY1 = GameMap.tileToRow(obj.tileY + GameMap.dirDy((obj.facing + 2) % 4));
                        // only drawn when a room on either side is visible
                        if (objs_master != null && ((objs_master[pY][pX] | objs_master[pY1][pX1]) >> 30 & 1) == 0) continue;
                        // Only modes 8 and 24 are drawn; any other mode skips the object.
                        switch (obj.mode) {
                            case 8:
                                pixelValue = 255; break;
                            case 24: {
                                boolean _alive = false;
                                if (obj.timer != 0) {
                                    int tmp = GameData.player.items.size();
                                    while (--tmp >= 0) {
                                        SaveState item = (SaveState) GameData.player.items.elementAt(tmp);
                                        if (item.values[8] == 2 && item.values[11] == obj.timer) {
                                            _alive = true;
                                            break;
                                        }
                                    }
                                }
                                // red when no carried item matches
                                if (obj.timer != 0 && !_alive) { pixelValue = _docColorHint; break; }
                                pixelValue = 255; break;
                            }
                            default:
                                continue;
                        }
                        // The rectangle is scaled like the room pixels. At scale 2 a side of 1
                        // tile becomes 0 wide and draws nothing.
                        switch (_scale) {
                            case 1: _rx *= 2; _ry *= 2; _sx *= 2; _sy *= 2; break;
                            case 2: _rx /= 2; _ry /= 2; _sx /= 2; _sy /= 2; break;
                            default: break;
                        }
                        pixelValue |= 255 << 24;
                        for (int wi = _sx; --wi >= 0; )
                            for (int hi = _sy; --hi >= 0; )
                                pix[(_rx + wi) + ((_ry + hi) * mW)] = pixelValue;
                        break;
                    }
                    default:
                        break;
                }
            }
            // The buffer is turned into an image with alpha processing on, so each int is read as
            // an ARGB value.
            GameMap.mapImage = Image.createRGBImage(pix, mW, mH, true);
        }
        // The map is first pushed up to clear the caption, then down to clear the title, so the
        // title wins when both overlap.
        if (y + mH > Gfx.screenHeight - _bottomY) y -= y + mH - (Gfx.screenHeight - _bottomY);
        if (y < _titleH) y += _titleH - y;
        g.drawImage(GameMap.mapImage, x, y, 20);
        // Kind 16 objects are drawn as sprites over the cached image on every call. They appear
        // only on tiles with flag bit 16, unless withAll is set. _cmCamCol and _cmCamRow are 0, so
        // tile coordinates are used directly.
        for (int objIdx = GameData.objectCount; --objIdx >= 0; ) {
            GameObject obj = GameData.objects[objIdx];
            int ox = obj.tileX + _cmCamCol, oy = obj.tileY + _cmCamRow;
            if (ox >= GameMap.mapCols || oy >= GameMap.mapRows || ox < 0 || oy < 0) continue;
            if ((GameMap.tileFlags[oy][ox] & 16) == 0 && !withAll) continue;
            switch (obj.kind) {
                case 16:
                    if (_scale == 1) { ox *= 2; oy *= 2; }
                    if (_scale == 2) { ox /= 2; oy /= 2; }
                    Gfx.drawSpriteAligned(g, x + ox, y + oy, obj.param, obj.timer);
                    break;
                default:
                    break;
            }
        }
        // Bit 9 of the clock flips every 512 ms, so the player marker blinks, showing half the
        // time.
        if ((System.currentTimeMillis() >> 9 & 1L) == 1L) {
            int markerX = x + _cmCamCol, markerY = y + _cmCamRow;
            switch (_scale) {
                case 1: markerX += GameData.player.tileX * 2; markerY += GameData.player.tileY * 2; break;
                case 2: markerX += GameData.player.tileX / 2; markerY += GameData.player.tileY / 2; break;
                default: markerX += GameData.player.tileX; markerY += GameData.player.tileY; break;
            }
            Gfx.drawSpriteFrame(g, markerX, markerY, 191, 0, 3); // Minimap player marker.
        }
    }

    /** Draws the minimap, or only its caption while a menu is open. */
    public static void drawMinimapScreen(Graphics g) {
        // While any screen is on HG's stack only the caption is drawn, vertically centred; the
        // minimap appears only when the stack is empty.
        if (HG.peekScreen() != null) {
            Gfx.fillBackground(g, 16777215);
            int i = 0;
            String[] _lines = Language.wrapText((new StringBuffer(String.valueOf(Language.getString(48)))).append("\n").append(Language.getString(49)).append(" ").append(Language.getString(FlagTable.getFirstKeyNameId(1))).toString(), Gfx.getFont(0), Gfx.screenWidth - 10);
            int _h = _lines.length * Gfx.getFontHeight(0) / 2;
            for (; i < _lines.length; i++) {
                Gfx.drawText(g, Gfx.screenWidth / 2, Gfx.screenHeight / 2 - _h + i * Gfx.getFontHeight(0), _lines[i], 0, 17, 0, Gfx.getIntEntry(16), 0);
            }
        } else {
            drawMinimap(g, false);
        }
    }

    /** Paints a loading screen with a progress bar; {@code percent} is the percentage. */
    public static void drawLoading(Graphics g, int loadId, int percent) {
        // progress bar: 2/3 of the screen width, 5px tall
        int _barH = 5;
        // For example, a 240-pixel-wide screen gives a 160-pixel bar at x 40, and 50 percent fills
        // 80 pixels.
        int _barSize = Gfx.screenWidth * 2 / 3;
        int _barX = (Gfx.screenWidth - _barSize) / 2;
        int _barY = Gfx.screenHeight * 2 / 3 - _barH;
        int _fillW = _barSize * percent / 100;
        switch (loadId) {
            case 0: {
                Image im = HG.getSplashImage();
                Gfx.fillBackground(g, 16777215);
                g.drawImage(im, (Gfx.screenWidth - im.getWidth()) / 2, (Gfx.screenHeight - im.getHeight()) / 2, 20);
                // Load id 0 centres the splash image and blends the bar color by percent.
                g.setColor(Gfx.blendColor(16777215, 6916527, percent));
                g.drawRect(_barX - 2, _barY - 2, _barSize + 2 + 1, _barH + 2 + 1);
                g.fillRect(_barX, _barY, _fillW, _barH);
                String _tip = Language.getString(33);
                if (_tip != null) g.drawString(_tip, Gfx.screenWidth / 2, _barY + _barH + 4, 17);
                break;
            }
            case 7:
                MoreGames.paint(g);
                break;
            case 8: {
                int _textY = _barY + _barH + 5;
                Gfx.fillBackground(g, 16777215);
                g.setColor(0);
                g.drawRect(_barX - 2, _barY - 2, _barSize + 2 + 1, _barH + 2 + 1);
                // Load id 8 draws the fill only once it is more than 3 pixels wide.
                if (_fillW > 3) {
                    g.setColor(0);
                    g.fillRect(_barX, _barY, _fillW, _barH);
                }
                Gfx.drawText(g, Gfx.screenWidth / 2, _textY, Language.getString(33), 0, 17, 0, 0, 0);
                break;
            }
            default: {
                int _frameW = Gfx.getSpriteWidth(223), _frameH = Gfx.getSpriteHeight(223);
                int fX = (Gfx.screenWidth - _frameW) / 2;
                // The frame sprite, the bar and a text line are centred as one block; subtracting
                // -31 adds 31 before halving. The bar then sits 5 pixels below the frame, raised
                // by 31.
                int _usefulY = (Gfx.screenHeight - _frameH - _barH - -31 - Gfx.getFontHeight(0)) / 2;
                _barY = _usefulY + _frameH + 5 - 31;
                int _loadText = _barY + _barH + 5;
                int _cubeR = 20, _interiorH = 66, _interiorW = 66;
                // The cross centre lies 68 + 33 right of the frame's left edge and 78 + 33 below
                // its top.
                int _centerXColor = 68 + fX + _interiorH / 2;
                int _centerYColor = 78 + _usefulY + _interiorW / 2;
                int _shadowBottom = 12059138;
                int _shadowTop = 10355459;
                int _shadowLeft = 8323586;
                Gfx.fillBackground(g, 16777215);
                Gfx.drawSprite(g, fX, _usefulY, 223);
                // streaks below the cross, seeded by the screen type so they stay in place
                Random r = new Random(loadId);
                int _drawWidth = _interiorH * 3 / 2;
                int _sh = _interiorH / 2 - _cubeR / 2;
                int _py1 = _interiorH / 2 + _cubeR / 2;
                // 99 streaks (66 * 3 / 2) fall at random columns across the 66-pixel width, and
                // their length grows with percent and streak index. At 100 percent, streak 98 gets
                // _gx 32, which gives three segments of (32 - 11) / 3 = 7 pixels. Streaks with _gx
                // under 11 are skipped.
                for (int _drawHeight = 0; _drawHeight < _drawWidth; _drawHeight++) {
                    int _l = (r.nextInt() & Integer.MAX_VALUE) % _interiorH;
                    int _sw = _centerXColor - _interiorH / 2 + _l;
                    int _l1 = _centerYColor, _gx = percent * _interiorW / 2 / 100 * _drawHeight / _drawWidth;
                    if (_gx >= _interiorH / 6) {
                        // Columns at offsets 24 to 42, inside the cross's vertical arm, start 23
                        // below the centre; all others start 6 below it.
                        if (_l > _sh && _l < _py1) _l1 = _l1 + (_interiorW / 2 - _cubeR / 2);
                        else _l1 = _l1 + _cubeR / 3;
                        int _sy = (_gx - _interiorH / 6) / 3;
                        g.setColor(_shadowBottom);
                        g.drawLine(_sw, _l1, _sw, _l1 + _sy);
                        g.setColor(_shadowTop);
                        g.drawLine(_sw, _l1 += _sy, _sw, _l1 + _sy);
                        g.setColor(_shadowLeft);
                        g.drawLine(_sw, _l1 += _sy, _sw, _l1 + _sy);
                    }
                }
                g.setColor(_shadowBottom);
                // The cross is drawn after the streaks, so it covers their upper ends.
                g.fillRoundRect(_centerXColor - _interiorH / 2, _centerYColor - _cubeR / 2, _interiorH, _cubeR, 10, 10);
                g.fillRoundRect(_centerXColor - _cubeR / 2, _centerYColor - _interiorW / 2, _cubeR, _interiorW, 10, 10);
                g.setColor(10485760);
                g.drawRect(_barX - 2, _barY - 2, _barSize + 2 + 1, _barH + 2 + 1);
                // As in load id 8, the fill appears only when it is more than 3 pixels wide.
                if (_fillW > 3) {
                    g.setColor(16711680);
                    g.fillRect(_barX, _barY, _fillW, _barH);
                }
                Gfx.drawText(g, Gfx.screenWidth / 2, _loadText, Language.getString(33), 0, 17, 0, 16711680, 0);
                break;
            }
        }
    }
}
