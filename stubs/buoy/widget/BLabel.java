// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import javax.swing.JLabel;

/**
 * A text label.
 */
public class BLabel extends Widget {

  public BLabel(String text) {
    component = new JLabel(text);
  }
}
