/*
 * Reloads the scene an ADSWindow shows from the file named by the scene's name and directory,
 * handing a freshly read Scene to setScene. A scene with no file gets an information message.
 * Unsaved edits are dropped only after the user confirms, and a read error keeps the current scene
 * and reports the cause.
 */
package brinetro;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Reads the window's scene again from its file (for instance after another program changed it).
 */
public class Reload
{
	private final ADSWindow window;

	public Reload(ADSWindow window)
	{
		this.window = window;
	}

	/**
	 * Replace the window's scene by its file's content; the window refreshes the view, the list and
	 * the footer. Unsaved changes are dropped only after the user agrees.
	 */
	public void reload()
	{
		Scene scene = window.getScene();
		if (scene.getName() == null || scene.getDirectory() == null)
		{
			JOptionPane.showMessageDialog(window.getComponent(), "The scene has not been saved to a file yet.", "Reload Scene", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (window.isModified() && JOptionPane.showConfirmDialog(window.getComponent(), "Drop the unsaved changes and read the scene again from its file?", "Reload Scene", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		File file = new File(scene.getDirectory(), scene.getName());
		try
		{
			// The new Scene is fully built before setScene runs, so a failed read never leaves the
			// window holding a partial scene.
			window.setScene(new Scene(file));
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(window.getComponent(), "Cannot read " + file + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
