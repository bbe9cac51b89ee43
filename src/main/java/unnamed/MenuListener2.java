package unnamed;

public interface MenuListener2 {
	
	public void onItemChosen( int itemIndex );
	
	public void onItemFocus( int selectionId );
	
	public void onAction( int actionId );
	
	public void onOpen();
	
	public void onClose();
	
	public void onBack();
	
	public void onRefresh();
	
	public void onCellSet( int type, int cellIndex );
	
	
} // END CLASS DEF
