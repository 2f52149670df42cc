/*
 * Stores a colour as three float components and converts it to a packed ARGB int for AWT drawing,
 * and to and from a stream. Components are kept as given by setRGB and by the stream constructor;
 * only getARGB clamps them.
 */
package brinetro.math;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class defines a colour by its red, green and blue components, each from 0 to 1.
 */
public class RGBColor
{
	/**
	 * These are floats, so doubles passed to setRGB lose precision, and values outside 0..1 are
	 * kept unchanged.
	 */
	private float red, green, blue;

	/** The constructor
     @param	r	The red component
     @param	g	The green component
     @param	b	The blue component
     */
	public RGBColor(double r, double g, double b)
	{
		setRGB(r, g, b);
	}

	/** Set the three components. */
	public final void setRGB(double r, double g, double b)
	{
		red = (float) r;
		green = (float) g;
		blue = (float) b;
	}

	/** Get the red component. */
	public final float getRed()
	{
		return red;
	}

	/** Get the green component. */
	public final float getGreen()
	{
		return green;
	}

	/** Get the blue component. */
	public final float getBlue()
	{
		return blue;
	}

	/**
	 * Return the colour as an opaque packed ARGB int for drawing (each component clamped to
	 * 0..1, then scaled to 0..255).
	 */
	public final int getARGB()
	{
		// Alpha is fixed at 255; red fills bits 16-23, green bits 8-15 and blue bits 0-7.
		return 0xFF000000 | (toByte(red) << 16) | (toByte(green) << 8) | toByte(blue);
	}

	private static int toByte(float c)
	{
		// Clamps and then rounds: 0.5 gives 128 (127.5 rounded), 1.2 gives 255 and -0.1 gives 0.
		return Math.round(Math.max(0f, Math.min(1f, c)) * 255f);
	}

	/** Exact comparison of the three components. */
	public boolean equals(Object o)
	{
		if (o instanceof RGBColor)
		{
			RGBColor c = (RGBColor) o;
			// Comparing bits makes NaN equal to NaN and makes 0.0 differ from -0.0, which matches
			// hashCode.
			return Float.floatToIntBits(c.red) == Float.floatToIntBits(red)
					&& Float.floatToIntBits(c.green) == Float.floatToIntBits(green)
					&& Float.floatToIntBits(c.blue) == Float.floatToIntBits(blue);
		}
		return false;
	}

	/** Hash of the three components, agreeing with equals. */
	public int hashCode()
	{
		return (Float.floatToIntBits(red) * 31 + Float.floatToIntBits(green)) * 31 + Float.floatToIntBits(blue);
	}

	/**
	 * Reads red, green then blue, the order writeToFile writes them.
	 */
	public RGBColor(DataInputStream in) throws IOException
	{
		red = in.readFloat();
		green = in.readFloat();
		blue = in.readFloat();
	}

	/** Write red, green and blue to a stream. */
	public void writeToFile(DataOutputStream out) throws IOException
	{
		out.writeFloat(red);
		out.writeFloat(green);
		out.writeFloat(blue);
	}
}
