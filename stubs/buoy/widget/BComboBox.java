// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import javax.swing.JComboBox;

/**
 * A drop-down choice list; the first item starts selected.
 */
public class BComboBox extends Widget {

  public BComboBox(Object[] items) {
    component = new JComboBox<Object>(items);
  }

  public int getSelectedIndex() {
    return ((JComboBox<?>) component).getSelectedIndex();
  }
}
