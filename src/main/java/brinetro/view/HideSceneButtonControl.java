/*
 * Builds a flat icon button that hides the scene of a MeshViewer and repaints it when clicked. A
 * click on any other kind of canvas does nothing.
 */
package brinetro.view;

import brinetro.MeshViewer;
import brinetro.ViewerCanvas;
import brinetro.ui.ThemeManager;
import brinetro.ui.Translate;

import buoy.event.CommandEvent;
import buoy.widget.BButton;
import buoy.widget.Widget;

import javax.swing.BorderFactory;
import javax.swing.Icon;

public class HideSceneButtonControl implements ViewerControl {

  @Override
  public Widget createWidget(final ViewerCanvas view) {
    final BButton envButton;
    final Icon hideIcon = ThemeManager.getIcon("hide_scene_42");
    envButton = new BButton(hideIcon);
    envButton.getComponent().setOpaque(true);
    envButton.getComponent().setFocusPainted(false);
    envButton.getComponent().setRolloverEnabled(false);
    envButton.getComponent().setContentAreaFilled(false);
    // An empty border with no painted content area leaves only the icon visible, with a small
    // inset.
    envButton.getComponent().setBorder(BorderFactory.createEmptyBorder(1, 2, 0, 2));
    
    envButton.addEventLink(CommandEvent.class, new Object() {
      void processEvent() {
          // Only a MeshViewer has setSceneVisible, so the cast is guarded.
          if (view instanceof MeshViewer) {
                MeshViewer mv = (MeshViewer)view;
                mv.setSceneVisible(false);
                view.repaint();
          }
      }
    });
    view.addEventLink(ViewChangedEvent.class, new Object() {
      void processEvent() {
      }
    });
    return envButton;
  }

  @Override
  public String getName() {
    return Translate.text("Solid Front");
  }

}
