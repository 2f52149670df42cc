// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A standard message box.
 */
public class BStandardDialog {

  /** The kind of message, which sets the icon. */
  public static final class Style {
    final int messageType;

    private Style(int messageType) {
      this.messageType = messageType;
    }
  }

  public static final Style ERROR = new Style(JOptionPane.ERROR_MESSAGE);

  private final String title;
  private final Object message;
  private final Style style;

  /** message is a String, or a String[] shown one element a line. */
  public BStandardDialog(String title, Object message, Style style) {
    this.title = title;
    this.message = message;
    this.style = style;
  }

  /** Shows the message modally over parent (may be null). */
  public void showMessageDialog(Widget parent) {
    Component owner = parent == null ? null : parent.getComponent();
    JOptionPane.showMessageDialog(owner, message, title, style.messageType);
  }
}
