// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A widget drawn inside a border.
 */
public class BOutline extends WidgetContainer {

  private BOutline(Widget content, Border border) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(border);
    component = panel;
    adopt(content);
    panel.add(content.component, BorderLayout.CENTER);
  }

  /** Wraps content in an empty border of the given thickness on every side. */
  public static BOutline createEmptyBorder(Widget content, int thickness) {
    return new BOutline(content,
        BorderFactory.createEmptyBorder(thickness, thickness, thickness, thickness));
  }
}
