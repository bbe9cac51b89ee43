/*
 * Decodes and runs the opcodes of scripts that ScriptRuntime steps through. For each new opcode
 * the runtime calls readOperands, which reads that opcode's operands at the current pc and stores
 * them as arguments, and then execCommand, whose return code tells the runtime to continue, yield
 * or run the same opcode again. Commands share the runtime's operand stack, flag words and current
 * object, and act on the camera, player, dialogs and screens.
 */
package unnamed;

import game.HG;

public final class ScriptCommands {
	/**
	 * Each case must consume exactly the bytes its opcode was encoded with, since the next opcode
	 * is read wherever pc is left; unknown opcodes are logged and consume nothing, and arguments a
	 * case does not read stay 0.
	 */
	public static void readOperands(int p_command) {
		int arg1 = 0;
		int arg2 = 0;
		int arg3 = 0;

		switch(p_command) {
		case 4: // signed byte -> int
			arg1 = ScriptRuntime.readSignedByte();
			break;

		case 5: // short -> int
			arg1 = ScriptRuntime.readShort();
			break;

		case 6:
		case 83: // medium -> int
			arg1 = ScriptRuntime.readMedium();
			break;

		case 7: // int -> int
			arg1 = ScriptRuntime.readInt();
			break;

		case 8:
		case 9:
		case 10:
		case 11:
		case 15:
		case 17:
		case 18:
		case 33:
		case 95:
		case 113:
		case 114:
		case 115:
		case 116:
			arg1 = ScriptRuntime.readUnsignedByte();
			break;

		case 19:
		case 121:
		case 122:
			arg1 = ScriptRuntime.readUnsignedByte();
			arg2 = ScriptRuntime.readSignedByte();
			break;

		case 23:
		case 24:
		case 25: // jump target
			arg1 = ScriptRuntime.readUnsignedShort();
			break;

		case 26:
		case 99:
		case 129:
		case 130:
		case 131:
			break;

		case 81:
		case 82:
			arg1 = ScriptRuntime.readMedium();
			arg2 = ScriptRuntime.readMedium();
			break;

		case 84: // camera scroll x,y (tiles, relative to the current object),speed
			// Tile offsets are scaled by 24 pixels, and a GameObject adds its param tile, high 16
			// bits as x and low 16 as y; bytes -2 and 1 with param 0x00030005 give x = -48 + 72 =
			// 24 and y = 24 + 120 = 144.
			arg1 = ScriptRuntime.readSignedByte() * 24;
			arg2 = ScriptRuntime.readSignedByte() * 24;
			arg3 = ScriptRuntime.readUnsignedByte();

			if (ScriptRuntime.getCurrentObject() instanceof GameObject) {
				GameObject gameObject = (GameObject) ScriptRuntime.getCurrentObject();
				arg1 += 24 * (gameObject.param >> 16 & 0xFFFF);
				arg2 += 24 * (gameObject.param >> 0 & 0xFFFF);
			}
			break;

		case 85: // camera scroll x,y (tiles, relative to the camera),speed
			// The camera position is read once at decode time, so the target stays fixed while the
			// command re-runs.
			arg1 = ScriptRuntime.readSignedByte() * 24 + GameMap.cameraX;
			arg2 = ScriptRuntime.readSignedByte() * 24 + GameMap.cameraY;
			arg3 = ScriptRuntime.readUnsignedByte();
			break;

		case 97:
		case 98:
			arg1 = ScriptRuntime.readUnsignedByte();
			break;

		case 120: // walk index,x,y
			arg1 = ScriptRuntime.readUnsignedByte();
			arg2 = ScriptRuntime.readSignedByte();
			arg3 = ScriptRuntime.readSignedByte();
			break;

		case 123:
			arg1 = ScriptRuntime.readSignedByte();
			arg2 = ScriptRuntime.readShort();
			break;

		case 145:
			arg1 = ScriptRuntime.readSignedByte();
			arg2 = ScriptRuntime.readSignedByte();
			break;

		default:
			HG.logDebug("fetchCommand: Unknown Script Command: #" + Integer.toHexString(p_command));
			break;
		}

		ScriptRuntime.setArgs(arg1, arg2, arg3, 0);
	}

