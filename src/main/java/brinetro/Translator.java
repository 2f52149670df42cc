package brinetro;

import buoy.widget.BFrame;

/**
 * A file format plug-in, offered in the File > Import and File > Export menus.
 */
public interface Translator
{
	/** The name shown in the menus. */
	String getName();

	/** Whether the format is offered in the Import menu. */
	boolean canImport();

	/** Whether the format is offered in the Export menu. */
	boolean canExport();

	/** Ask for a file and add its objects to the scene. */
	void importFile(BFrame parent, Scene theScene);

	/** Ask for options and a file, and write the scene to it. */
	void exportFile(BFrame parent, Scene theScene);
}
