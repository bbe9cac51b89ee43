/*
 * Declares index-based prefetch, play and stop calls, plus suspend, resume, loading and
 * volume-change callbacks, for an implementing class.
 */
package unnamed;

public interface MenuListener2 {
	
	public void prefetch( int index );
	
	public void play( int index );
	
	public void stop( int index );
	
	public void resumeMusic();
	
	public void suspend();
	
	public void resumeSuspended();
	
	public void loadSounds();
	
	public void onVolumeChanged( int option, int sound );
	
	
} // END CLASS DEF
