// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import javax.swing.JCheckBox;

/**
 * A check box with its own label.
 */
public class BCheckBox extends Widget {

  public BCheckBox(String text, boolean state) {
    component = new JCheckBox(text, state);
  }

  /** True when ticked. */
  public boolean getState() {
    return ((JCheckBox) component).isSelected();
  }
}
