package unnamed;

import game.HG;

import javax.microedition.midlet.MIDlet;

public final class Device
{
	public static final void launchIfEnabled()
	{
		final boolean enable = HG.getOption2( 9 ) != 0;
		activate(enable);
	}

	public static final boolean activate( boolean enable )
	{
		return false;
	}
	
	public static void openPlatformLink( String url )
	{
		boolean openStore = false;
		if( url != null  &&  url.length() > 0 )
		{
			try
			{
				((MIDlet)HG.instance).platformRequest( url );
			}
			catch( Exception e )
			{
				openStore = false;
				HG.logError( e, "Device.doPlatformRequest()" );
			}
		}
		((MIDlet)HG.instance).notifyDestroyed();
	}
}
