// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.widget;

import buoy.event.RepaintEvent;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A widget painted by its owner: each paint dispatches a RepaintEvent.
 */
public class CustomWidget extends Widget {

  public CustomWidget() {
    component = new JPanel() {
      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        CustomWidget.this.dispatchEvent(new RepaintEvent(CustomWidget.this, (Graphics2D) g));
      }
    };
  }

  @Override
  public JPanel getComponent() {
    return (JPanel) component;
  }
}
