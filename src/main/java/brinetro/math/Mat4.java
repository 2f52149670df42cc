/*
 * An affine 3-D transform kept as the top three rows of a 4x4 matrix and unchangeable once built.
 * Matrices come from CoordinateSystem or axisRotation. Points receive the translation column and
 * directions do not, and each has a form that returns a new vector (times) and a form that changes
 * its argument (transform).
 */
package brinetro.math;

/**
 * This class defines a 4x4 affine transform matrix. The transform methods change the vector
 * passed to them; the times methods return a new vector and leave the argument unchanged.
 * The bottom row is always (0, 0, 0, 1).
 */
public class Mat4
{
	// Row-major elements: mRC is row R, column C. Column 4 holds the translation.
	final double m11, m12, m13, m14;
	final double m21, m22, m23, m24;
	final double m31, m32, m33, m34;

	/** Build a matrix from its top three rows. */
	Mat4(double e11, double e12, double e13, double e14,
			double e21, double e22, double e23, double e24,
			double e31, double e32, double e33, double e34)
	{
		m11 = e11; m12 = e12; m13 = e13; m14 = e14;
		m21 = e21; m22 = e22; m23 = e23; m24 = e24;
		m31 = e31; m32 = e32; m33 = e33; m34 = e34;
	}

	/**
	 * Return a right-handed rotation by an angle in radians about an axis through the origin:
	 * v cos(a) + (k x v) sin(a) + k (k . v)(1 - cos(a)), with k the axis scaled to unit length.
	 * Rotating (1,0,0) by +pi/2 about (0,0,1) gives (0,1,0). A zero axis gives the identity.
	 */
	public static Mat4 axisRotation(Vec3 axis, double angle)
	{
		Vec3 k = axis.getNormal();
		if (k.x == 0.0 && k.y == 0.0 && k.z == 0.0)
			return new Mat4(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
		double c = Math.cos(angle), s = Math.sin(angle), t = 1.0 - c;
		// This is the matrix form of the formula above: each diagonal entry is t*k_i^2 + c, and
		// each off-diagonal entry is t*k_i*k_j with s times the remaining component of k added or
		// subtracted.
		return new Mat4(
				t * k.x * k.x + c, t * k.x * k.y - s * k.z, t * k.x * k.z + s * k.y, 0,
				t * k.x * k.y + s * k.z, t * k.y * k.y + c, t * k.y * k.z - s * k.x, 0,
				t * k.x * k.z - s * k.y, t * k.y * k.z + s * k.x, t * k.z * k.z + c, 0);
	}

	/** Transform a point and return the result as a new vector (translation included). */
	public final Vec3 times(Vec3 p)
	{
		return new Vec3(m11 * p.x + m12 * p.y + m13 * p.z + m14,
				m21 * p.x + m22 * p.y + m23 * p.z + m24,
				m31 * p.x + m32 * p.y + m33 * p.z + m34);
	}

	/** Transform a direction and return the result as a new vector (no translation). */
	public final Vec3 timesDirection(Vec3 d)
	{
		// Leaving out column 4 means a pure translation leaves directions unchanged.
		return new Vec3(m11 * d.x + m12 * d.y + m13 * d.z,
				m21 * d.x + m22 * d.y + m23 * d.z,
				m31 * d.x + m32 * d.y + m33 * d.z);
	}

	/** Transform a point in place (translation included). */
	public final void transform(Vec3 p)
	{
		// Results go to temporaries first because the y and z rows still need the original p.x and
		// p.y.
		double x = m11 * p.x + m12 * p.y + m13 * p.z + m14;
		double y = m21 * p.x + m22 * p.y + m23 * p.z + m24;
		double z = m31 * p.x + m32 * p.y + m33 * p.z + m34;
		p.x = x;
		p.y = y;
		p.z = z;
	}

	/** Transform a direction in place (rotation and scale only, no translation). */
	public final void transformDirection(Vec3 d)
	{
		// Temporaries again keep the original components for all three rows.
		double x = m11 * d.x + m12 * d.y + m13 * d.z;
		double y = m21 * d.x + m22 * d.y + m23 * d.z;
		double z = m31 * d.x + m32 * d.y + m33 * d.z;
		d.x = x;
		d.y = y;
		d.z = z;
	}
}
