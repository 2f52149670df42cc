// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import javax.swing.JFrame;

/**
 * A top-level frame.
 */
public class BFrame extends WindowWidget {

  public BFrame() {
    component = new JFrame();
  }

  public BFrame(String title) {
    component = new JFrame(title);
  }

  @Override
  public JFrame getComponent() {
    return (JFrame) component;
  }
}
