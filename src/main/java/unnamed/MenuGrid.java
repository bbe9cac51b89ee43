/*
 * Keeps a grid of slots that shows either the player's marked items or learned skills, and acts on
 * the slot the player picks; both build methods use four columns and two rows. A build method
 * sizes the grid, fills slots, places the cursor and refreshes the title. paint draws the panel at
 * the bottom of the screen from the shared static cell array, and handleKey moves the cursor or
 * activates a slot. Activating an item or skill, or pressing a cancel key, calls release, which
 * frees the labels, nulls cells and returns to screen 0, so cells must not be read again until the
 * grid is rebuilt.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

public class MenuGrid {
	
	// 4 ints per cell: type, element index, label string id, icon
	private static int[]
		cells = null;
	
	/**
	 * cursor is the selected cell index; panelLayout caches the title text-box layout, which paint
	 * rebuilds only while dirty is set.
	 */
	private static int
		columns = 0,
		rows = 0,
		cursor = 0,
		panelLayout[] = null;
	
	private static boolean
		dirty = true;
	
	/**
	 * title is the menu heading shown over an empty cell; lastTitle is the text currently shown,
	 * kept to detect a change.
	 */
	private static String
		lastTitle = null,
		title = null;
	
	/**
	 * Set when an item slot is activated; buildItemMenu then places the cursor on the cell index
	 * held in that item's values[7].
	 */
	public static SaveState
		selectedItem = null;
	
	public static int getRows(){
		return rows;
	}
	
	public static void buildItemMenu(){ // slots (4x2)
		title = Language.getString( 19 );
		MenuGrid.setGridSize( 4, 2 );
		
		// Only items with bit 8 of values[10] set get a slot, and the slot number comes from the
		// item table, not the list position; fillSlot drops any number past the grid.
		int i = GameData.player.items.size();
		while( --i >= 0 ){
			SaveState item = (SaveState) GameData.player.items.elementAt( i );
			if( (item.values[ 10 ] & 8) != 0 ){
				MenuGrid.fillSlot( ItemTable.getItemInfo( item.itemId, 7 ), 2, i );
			}
		}
		if( MenuGrid.selectedItem != null ){
			cursor = MenuGrid.selectedItem.values[ 7 ];
		} else {
			selectFirstActive();
		}
		refreshTitle();
	}
	
	public static void buildSkillMenu(){
		title = Language.getString( 20 );
		MenuGrid.setGridSize( 4, 2 );
		int i = SkillData.getWeaponCount();
		while( --i >= 0 ){
			if( GameData.player.hasLearned( i ) ){
				// The slot is the weapon index itself, so with eight cells only learned weapons 0
				// to 7 appear.
				MenuGrid.fillSlot( i, 3, i );
			}
		}
		if( Unit.quickSlotB != -1 ){
			cursor = Unit.quickSlotB;
		} else {
			selectFirstActive();
		}
		refreshTitle();
	}
	
	/**
	 * Must run before fillSlot: it allocates cells and marks every cell empty (type 0, label and
	 * icon -1), then switches to screen 6.
	 */
	public static void setGridSize( int cols, int rows ){
		columns = cols;
		MenuGrid.rows = rows;
		int iCells = MenuGrid.getCellCount();
		cells = new int[ iCells * 4 ];
		while( --iCells >= 0 ){
			int iCell = iCells * 4;
			cells[ iCell + 2 ] = -1;
			cells[ iCell + 3 ] = -1;
		}
		HG.setCurrentScreen( 6 );
		FlagTable.latchFlags();
	}
	
	/**
	 * Scans from the last cell down, so the highest-numbered non-empty cell is chosen; if every
	 * cell is empty the cursor goes to 0.
	 */
	private static void selectFirstActive(){
		int i = MenuGrid.getCellCount();
		while( --i >= 0 ){
			if( MenuGrid.getSlotValue( i, 0 ) != 0 ){
				cursor = i;
				return;
			}
		}
		cursor = 0;
	}
	
	/**
	 * Frees the label of every cell before nulling cells, so any later read of cells needs a
	 * rebuild first.
	 */
	public static void release(){
		int i = MenuGrid.getCellCount();
		while( --i >= 0 ){
			Language.releaseString( cells[ i * 4 + 2 ] );
		}
		cells = null;
		HG.setCurrentScreen( 0 );
	}
	
	public static int getCellCount(){
		return columns * rows;
	}
	
	/**
	 * Store data in a grid slot.
	 * @param selectionId index of the slot in the grid
	 * @param type 1=action (calls HG.handleCommand(elementIndex,0)) 2=item (sets selectedItem) 3=skill (calls player.setStateForTarget( 3, elementIndex )) 4=skill info
	 * @param elementIndex index of the item or skill shown in the slot
	 */
	public static void fillSlot( int selectionId, int type, int elementIndex ){
		if( (selectionId >= MenuGrid.getCellCount() ) )
			return;
		final int 	iCell = selectionId * 4;
		int			icon = -1;
		StringBuffer sbLabel = new StringBuffer();
		// Type 1 and unknown types match no case, so they keep icon -1 and an empty label.
		switch( type ){
			case 2: // item
				SaveState item = (SaveState) GameData.player.items.elementAt(elementIndex);
				icon = item.values[ 2 ];
				sbLabel = sbLabel.append( item.label ).append( ' ' ).append( '(').append( item.count ).append( ')' );
				break;
			case 3: // skill
				// Sprite 0xbd sits in the low 16 bits and weapon property 1 is the frame in the
				// high bits: a property of 2 gives 0x200BD.
				icon = ( (SkillData.getWeaponProperty( elementIndex, 1 ) << 16) | 0xbd);
                sbLabel = sbLabel.append( Language.getString( SkillData.getWeaponProperty( elementIndex, 0 ) ) );
				// Worked labels: property 1 appends the player's own charges as "(3)", any other
				// non-zero value appends shared charges as "(3 / 5)".
				switch( SkillData.getWeaponProperty( elementIndex, 11 ) ){
					case 0: // no usage count
						break;
					case 1: // private usage count
						sbLabel = sbLabel.append( ' ' ).append( '(' ).append( GameData.player.getCharges( elementIndex ) ).append( ')' );
						break;
					default: // shared usage count
						sbLabel = sbLabel.append( ' ' ).append( '(' ).append( Unit.charges[ elementIndex ] ).append( ' ' ).append( '/' ).append( ' ' ).append( Unit.extraCharges[ elementIndex ] ).append( ')' );
						break;
				}
				break;
			case 4: // skill info
				icon = SkillHandler.getSkillProperty( elementIndex, 2 );
                sbLabel = sbLabel.append( Language.getString( SkillHandler.getSkillProperty( elementIndex, 0 ) ) ).append( ' ' ).append( '(' ).append( GameData.player.canUseSkill( elementIndex ) ).append( '/' ).append( GameData.player.isSkillEnabled( elementIndex ) ).append( ')' );
				break;
		}
		cells[ iCell + 0 ] = type;
		cells[ iCell + 1 ] = elementIndex;
        // The label is registered with Language and only its id is kept; release frees it again.
        cells[ iCell + 2 ] = Language.addStringWithFlag( sbLabel.toString(), false );
		cells[ iCell + 3 ] = icon;
	}
	
	public static int getSlotValue( int selectionId, int index ){
		// Cells are flattened at four ints each: slot 3, field 2 reads cells[14].
		index += selectionId * 4;
		return cells[ index ];
	}
	
	/**
	 * An empty cell under the cursor shows the menu title, otherwise the cell's label; dirty is
	 * raised only when the text changes, so paint re-lays the text box only then.
	 */
	private static void refreshTitle(){
		final String newTitle;
		switch( getSlotValue( cursor, 0 )){
			case 0:
				newTitle = title;
				break;
			default:
				newTitle = Language.getString( getSlotValue( cursor, 2 ) );
				break;
		}
		if( lastTitle == null || !lastTitle.equals( newTitle ) ){
			lastTitle = newTitle;
			dirty = true;
		}
	}
	
	private static void activateSlot( int index ){
		// The byte cast leaves any index below 128 unchanged.
		cursor = ( byte ) index;
		int actionData = getSlotValue( index, 1 );
		// Types 0 and 4 do nothing; items and usable skills close the grid, while an action leaves
		// it open.
		switch( getSlotValue( index, 0 ) ){
			case 1: // action on the selected index
				HG.handleCommand( actionData, 0 );
				break;
			case 2: // select item
				selectedItem = (SaveState) GameData.player.items.elementAt( actionData );
				MenuGrid.release();
				break;
			case 3: // activate skill (get the skill id and use)
				// A skill that needs charges and has none is ignored, and the grid stays open.
				if( GameData.player.hasLearned( actionData ) && (
					SkillData.getWeaponProperty( actionData, 11 ) == 0  ||  GameData.player.hasCharges( actionData )
				) ){
					GameData.player.setStateForTarget( (byte)3, actionData );
					MenuGrid.release();
				}
				break;
		}
	}
	
	public static void paint( Graphics graphics, boolean showTitle ){
		Gfx.resetClip( graphics );
		int marginX = 5;
		int marginY = 5;
		int cellWidth = Gfx.getTransformWidth( 189, 0 );
		int cellHeight = Gfx.getTransformHeight( 189, 0 );
		// With 4 columns of 30-pixel cells the panel is 4 * 35 + 5 = 145 wide; the extra half cell
		// of height is the gap above the first row.
		int panelWidth = columns * ( cellWidth + marginX ) + marginX;
		int panelHeight = rows * ( cellHeight + marginY ) + cellHeight / 2 + marginY;
		int lineHeight = Gfx.getFontHeight( 0 );
		int left = ( Gfx.screenWidth - panelWidth ) / 2;
		int right = ( Gfx.screenWidth + panelWidth ) / 2;
		// The panel sits on the screen bottom, centred, and the title line sits one and a half
		// font heights above its top.
		int top = Gfx.screenHeight - panelHeight;
		int titleY = Gfx.screenHeight - panelHeight - lineHeight * 3 / 2;
		int topStep = Gfx.getSpriteWidth( 186 );
		int sideStep = Gfx.getSpriteHeight( 182 );
		int topEnd = right + Gfx.getSpriteValue( 185, 5 );
		int sideY = top + Gfx.getSpriteHeight( 183 ) + Gfx.getSpriteValue( 183, 6 );
		int topX = left;
		graphics.setColor( 16777215 );
		graphics.fillRect( left, top, panelWidth, panelHeight );
		// side borders down to the bottom of the screen
		do {
			Gfx.drawSprite( graphics, left, sideY, 182 );
			Gfx.drawSprite( graphics, right, sideY, 184 );
		} while( ( sideY += sideStep ) < Gfx.screenHeight );
		// top border
		do {
			Gfx.drawSprite( graphics, topX, top, 186 );
		} while( ( topX += topStep ) < topEnd );
		// Corner and centre pieces are drawn after the tiled edges, so they cover the tile ends.
		Gfx.drawSprite( graphics, left, top, 183 );
		Gfx.drawSprite( graphics, right, top, 185 );
		Gfx.drawSprite( graphics, Gfx.screenWidth / 2, top, 187 );
		int x = left + marginX;
		int y = top + marginY + cellHeight / 2;
		// Rows break only at half the cell count, so this layout assumes two rows; in a 4 by 2
		// grid, slot 4 starts the second row.
		for( int slot = 0; slot < getCellCount(); slot++ ){
			// second half of the slots goes on the next row
			if( slot == getCellCount() / 2 ){
				x = left + marginX;
				y += marginY + cellHeight;
			}
			Gfx.drawSpriteAligned( graphics, x + cellWidth / 2, y + cellHeight / 2, 188, slot == cursor ? 1 : 0 );
			int type = getSlotValue( slot, 0 );
			int element = getSlotValue( slot, 1 );
			int icon = getSlotValue( slot, 3 );
			boolean enabled = true;
			int shade = 0;
			switch( type ){
				case 0: // empty slot
					// Empty cells show sprite 0xb4 with a frame built from the slot, skipping one
					// value between rows: slot 3 uses 4, slot 4 uses 6.
					icon = 0xb4 | Gfx.packNibbles( slot >= 4 ? slot + 2 : slot + 1, 0 ) << 16;
					enabled = true;
					break;
				case 2: {
					SaveState item = (SaveState) GameData.player.items.elementAt( element );
					enabled = item != null && item.count > 0;
					break;
				}
				case 3:
					enabled = GameData.player.hasLearned( element ) && ( SkillData.getWeaponProperty( element, 11 ) == 0 || GameData.player.hasCharges( element ) );
					break;
				case 4:
					// unusable skill: the shaded part shrinks as the cooldown runs out
					if( !( enabled = GameData.player.canUseSkill( element ) > 0 ) ){
						// Integer percent of the cooldown over property 14 times 1000: with
						// cellHeight 30, cooldown 2500 and property 5 this gives 50 percent and a
						// shade of 15, so the hatch covers the lower 14 pixels.
						shade = cellHeight - cellHeight * ( 100 * GameData.player.getCooldown( element ) / ( SkillHandler.getSkillProperty( element, 14 ) * 1000 ) ) / 100;
					}
					break;
			}
			// icon: sprite id in the low 16 bits, frame in the high 16 bits
			if( icon != -1 && ( icon & 0xffff ) != 0 ){
				// Shift binds tighter than &, so the frame is (icon >> 16) & 0xffff; an icon of -1
				// or a zero sprite id draws nothing.
				Gfx.drawSpriteFrame( graphics, x + cellWidth / 2, y + cellHeight / 2, icon & 0xffff, icon >> 16 & 0xffff, 3 );
			}
			if( !enabled ){
				graphics.setColor( 13421772 );
				// The hatch starts shade pixels below the cell top; disabled items and skills
				// hatch the whole cell because their shade stays 0.
				Gfx.drawDiagonalHatch( graphics, x, y + shade, cellWidth - 1, cellHeight - shade - 1 );
			}
			x += marginX + cellWidth;
		}
		if( showTitle ){
			if( dirty ){
				// Because dirty starts true, the first paint lays out the title; after that, only
				// a change reported by refreshTitle rebuilds it.
				panelLayout = Gfx.initTextBox( null, lastTitle, 0, ( Gfx.screenWidth - panelWidth ) / 2, titleY, panelWidth, titleY + Gfx.getFontHeight( 0 ), 3, 0, Gfx.getIntEntry( 16 ), Gfx.getIntEntry( 17 ) );
				dirty = false;
			}
			int boxWidth = panelWidth + 10;
			int boxHeight = lineHeight + 10;
			// The box extends 5 pixels past the panel on each side and is centred on titleY.
			int boxX = ( Gfx.screenWidth - panelWidth ) / 2 - 5;
			int boxY = titleY - boxHeight / 2;
			graphics.setColor( 16777215 );
			graphics.fillRect( boxX, boxY, boxWidth, boxHeight );
			graphics.setColor( 0 );
			graphics.drawRect( boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3 );
			Gfx.drawTextBox( graphics, panelLayout, lastTitle, 0 );
		}
	}
	
	public static boolean handleKey( int key ){
		int shortcut = -1;
		switch( key ){
			case 2: // up
				// A move up from the top row goes negative and is undone, so the cursor stays put.
				if( ( cursor -= columns ) < 0 ){
					cursor += columns;
				}
				refreshTitle();
				break;
			case 3: // left
				if( cursor % columns > 0 ){
					cursor--;
				}
				refreshTitle();
				break;
			case 4: // right
				// Right stops at the last cell and also refuses to step onto the first cell of the
				// second half: in a 4 by 2 grid, cursor 3 goes to 4 and back to 3.
				if( ++cursor >= getCellCount() ){
					cursor--;
				}
				if( cursor == getCellCount() / 2 ){
					cursor--;
				}
				refreshTitle();
				break;
			case 5: // down
				// A move down past the last row is undone.
				if( ( cursor += columns ) >= getCellCount() ){
					cursor -= columns;
				}
				refreshTitle();
				break;
			case 6:
			case 16:
				activateSlot( cursor );
				break;
			case 8:
			case 21:
			case 22:
				// Cancel keys close the grid without making a selection.
				release();
				break;
			// shortcut keys activate slots 0 to 7 directly
			case 20:
				// Fall-through counts up from -1: keys 12 to 15 give slots 0 to 3 and keys 17 to
				// 20 give 4 to 7; key 16 is skipped because it activates the cursor.
				shortcut++;
			case 19:
				shortcut++;
			case 18:
				shortcut++;
			case 17:
				shortcut++;
			case 15:
				shortcut++;
			case 14:
				shortcut++;
			case 13:
				shortcut++;
			case 12:
				shortcut++;
				activateSlot( shortcut );
				// Activation may have released the grid and left cells null.
				if( cells != null ){
					refreshTitle();
				}
				break;
			default:
				// Returns false to report that the key was not consumed.
				return false;
		}
		return true;
	}
	
} // END CLASS DEF