	///////////////////////////////////////////////////////////////
	// Returns 1 to continue with the next command, 2 to yield after this command,
	// 3 to yield and run this command again, 4 when the script has ended.
	public static int execCommand(int p_command, int p_arg1, int p_arg2, int p_arg3, int p_arg4) {
		switch(p_command) {
		case 4:
		case 5:
		case 6:
		case 7: // constants
			ScriptRuntime.push(p_arg1);
			break;

		// Cases 8 and 9 move whole 32-bit flag words, while 10 and 11 address single bits, flag n
		// sitting in word n/32.
		case 8:
			ScriptRuntime.push(ScriptRuntime.getFlagWord(p_arg1));
			break;

		case 9:
			ScriptRuntime.setFlagWord(p_arg1, ScriptRuntime.pop());
			break;

		case 10:
			ScriptRuntime.push(ScriptRuntime.isFlagSet(p_arg1) ? 1 : 0);
			break;

		case 11:
			ScriptRuntime.setFlag(p_arg1, ScriptRuntime.pop() != 0);
			break;

		case 15: {
			int value = 0;
			switch(p_arg1) {
			case 0:
				value = 0;
				break;
			default:
				break;
			}
			ScriptRuntime.push(value);
			break;
		}

		case 17: // arithmetic index
			ScriptRuntime.arithmetic(p_arg1);
			break;

		case 18: // compare index
			ScriptRuntime.compare(p_arg1);
			break;

		case 19: // compare top of stack with a constant
			// The constant goes on top, so compare takes the earlier value as its left side; with
			// arg1 3 it pushes 1 when that value is below the constant.
			ScriptRuntime.push(p_arg2);
			ScriptRuntime.compare(p_arg1);
			break;

		case 23: // jump offset
			ScriptRuntime.setPc(p_arg1);
			break;

		case 24: // jump if true
			if (ScriptRuntime.pop() != 0) {
				ScriptRuntime.setPc(p_arg1);
			}
			break;

		case 25: // jump if false
			if (ScriptRuntime.pop() == 0) {
				ScriptRuntime.setPc(p_arg1);
			}
			break;

		case 26: {
			// Only kinds 5 and 22 are removed, after clearing flag bits 0x60 or 0x1 respectively;
			// any other current object is left alone.
			if (ScriptRuntime.getCurrentObject() instanceof GameObject) {
				GameObject gameObject = (GameObject) ScriptRuntime.getCurrentObject();

				switch(gameObject.kind) {
				case 5: {
					gameObject.flags &= ~0x60;
					GameData.removeObject(gameObject);

					break;
				}
				case 22: {
					gameObject.flags &= ~1;
					GameData.removeObject(gameObject);

					break;
				}
				default:
					break;
				}

			}

		}

		break;

		case 33: // wait: counts arg1 down, running again each frame
			// The decremented count is stored back through setArgs for the re-run; with arg1 2 the
			// command yields twice and continues on the third call, when the count reaches -1.
			if (--p_arg1 >= 0) {
				ScriptRuntime.setArgs(p_arg1, p_arg2, p_arg3, p_arg4);
				return 3;
			}
			break;

		case 81:
		case 82:
		{
			// Waits, re-running each time, while a screen is showing; after creating its dialog it
			// yields so the script resumes at the next command.
			if (HG.hasScreen()) {
				return 3;
			}

			switch(p_command) {
			case 81: {
				SpriteFactory.createDialog(p_arg2, p_arg1, 17, 17, -1);
				break;
			}

			case 82: {

				Menu dialog = SpriteFactory.createDialog(p_arg2, p_arg1, 16, -1, 16);
				// captureFrame hands over the live frame array itself, not a copy.
				dialog.setUserData(ScriptRuntime.captureFrame());

				dialog.leftKeyArg = 1;
				dialog.rightKeyArg = 0;
				break;
			}
			default:
				break;
			}

			return 2;
		}

		case 83: {
			GameData.showMessage(Language.getString(p_arg1));
			HG.setCurrentScreen(8);
			return 2;
		}

		case 84:
		case 85: // scroll the camera towards x,y
			if (p_arg1 != GameMap.smoothCameraX || p_arg2 != GameMap.smoothCameraY) {
				// Speed is in 128ths of a tile per call: 64 gives 12 pixels, and 5 or less rounds
				// down to 0 and is raised to 1.
				int speed = Math.max(1, p_arg3 * 24 / 128); //scroll speed, at least a pixel

				GameMap.setFollowTarget(null);

				// Each axis moves speed pixels toward the target and snaps once within reach,
				// re-running until both match; from 0 toward 30 at speed 12 it visits 12, 24, then
				// 30.
				int diffX = p_arg1 - GameMap.smoothCameraX;
				int diffY = p_arg2 - GameMap.smoothCameraY;
				if (diffX < -speed) {
					GameMap.smoothCameraX -= speed;
				} else if (diffX > speed) {
					GameMap.smoothCameraX += speed;
				} else {
					GameMap.smoothCameraX = p_arg1;
				}

				if (diffY < -speed) {
					GameMap.smoothCameraY -= speed;
				} else if (diffY > speed) {
					GameMap.smoothCameraY += speed;
				} else {
					GameMap.smoothCameraY = p_arg2;
				}

				return 3;
			}

			break;

		case 95:
			// stats[8] is raised to at least stats[7] + 1, never lowered, and capped at the last
			// bonus index; stats[7] 2, stats[8] 1 and five bonuses give 3.
			GameData.player.stats[8] = Math.min(Math.max(GameData.player.stats[7] + 1, GameData.player.stats[8]), GameConstants.difficultyLevelBonus.length - 1);
			GameData.player.recalculateStats();
			HG.pushScreenById(38);
			break;

		case 97:
			HG.startLoading(4, p_arg1, 0);
			break;

		case 98:
			HG.startLoading(3, p_arg1, 0);
			break;

		case 99: {
			Menu.create(65614, 20, 4101);
			break;
		}

		// In cases 113 to 122, p_arg1 0 picks the player, and any other value the current object
		// cast to Unit.
		case 113:
			ScriptRuntime.push((p_arg1 == 0 ? GameData.player : (Unit) ScriptRuntime.getCurrentObject()).getSkillLevel(ScriptRuntime.pop()));
			break;

		// Java evaluates arguments left to right, so setSkillLevel gets the top of the stack first
		// and the value beneath it second.
		case 114:
			(p_arg1 == 0 ? GameData.player : (Unit) ScriptRuntime.getCurrentObject()).setSkillLevel(ScriptRuntime.pop(), ScriptRuntime.pop());
			break;

		case 115:
			ScriptRuntime.push((p_arg1 == 0 ? GameData.player : (Unit) ScriptRuntime.getCurrentObject()).health);
			break;

		case 116: {
			Unit unit = p_arg1 == 0 ? GameData.player : (Unit) ScriptRuntime.getCurrentObject();
			unit.health = (short) ScriptRuntime.pop();
			if (unit.health < 0) {
				unit.health = 0;
			}
			if (unit.health > unit.maxHealth) {
				unit.health = unit.maxHealth;
			}
			break;
		}

		case 120: { // walk to x,y; runs again until the unit is there
			int tileX = p_arg2;
			int tileY = p_arg3;
			Unit unit = p_arg1 == 0 ? GameData.player : (Unit) ScriptRuntime.getCurrentObject();
			// Offsets gain the param tile only for a GameObject that is not a Unit; the unit steps
			// only when both offsets are non-negative, and the command re-runs until its tile
			// equals the computed one.
			if (p_arg2 >= 0 && p_arg3 >= 0) {
				if (ScriptRuntime.getCurrentObject() instanceof GameObject && !(ScriptRuntime.getCurrentObject() instanceof Unit)) {
					GameObject gameObject = (GameObject) ScriptRuntime.getCurrentObject();
					tileX += gameObject.param >> 16 & 0xFFFF;
					tileY += gameObject.param >> 0 & 0xFFFF;
				}
				unit.stepToward(GameMap.tileToPixel(tileX), GameMap.tileToPixelCoord(tileY), true);
			}
			if (unit.tileX == tileX && unit.tileY == tileY) {
				break;
			}
			return 3;
		}

		case 121:
			(p_arg1 == 0 ? GameData.player : (Unit) ScriptRuntime.getCurrentObject()).setBehavior((byte) p_arg2);
			break;

		case 122: {
			GameObject gameObject = p_arg1 == 0 ? GameData.player : (Unit) ScriptRuntime.getCurrentObject();
			if (gameObject.mode == 10) {
				gameObject.mode = -1;
			}
			gameObject.setMode((byte) p_arg2);
			break;
		}

		case 123:
			// p_arg2 is multiplied by 1000, so 5 is passed as 5000.
			GameData.player.addTimedEffect(0, p_arg1, p_arg2 * 1000, 0, 0);
			break;

		case 129:
			HG.setCurrentScreen(1);
			break;

		case 130:
			HG.setCurrentScreen(0);
			break;

		case 131:
			HG.pushScreenById(47);
			HG.beginTransition(3, -1);
			break;

		case 145: {
			int tileX = p_arg1;
			int tileY = p_arg2;
			// Offsets are relative to the param tile only for kinds 5 and 22; otherwise they are
			// used as absolute tiles.
			if (ScriptRuntime.getCurrentObject() instanceof GameObject) {
				GameObject gameObject = (GameObject) ScriptRuntime.getCurrentObject();
				switch(gameObject.kind) {
				case 5:
				case 22:
					tileX += gameObject.param >> 16 & 0xFFFF;
					tileY += gameObject.param >> 0 & 0xFFFF;
					break;
				default:
					break;
				}
			}
			int index = GameData.objectCount;
			// Every kind-9 object on that tile, not just the first, gets bits 0x72 set, 0x1
			// cleared and mode 8.
			while (--index >= 0) {
				GameObject gameObject = GameData.objects[index];
				if (gameObject.kind == 9 && gameObject.tileX == tileX && gameObject.tileY == tileY) {
					gameObject.flags |= 0x72;
					gameObject.flags &= ~1;
					gameObject.setMode((byte) 8);
				}
			}
			break;
		}

		default:
			HG.logDebug("execCommand: Unknown Script Command: #" + Integer.toHexString(p_command));

			break;
		}
		return 1;
	}
}
