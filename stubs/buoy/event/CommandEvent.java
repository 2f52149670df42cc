// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.event;

import buoy.widget.Widget;

/**
 * Sent by a button when it is activated (clicked or from the keyboard).
 */
public class CommandEvent {

  private final Widget widget;

  public CommandEvent(Widget widget) {
    this.widget = widget;
  }

  /** The widget the event came from. */
  public Widget getWidget() {
    return widget;
  }
}
