// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * A grid of widgets in a JPanel with a GridBagLayout. The callers only build it empty.
 */
public class FormContainer extends WidgetContainer {

  public FormContainer(int columns, int rows) {
    // Unlike buoy, columns and rows are ignored.
    component = new JPanel(new GridBagLayout());
  }
}
