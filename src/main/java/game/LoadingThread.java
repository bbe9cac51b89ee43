/*
 * Runs a load job off the display thread. Job 0 builds the flag tables, language data, graphics
 * tables, sound and more-games data, and marks HG as loaded. For every job GameFlow then builds
 * its screen, shared resources are reloaded, and the job ends by running the next command. While
 * the thread is registered, HG's frame loop shows the loading state with progress, and clearing
 * that registration at the end releases it.
 */
package game;

import unnamed.FlagTable;
import unnamed.GameFlow;
import unnamed.Gfx;
import unnamed.Language;
import unnamed.Menu;
import unnamed.MoreGames;
import unnamed.SoundManager;

public class LoadingThread extends Thread
{

	public int loadId;

	public int loadArg;

	public int nextCommand;

	public int progress;

	public LoadingThread(int id, int arg, int nextCmd)
	{
		progress = 0;
		loadId = id;
		loadArg = arg;
		nextCommand = nextCmd;
	}

	public void run()
	{
		try
		{

			int command;
			switch (loadId)
			{
			case 0:
				FlagTable.remapTables();
				Language.init();
				Gfx.loadGraphicsTable("/gt");
				Gfx.loadGraphicsTable("/c");
				Gfx.loadGraphicsTable("/f");
				SoundManager.loadSoundTable();
				SoundManager.initBackend();
				MoreGames.start();
				HG.loaded = true;
				break;
			}
			try
			{
				// A command returned by GameFlow replaces the one given to startLoading; -1 keeps
				// it.
				command = GameFlow.onBuildScreen(loadId, loadArg);
				if (command != -1)
				{
					nextCommand = command;
				}
			}
			catch (Throwable e)
			{
				HG.logError(e, (new StringBuffer("Game.onLoad(")).append(loadId).append(", ").append(loadArg).append(")").toString());
			}
			Gfx.reloadImages(true);
			SoundManager.release();
			Menu.loadStateTable();
			Language.loadAllGroups();
			GameFlow.onScreenShown(loadId, loadArg);
			System.gc();
			progress = 100;
			HG.sleep(200L);
			HG.handleCommand(nextCommand, loadArg);
			HG.instance.resumeApp();
			HG.setLoader(null);
		}
		catch (Throwable e)
		{
			HG.logError(e, "LoadingThread.run");
		}
	}

}
