package brinetro.math;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class defines a two dimensional vector.
 */
public class Vec2
{
	public double x, y;

	/** The constructor */
	public Vec2()
	{
	}

	/** The constructor
     @param	xval	The x component of the vector
     @param	yval	The y component of the vector
     */
	public Vec2(double xval, double yval)
	{
		x = xval;
		y = yval;
	}

	/** The copy constructor */
	public Vec2(Vec2 v)
	{
		x = v.x;
		y = v.y;
	}

	/** Set the components of the vector to the values passed in as arguments. */
	public final void set(double xval, double yval)
	{
		x = xval;
		y = yval;
	}

	/** Compute the dot product between this vector and another one. */
	public final double dot(Vec2 v)
	{
		return (x * v.x + y * v.y);
	}

	/** Compute the cross product between this vector and another one. */
	public final double cross(Vec2 v)
	{
		// Z component of the 3D cross product: positive when v lies counterclockwise from this
		// vector, e.g. (1,0) x (0,1) = 1.
		return x * v.y - y * v.x;
	}

	/** Perform vector addition and return the result as a new vector. */
	public final Vec2 plus(Vec2 v)
	{
		return new Vec2(x + v.x, y + v.y);
	}

	/** Perform vector subtraction and return the result as a new vector. */
	public final Vec2 minus(Vec2 v)
	{
		return new Vec2(x - v.x, y - v.y);
	}

	/** Multiply this vector by a scalar and return the result as a new vector. */
	public final Vec2 times(double d)
	{
		return new Vec2(x * d, y * d);
	}

	/**
	 * Exact double comparison: values that differ only by rounding are unequal, and NaN never
	 * matches.
	 */
	public final boolean equals(Object o)
	{
		if (o instanceof Vec2)
		{
			Vec2 v = (Vec2) o;
			return v.x == x && v.y == y;
		}
		return false;
	}

	/** Hash based on the x component only. */
	public int hashCode()
	{
		// Equal vectors share x, so this agrees with equals; vectors differing only in y collide.
		return Float.floatToIntBits((float) x);
	}

	/** Compute the magnitude of the vector. */
	public final double length()
	{
		return Math.sqrt(x * x + y * y);
	}

	/** Compute the square of the vector's magnitude. */
	public final double length2()
	{
		return (x * x + y * y);
	}

	/** Add another vector to this one. */
	public final void add(Vec2 v)
	{
		x += v.x;
		y += v.y;
	}

	/** Subtract another vector from this one. */
	public final void subtract(Vec2 v)
	{
		x -= v.x;
		y -= v.y;
	}

	/** Multiplying this vector by a scalar. */
	public final void scale(double d)
	{
		x *= d;
		y *= d;
	}

	/** Compute the distance from another vector to this one. */
	public final double distance(Vec2 v)
	{
		// A null argument gives 0 rather than an exception.
		if (v == null)
			return 0;
		return Math.sqrt((v.x - x) * (v.x - x) + (v.y - y) * (v.y - y));
	}
	
	// fast approximate distance
	public double fastDistance(Vec2 v) {
		if (v == null)
			return 0;
		// Weighted max plus min avoids the square root; dx = 3, dy = 4 gives 0.96*4 + 0.4*3 = 5.04
		// against the exact 5.
		double dx = Math.abs(v.x-x);
		double dy = Math.abs(v.y-y);
	    return 0.96 * Math.max(dx, dy) + 0.4 * Math.min(dx, dy);

	}

	/** Compute the square of the distance from another vector to this one. */
	public final double distance2(Vec2 v)
	{
		return ((v.x - x) * (v.x - x) + (v.y - y) * (v.y - y));
	}

	/** Scale this vector so it has length 1. */
	public final void normalize()
	{
		double len = Math.sqrt(x * x + y * y);
		// A zero vector is left as it is.
		if (len > 0.0)
		{
			x /= len;
			y /= len;
		}
	}

	/** Return a representation of the vector as a String. */
	public String toString()
	{
		return "Vec2: " + x + ", " + y;
	}

	/** Return a unit vector in the x direction. */
	public static Vec2 vx()
	{
		return new Vec2(1.0, 0.0);
	}

	/** Return a unit vector in the y direction. */
	public static Vec2 vy()
	{
		return new Vec2(0.0, 1.0);
	}
	/**
	 * Reads x then y, the order writeToFile writes them.
	 */
	public Vec2(DataInputStream in) throws IOException
	  {
		  x = in.readDouble();
		  y = in.readDouble();
	  }

	  public void writeToFile(DataOutputStream out) throws IOException
	  {
	    out.writeDouble(x);
	    out.writeDouble(y);
	  }

	/**
	 * Unsigned angle in radians, 0 to pi. A zero vector stays zero after normalize, so the dot is
	 * 0 and the result is pi/2.
	 */
	public double getAngle(Vec2 b) {
		double angle = 0;
		//this gets the angle between the two vectors, in radians
		Vec2 tempA = new Vec2(this);
		Vec2 tempB = new Vec2(b);
		tempA.normalize();
		tempB.normalize();
		double aDot = tempA.dot(tempB);
		double a1 = Math.acos(aDot);
		double a2 = Math.toDegrees(a1);
		return a1;
	}
	
	
	// angle in degrees (0 to 360) of the direction from b to a
	public static double getAngle(Vec2 a, Vec2 b) {
		double angleInDegrees = 0;
		Vec2 tempA = new Vec2(a);
		Vec2 tempB = new Vec2(b);
		tempA.subtract(tempB);
		double angleInRadians = Math.atan2(tempA.y, tempA.x);
		angleInDegrees = Math.toDegrees(angleInRadians);
		// atan2 gives -180 to 180 degrees; shifting negatives yields 0 up to but not including
		// 360, e.g. a = (0,-1), b = (0,0) gives -90, then 270.
		if (angleInDegrees < 0) angleInDegrees += 360;
		return angleInDegrees;
	}
	
	public final Vec2 midPoint(Vec2 otherPoint) {
	    Vec2 midpoint = new Vec2((this.x + otherPoint.x) / 2, (this.y + otherPoint.y) / 2);
	    return midpoint;
	}

}
