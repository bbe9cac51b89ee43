/*
 * Platform hooks: activate ignores its flag and returns false, while openPlatformLink passes a
 * non-empty URL to the platform, logs any exception, then always ends the application.
 */
package unnamed;

import game.HG;

public final class Device
{
	public static final void launchIfEnabled()
	{
		activate(HG.getOption( 9 ) != 0);
	}

	public static final boolean activate( boolean enable )
	{
		return false;
	}
	
	public static void openPlatformLink( String url )
	{
		if( url != null  &&  url.length() > 0 )
		{
			try
			{
				HG.instance.platformRequest( url );
			}
			catch( Exception e )
			{
				HG.logError( e, "Device.doPlatformRequest()" );
			}
		}
		HG.instance.notifyDestroyed();
	}
}
