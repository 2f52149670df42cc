/*
 * Gives the per-user settings folder, a ".brinetro" folder in the user's home directory.
 */
package brinetro;

import java.io.File;

/**
 * Where the program keeps its files.
 */
public class FileSystem
{
	/** The per-user settings folder (it holds ads.properties); it is created when missing. */
	public static String getSettingsPath()
	{
		File dir = new File(System.getProperty("user.home"), ".brinetro");
		dir.mkdirs();
		return dir.getPath();
	}
}
