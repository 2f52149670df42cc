// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file chooser shown as a modal open or save dialog.
 */
public class BFileChooser extends Widget {

  /** Whether the chooser opens or saves a file. */
  public static final class SelectionMode {
    private SelectionMode() {
    }
  }

  public static final SelectionMode OPEN_FILE = new SelectionMode();
  public static final SelectionMode SAVE_FILE = new SelectionMode();

  private final SelectionMode mode;

  public BFileChooser(SelectionMode mode, String title) {
    this.mode = mode;
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(title);
    component = chooser;
  }

  @Override
  public JFileChooser getComponent() {
    return (JFileChooser) component;
  }

  public void setSelectedFile(File file) {
    getComponent().setSelectedFile(file);
  }

  public File getSelectedFile() {
    return getComponent().getSelectedFile();
  }

  /** Sets the folder shown. */
  public void setDirectory(File directory) {
    getComponent().setCurrentDirectory(directory);
  }

  /** The folder shown (when closed, the one the user was in). */
  public File getDirectory() {
    return getComponent().getCurrentDirectory();
  }

  /** Shows the dialog modally over parent (may be null); true when the user approved. */
  public boolean showDialog(Widget parent) {
    Component owner = parent == null ? null : parent.getComponent();
    int result = mode == SAVE_FILE
        ? getComponent().showSaveDialog(owner)
        : getComponent().showOpenDialog(owner);
    return result == JFileChooser.APPROVE_OPTION;
  }
}
