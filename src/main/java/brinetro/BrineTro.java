/*
 * Starts the program on the Swing event thread and keeps the static state that all windows share:
 * the registered translators and the directory last used in a file chooser.
 */
package brinetro;

import brinetro.translators.step.STEPTranslator;

import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The application: starts the main window on a new scene, or on the scene file named as the first
 * argument.
 */
public class BrineTro
{
	/**
	 * Null until a file chooser stores a directory; all windows share this value.
	 */
	private static String currentDirectory;
	private static final Vector<Translator> translators = new Vector<Translator>();

	static
	{
		// STEP is the only translator registered, so the Import and Export menus hold one entry
		// each at most.
		translators.add(new STEPTranslator());
	}

	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() -> {
			Scene scene = new Scene();
			try
			{
				// If the named file cannot be read, the error is printed and the empty scene made
				// above is used instead.
				if (args.length > 0)
					scene = new Scene(new File(args[0]));
			}
			catch (Exception ex)
			{
				System.err.println("Cannot read " + args[0] + ": " + ex);
			}
			ADSWindow window = new ADSWindow(scene);
			window.setVisible(true);
			window.frameCurrentViewWithCamera();
		});
	}

	/** The file format translators, offered in the File > Import and File > Export menus. */
	public static Translator[] getTranslators()
	{
		// Returns a new array on each call, so callers cannot change the registered list through
		// it.
		return translators.toArray(new Translator[0]);
	}

	/** The program version. */
	public static String getVersion()
	{
		return "1.0";
	}

	/** The directory last used in a file chooser, or null. */
	public static String getCurrentDirectory()
	{
		return currentDirectory;
	}

	/** Remember the directory last used in a file chooser. */
	public static void setCurrentDirectory(String dir)
	{
		currentDirectory = dir;
	}
}
