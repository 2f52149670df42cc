// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * How a child is placed in its cell: alignment, fill, insets and padding.
 */
public class LayoutInfo {

  /** Alignment: right side of the cell. */
  public static final int EAST = GridBagConstraints.EAST;

  /** Fill: keep the preferred size. */
  public static final int NONE = GridBagConstraints.NONE;

  /** Fill: fill the cell both ways. */
  public static final int BOTH = GridBagConstraints.BOTH;

  private final int alignment;
  private final int fill;
  private final Insets insets;
  private final Dimension padding;

  /** insets and padding may be null. */
  public LayoutInfo(int alignment, int fill, Insets insets, Dimension padding) {
    this.alignment = alignment;
    this.fill = fill;
    this.insets = insets;
    this.padding = padding;
  }

  public int getAlignment() {
    return alignment;
  }

  /** GridBag constraints for a child in the given cell; info may be null (centred, no fill). */
  static GridBagConstraints constraints(LayoutInfo info, int x, int y) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = x;
    c.gridy = y;
    if (info != null) {
      c.anchor = info.alignment;
      c.fill = info.fill;
      if (info.insets != null) {
        c.insets = (Insets) info.insets.clone();
      }
      if (info.padding != null) {
        c.ipadx = info.padding.width;
        c.ipady = info.padding.height;
      }
    }
    return c;
  }
}
