/*
 * Holds an object's placement as an origin plus unit Z and up axes, and builds the matrices
 * between local and world space from them. setOrientation keeps the axes orthonormal, which
 * toLocal relies on to invert fromLocal by transposing. getXDirection derives the third axis on
 * each call. Vectors are copied on the way in and out, so callers never hold the stored ones, and
 * the stream constructor and writeToFile share one field order.
 */
package brinetro.math;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class defines a placement: an origin and a right-handed set of unit axes, given by the
 * Z direction and the up (local +Y) direction. The X direction is up x Z, so X x Y = Z.
 * Every vector passed in is copied and every vector returned is a new copy.
 */
public class CoordinateSystem
{
	/**
	 * After setOrientation, zdir and updir are unit length and perpendicular; the stream
	 * constructor stores them exactly as read.
	 */
	private Vec3 orig, zdir, updir;

	/** The identity placement: origin 0, Z direction (0,0,1), up direction (0,1,0). */
	public CoordinateSystem()
	{
		orig = new Vec3();
		zdir = Vec3.vz();
		updir = Vec3.vy();
	}

	/**
	 * The constructor
     @param	origin	The origin, in world coordinates
     @param	zDir	The direction of the local Z axis
     @param	upDir	The direction of the local Y axis; the part of it along zDir is dropped
     */
	public CoordinateSystem(Vec3 origin, Vec3 zDir, Vec3 upDir)
	{
		orig = new Vec3(origin.x, origin.y, origin.z);
		setOrientation(zDir, upDir);
	}

	/** Return a deep copy of this placement. */
	public CoordinateSystem duplicate()
	{
		// The fields are replaced with fresh vectors, so the copy shares no vector with this
		// placement.
		CoordinateSystem c = new CoordinateSystem();
		c.orig = new Vec3(orig.x, orig.y, orig.z);
		c.zdir = new Vec3(zdir.x, zdir.y, zdir.z);
		c.updir = new Vec3(updir.x, updir.y, updir.z);
		return c;
	}

	/**
	 * Replace the axes. Both directions are scaled to unit length and the up direction is made
	 * perpendicular to the Z direction.
	 */
	public void setOrientation(Vec3 zDir, Vec3 upDir)
	{
		Vec3 z = zDir.getNormal();
		Vec3 up = new Vec3(upDir.x, upDir.y, upDir.z);
		// Removes the part of up that lies along z: zDir (0,0,2) with upDir (0,1,1) gives z =
		// (0,0,1) and up = (0,1,0).
		up.subtract(z.times(up.dot(z)));
		up.normalize();
		zdir = z;
		updir = up;
	}

	/** Return a copy of the origin. */
	public Vec3 getOrigin()
	{
		return new Vec3(orig.x, orig.y, orig.z);
	}

	/** Set the origin to the values of a vector (the vector itself is not kept). */
	public void setOrigin(Vec3 origin)
	{
		orig = new Vec3(origin.x, origin.y, origin.z);
	}

	/** Return the direction of the local Z axis (unit length, a copy). */
	public Vec3 getZDirection()
	{
		return new Vec3(zdir.x, zdir.y, zdir.z);
	}

	/** Return the direction of the local Y axis (unit length, a copy). */
	public Vec3 getUpDirection()
	{
		return new Vec3(updir.x, updir.y, updir.z);
	}

	/** Return the direction of the local X axis, up x Z (unit length, a copy). */
	public Vec3 getXDirection()
	{
		// For the identity axes, (0,1,0) x (0,0,1) = (1,0,0).
		return updir.cross(zdir);
	}

	/** Return the matrix that carries local coordinates to world coordinates. */
	public Mat4 fromLocal()
	{
		Vec3 x = getXDirection();
		// The columns are the X, Y and Z axes and then the origin, so local (1,0,0) lands at
		// origin + X.
		return new Mat4(x.x, updir.x, zdir.x, orig.x,
				x.y, updir.y, zdir.y, orig.y,
				x.z, updir.z, zdir.z, orig.z);
	}

	/** Return the matrix that carries world coordinates to local coordinates (fromLocal inverted). */
	public Mat4 toLocal()
	{
		Vec3 x = getXDirection();
		// The rows are the axes, which is the transpose of the rotation and is valid because the
		// axes are orthonormal. The translation -axis.origin sends the origin to zero; for
		// example, origin (1,2,3) with identity axes gives (-1,-2,-3).
		return new Mat4(x.x, x.y, x.z, -x.dot(orig),
				updir.x, updir.y, updir.z, -updir.dot(orig),
				zdir.x, zdir.y, zdir.z, -zdir.dot(orig));
	}

	/** Exact comparison of the origin and both axes. */
	public boolean equals(Object o)
	{
		if (o instanceof CoordinateSystem)
		{
			CoordinateSystem c = (CoordinateSystem) o;
			return c.orig.equals(orig) && c.zdir.equals(zdir) && c.updir.equals(updir);
		}
		return false;
	}

	/** Hash of the origin and both axes, agreeing with equals. */
	public int hashCode()
	{
		return (orig.hashCode() * 31 + zdir.hashCode()) * 31 + updir.hashCode();
	}

	/**
	 * Reads the origin, the Z direction and the up direction, the order writeToFile writes them.
	 */
	public CoordinateSystem(DataInputStream in) throws IOException
	{
		orig = new Vec3(in);
		zdir = new Vec3(in);
		updir = new Vec3(in);
	}

	/** Write the origin, the Z direction and the up direction to a stream. */
	public void writeToFile(DataOutputStream out) throws IOException
	{
		orig.writeToFile(out);
		zdir.writeToFile(out);
		updir.writeToFile(out);
	}
}
