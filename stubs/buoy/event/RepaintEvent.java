// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.event;

import buoy.widget.Widget;

import java.awt.Graphics2D;

/**
 * Sent by a CustomWidget each time it paints, so its owner can draw into it.
 */
public class RepaintEvent {

  private final Widget widget;
  private final Graphics2D graphics;

  public RepaintEvent(Widget widget, Graphics2D graphics) {
    this.widget = widget;
    this.graphics = graphics;
  }

  /** The widget being painted. */
  public Widget getWidget() {
    return widget;
  }

  /** The graphics to draw with. */
  public Graphics2D getGraphics() {
    return graphics;
  }
}
