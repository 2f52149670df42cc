// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import buoy.event.EventSource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * A user interface element wrapping one Swing component.
 */
public abstract class Widget extends EventSource {

  /** The Swing component; set by each subclass's constructor. */
  Component component;

  /** The container holding this widget, or null. */
  WidgetContainer parent;

  /** The Swing component that shows this widget. */
  public Component getComponent() {
    return component;
  }

  /** The container holding this widget, or null when it is in none. */
  public WidgetContainer getParent() {
    return parent;
  }

  /** The component's name (may be null). */
  public String getName() {
    return component.getName();
  }

  /** Shows or hides the widget and lays out its surroundings again. */
  public void setVisible(boolean visible) {
    component.setVisible(visible);
    if (component instanceof JComponent) {
      ((JComponent) component).revalidate();
    }
  }

  public boolean isVisible() {
    return component.isVisible();
  }

  public void repaint() {
    component.repaint();
  }

  public Dimension getPreferredSize() {
    return component.getPreferredSize();
  }

  public void setBackground(Color color) {
    component.setBackground(color);
  }
}
