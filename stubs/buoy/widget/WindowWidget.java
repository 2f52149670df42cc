// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.RootPaneContainer;

/**
 * A top-level window (JFrame or JDialog) holding one content widget.
 */
public abstract class WindowWidget extends WidgetContainer {

  /** Replaces the window's content with the widget. */
  public void setContent(Widget widget) {
    for (Widget old : new ArrayList<>(children)) {
      release(old);
    }
    adopt(widget);
    Container pane = ((RootPaneContainer) component).getContentPane();
    pane.add(widget.component, BorderLayout.CENTER);
    pane.revalidate();
  }

  /** Closes the window and releases its resources. */
  public void dispose() {
    ((Window) component).dispose();
  }

  public void setBounds(Rectangle bounds) {
    component.setBounds(bounds);
  }

  public Rectangle getBounds() {
    return component.getBounds();
  }

  /** Sizes the window to its content's preferred size. */
  public void pack() {
    ((Window) component).pack();
  }

  public void setTitle(String title) {
    if (component instanceof Frame) {
      ((Frame) component).setTitle(title);
    } else {
      ((Dialog) component).setTitle(title);
    }
  }
}
