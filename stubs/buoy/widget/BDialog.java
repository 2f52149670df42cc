// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * A dialog window.
 */
public class BDialog extends WindowWidget {

  /** A dialog with no owner. */
  public BDialog() {
    component = new JDialog();
  }

  /** A dialog owned by parent (may be null). */
  public BDialog(WindowWidget parent, String title, boolean modal) {
    Window owner = parent == null ? null : (Window) parent.getComponent();
    component = new JDialog(owner, title,
        modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
  }

  @Override
  public JDialog getComponent() {
    return (JDialog) component;
  }
}
