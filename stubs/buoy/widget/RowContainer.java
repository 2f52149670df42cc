// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * A row of widgets in a JPanel. The panel starts with a GridBagLayout that follows each child's
 * LayoutInfo; when the caller sets another LayoutManager on the panel, that one places the
 * children and the LayoutInfo is not used.
 */
public class RowContainer extends WidgetContainer {

  private LayoutInfo defaultLayout;

  public RowContainer() {
    component = new JPanel(new GridBagLayout());
  }

  @Override
  public JPanel getComponent() {
    return (JPanel) component;
  }

  /** Appends the widget with the default layout. */
  public void add(Widget widget) {
    add(widget, defaultLayout);
  }

  /** Appends the widget; a widget already in this row moves to the end. layout may be null. */
  public void add(Widget widget, LayoutInfo layout) {
    adopt(widget);
    JPanel panel = getComponent();
    if (panel.getLayout() instanceof GridBagLayout) {
      panel.add(widget.component, LayoutInfo.constraints(layout, GridBagConstraints.RELATIVE, 0));
    } else {
      panel.add(widget.component);
    }
    panel.revalidate();
  }

  /** The child at the given position, in add order (hidden children included). */
  public Widget getChild(int index) {
    return children.get(index);
  }

  /** Layout for children added without one. */
  public void setDefaultLayout(LayoutInfo layout) {
    defaultLayout = layout;
  }
}
