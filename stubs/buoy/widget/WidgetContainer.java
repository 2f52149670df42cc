// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import java.awt.Container;
import java.util.ArrayList;

/**
 * A widget that holds other widgets.
 */
public abstract class WidgetContainer extends Widget {

  /** The children in add order, hidden ones included. */
  final ArrayList<Widget> children = new ArrayList<>();

  /** Number of children, hidden ones included. */
  public int getChildCount() {
    return children.size();
  }

  /** Takes the child from its old container (this one too) and appends it to this one's list. */
  void adopt(Widget child) {
    if (child.parent != null) {
      child.parent.release(child);
    }
    child.parent = this;
    children.add(child);
  }

  /** Removes the child from the list and its component from the Swing parent. */
  void release(Widget child) {
    children.remove(child);
    child.parent = null;
    Container swingParent = child.component.getParent();
    if (swingParent != null) {
      swingParent.remove(child.component);
    }
  }
}
