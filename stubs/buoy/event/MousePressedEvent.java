// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.event;

import buoy.widget.Widget;

/**
 * Sent by a widget when a mouse button is pressed on it.
 */
public class MousePressedEvent {

  private final Widget widget;

  public MousePressedEvent(Widget widget) {
    this.widget = widget;
  }

  /** The widget the event came from. */
  public Widget getWidget() {
    return widget;
  }
}
