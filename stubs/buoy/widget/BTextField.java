// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import javax.swing.JTextField;

/**
 * A one-line text field.
 */
public class BTextField extends Widget {

  /** A field holding text, with the given column count. */
  public BTextField(String text, int columns) {
    component = new JTextField(text, columns);
  }

  @Override
  public JTextField getComponent() {
    return (JTextField) component;
  }
}
