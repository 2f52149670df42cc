// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import buoy.event.CommandEvent;
import buoy.event.MousePressedEvent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A push button. Sends a MousePressedEvent when any mouse button is pressed on it and a
 * CommandEvent when it is activated (click or keyboard).
 */
public class BButton extends Widget {

  public BButton(Icon icon) {
    JButton button = new JButton(icon);
    component = button;
    button.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        dispatchEvent(new MousePressedEvent(BButton.this));
      }
    });
    button.addActionListener(e -> dispatchEvent(new CommandEvent(this)));
  }

  @Override
  public JButton getComponent() {
    return (JButton) component;
  }
}
