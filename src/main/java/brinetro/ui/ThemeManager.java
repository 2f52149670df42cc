/*
 * Loads icons by name from the classpath and falls back to an empty image, so callers never need a
 * null check.
 */
package brinetro.ui;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Supplies the program's icons.
 */
public class ThemeManager
{
	/**
	 * Return the icon with a given name, read from /brinetro/Icons/&lt;name&gt;.png on the
	 * classpath. Never returns null: a missing file gives a blank 24x24 icon.
	 */
	public static Icon getIcon(String name)
	{
		// The leading slash makes the path absolute from the classpath root rather than relative
		// to this package.
		URL url = ThemeManager.class.getResource("/brinetro/Icons/" + name + ".png");
		if (url == null)
			return new ImageIcon(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB));
		return new ImageIcon(url);
	}
}
