/*
 * Three-component double vector that also serves as a G-code point by carrying a feed rate and a
 * comment next to x, y and z. In-place operations change the fields directly, while the
 * value-returning ones allocate a fresh Vec3, so every holder of a shared instance sees what the
 * mutators do. Only x, y and z take part in equality, hashing, text and the binary stream form.
 * The feed rate and comment are passed on only by the copy constructor.
 */
package brinetro.math;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class defines a three dimensional vector or point. Methods named like verbs (add,
 * subtract, scale, normalize, set) change this vector; the others (plus, minus, times, cross,
 * getNormal, midPoint) return a new vector and leave this one unchanged.
 */
public class Vec3
{
	/**
	 * Public and mutable, so any code holding a reference can change them; code that keeps a Vec3
	 * it did not create may need its own copy.
	 */
	public double x, y, z;

	/** Feed rate of a G-code point; 0 means none is written. */
	public int f;

	/** Note written after the G-code line of this point; null means none. */
	public String comment;

	/** The constructor: a zero vector. */
	public Vec3()
	{
	}

	/** The constructor
     @param	xval	The x component of the vector
     @param	yval	The y component of the vector
     @param	zval	The z component of the vector
     */
	public Vec3(double xval, double yval, double zval)
	{
		x = xval;
		y = yval;
		z = zval;
	}

	/** The constructor for a G-code point with a feed rate. */
	public Vec3(double xval, double yval, double zval, int feed)
	{
		x = xval;
		y = yval;
		z = zval;
		f = feed;
	}

	/** The copy constructor (the feed rate and comment are copied too). */
	public Vec3(Vec3 v)
	{
		x = v.x;
		y = v.y;
		z = v.z;
		f = v.f;
		comment = v.comment;
	}

	/** Set the components of this vector to those of another one. */
	public final void set(Vec3 v)
	{
		x = v.x;
		y = v.y;
		z = v.z;
	}

	/** Compute the dot product between this vector and another one. */
	public final double dot(Vec3 v)
	{
		return (x * v.x + y * v.y + z * v.z);
	}

