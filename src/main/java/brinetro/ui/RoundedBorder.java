/*
 * Paints an anti-aliased outline in a fixed colour and reserves insets sized from the corner
 * radius.
 */
package brinetro.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A one-pixel rounded-rectangle outline, e.g. around a flat button.
 */
public class RoundedBorder extends AbstractBorder
{
	private final int radius;
	private final Color color;

	/** An outline whose corners have this radius, drawn in this colour. */
	public RoundedBorder(int radius, Color color)
	{
		this.radius = radius;
		this.color = color;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		// Works on a copy of the Graphics so the hint and colour don't carry over to later
		// painting, then disposes of the copy.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		// Subtracting one from the width and height keeps the line inside the area. The arc
		// arguments are diameters, hence twice the radius.
		g2.drawRoundRect(x, y, width - 1, height - 1, 2 * radius, 2 * radius);
		g2.dispose();
	}

	public Insets getBorderInsets(Component c)
	{
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	/** Room for the outline and the corners, plus some space beside the text. */
	public Insets getBorderInsets(Component c, Insets insets)
	{
		// With radius 4, this gives 5 pixels above and below and 10 on each side.
		insets.top = insets.bottom = radius + 1;
		insets.left = insets.right = radius + 6;
		return insets;
	}
}
