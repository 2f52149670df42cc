// Stand-in for the buoy toolkit, written from the project's callers.
package buoy.xml;

import javax.swing.ImageIcon;

/**
 * An icon loaded from the class path.
 */
public class IconResource extends ImageIcon {

  /** Loads the icon with ClassLoader.getResource(name); name has no leading slash. */
  public IconResource(String name) {
    super(IconResource.class.getClassLoader().getResource(name));
  }
}