	/**
	 * Compute the right-handed cross product this x v and return it as a new vector, e.g.
	 * (1,0,0) x (0,1,0) = (0,0,1). This vector is not changed.
	 */
	public final Vec3 cross(Vec3 v)
	{
		// Each component is the 2x2 determinant of the other two axes, so swapping this and v
		// negates the result, and parallel vectors give the zero vector.
		return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	/** Perform vector addition and return the result as a new vector. */
	public final Vec3 plus(Vec3 v)
	{
		return new Vec3(x + v.x, y + v.y, z + v.z);
	}

	/** Perform vector subtraction and return the result as a new vector. */
	public final Vec3 minus(Vec3 v)
	{
		return new Vec3(x - v.x, y - v.y, z - v.z);
	}

	/** Multiply this vector by a scalar and return the result as a new vector. */
	public final Vec3 times(double d)
	{
		return new Vec3(x * d, y * d, z * d);
	}

	/** Return the point halfway between this one and another one as a new vector. */
	public final Vec3 midPoint(Vec3 v)
	{
		return new Vec3((x + v.x) / 2, (y + v.y) / 2, (z + v.z) / 2);
	}

	/**
	 * Exact comparison of x, y and z: values that differ only by rounding are unequal. The feed
	 * rate and comment are not compared.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof Vec3)
		{
			Vec3 v = (Vec3) o;
			// Uses ==, so 0.0 equals -0.0, and a NaN component never equals anything, not even the
			// same component of the same vector.
			return v.x == x && v.y == y && v.z == z;
		}
		return false;
	}

	/** Hash of x, y and z, agreeing with equals (0.0 and -0.0 hash alike). */
	public int hashCode()
	{
		// Adding 0.0 turns -0.0 into 0.0 before taking the bits, because doubleToLongBits gives
		// different bits for the two values that equals treats as equal.
		long h = Double.doubleToLongBits(x + 0.0);
		h = h * 31 + Double.doubleToLongBits(y + 0.0);
		h = h * 31 + Double.doubleToLongBits(z + 0.0);
		// Folds the 64-bit accumulator into 32 bits by XORing its high half onto its low half.
		return (int) (h ^ (h >>> 32));
	}

	/** Compute the magnitude of the vector. */
	public final double length()
	{
		return Math.sqrt(x * x + y * y + z * z);
	}

	/** Add another vector to this one. */
	public final void add(Vec3 v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}

	/** Subtract another vector from this one. */
	public final void subtract(Vec3 v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	/** Multiply this vector by a scalar. */
	public final void scale(double d)
	{
		x *= d;
		y *= d;
		z *= d;
	}

	/** Divide this vector by a scalar. */
	public final void divideBy(double d)
	{
		// Dividing by zero gives infinities or NaN rather than throwing, as with any double
		// division.
		x /= d;
		y /= d;
		z /= d;
	}

	/** Compute the distance from another vector to this one. */
	public final double distance(Vec3 v)
	{
		double dx = v.x - x, dy = v.y - y, dz = v.z - z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** Scale this vector so it has length 1. A zero vector is left as it is. */
	public final void normalize()
	{
		double len = Math.sqrt(x * x + y * y + z * z);
		// The test keeps a zero vector from turning into NaN through 0/0; getNormal and getAngle
		// rely on a zero vector staying zero.
		if (len > 0.0)
		{
			x /= len;
			y /= len;
			z /= len;
		}
	}

	/** Return a unit vector in the direction of this one as a new vector (zero stays zero). */
	public final Vec3 getNormal()
	{
		Vec3 n = new Vec3(x, y, z);
		n.normalize();
		return n;
	}

	/**
	 * Unsigned angle between this vector and another one in radians, 0 to pi. The cosine is
	 * clamped to [-1, 1], so nearly parallel vectors give 0 or pi rather than NaN. A zero vector
	 * stays zero after normalize, so the dot is 0 and the result is pi/2.
	 */
	public double getAngle(Vec3 v)
	{
		Vec3 a = getNormal();
		Vec3 b = v.getNormal();
		double cos = Math.max(-1.0, Math.min(1.0, a.dot(b)));
		return Math.acos(cos);
	}

	/**
	 * Angle at b between the directions b to a and b to c, in degrees, 0 to 180 (180 means a, b
	 * and c lie on a straight line).
	 */
	public static double getAngle(Vec3 a, Vec3 b, Vec3 c)
	{
		// Both directions are taken from b, so a = (1,0,0), b = (0,0,0), c = (0,1,0) gives 90. If
		// a or c coincides with b, its difference is zero and the result is 90 as well.
		return Math.toDegrees(a.minus(b).getAngle(c.minus(b)));
	}

	/**
	 * Signed angle in radians, -pi to pi, from this vector to another one about the +Z axis,
	 * measured on their projections into the XY plane (positive = counterclockwise seen from +Z).
	 */
	public double getAngleZ(Vec3 v)
	{
		// The z term of the cross product is the sine and the 2D dot is the cosine, both scaled by
		// the same product of lengths, so atan2 needs no normalization. For example, (1,0,0) to
		// (0,1,0) gives pi/2, and to (0,-1,0) gives -pi/2. The z components are ignored.
		return Math.atan2(x * v.y - y * v.x, x * v.x + y * v.y);
	}

	/**
	 * Return a representation of the vector as a String. Every component is written in full
	 * precision (Double.toString, independent of the locale), so equal vectors give equal text
	 * and unequal vectors give different text; -0.0 is written as 0.0.
	 */
	public String toString()
	{
		// Adding 0.0 maps -0.0 to 0.0 so that the text agrees with equals.
		return "Vec3: " + (x + 0.0) + ", " + (y + 0.0) + ", " + (z + 0.0);
	}

	/** Return a unit vector in the y direction. */
	public static Vec3 vy()
	{
		return new Vec3(0.0, 1.0, 0.0);
	}

	/** Return a unit vector in the z direction. */
	public static Vec3 vz()
	{
		return new Vec3(0.0, 0.0, 1.0);
	}

	/**
	 * Reads x, y then z, the order writeToFile writes them.
	 */
	public Vec3(DataInputStream in) throws IOException
	{
		// Reads only the three components, so f stays 0 and comment stays null, since writeToFile
		// stores neither.
		x = in.readDouble();
		y = in.readDouble();
		z = in.readDouble();
	}

	/** Write x, y and z to a stream. */
	public void writeToFile(DataOutputStream out) throws IOException
	{
		out.writeDouble(x);
		out.writeDouble(y);
		out.writeDouble(z);
	}
}
