/*
 * Base class of all geometry: it fixes the stream layout, holds a name and a texture, and offers
 * shared helpers for bounds, point arrays and circle step counts. Writing goes from writeToFile to
 * the subclass's writeData. Reading goes from readFromFile, which looks the class up in this
 * package by its simple name, to that class's stream constructor. That constructor must call
 * super(in) first, so the common block is consumed before its own fields.
 */
package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.texture.Texture;
import brinetro.texture.UniformTexture;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The geometry held by an ObjectInfo, in local coordinates.
 *
 * File format: writeToFile writes the simple class name, the name, the colour (when the texture is
 * a UniformTexture) and then the data of the class (writeData). readFromFile reads the class name
 * and calls the class's (DataInputStream) constructor, which reads the rest through
 * Object3D(DataInputStream).
 */
public abstract class Object3D
{
	/** Own name of the geometry; may be null. */
	public String name;

	/**
	 * Only a UniformTexture with a diffuse colour survives a write and read; any other texture is
	 * not written and reads back as null.
	 */
	private Texture texture;

	protected Object3D()
	{
	}

	/** Read the name and colour written by writeToFile (the class name has been read already). */
	protected Object3D(DataInputStream in) throws IOException
	{
		// Each optional field is preceded by a presence flag, and the order (name first, then
		// colour) must match writeToFile.
		if (in.readBoolean())
			name = in.readUTF();
		if (in.readBoolean())
		{
			UniformTexture tex = new UniformTexture();
			tex.diffuseColor = new RGBColor(in);
			texture = tex;
		}
	}

	/** Local bounds of the object. */
	public abstract BoundingBox getBounds();

	/** A deep copy of the object. */
	public abstract Object3D duplicate();

	/** Drop cached render/boolean meshes; this model keeps none, so there is nothing to drop. */
	public void clearCachedMeshes()
	{
	}

	/** 0 = cannot be converted, 1 = approximately, 2 = exactly. */
	public int canConvertToTriangleMesh()
	{
		return 0;
	}

	/** A new triangulated copy in local coordinates, or null when the object cannot be converted. */
	public TriangleMesh convertToTriangleMesh(double tol)
	{
		return null;
	}

	/** The object's texture (its colour is a UniformTexture's diffuse colour), or null. */
	public Texture getTexture()
	{
		return texture;
	}

	/** Set the object's texture. */
	public void setTexture(Texture tex)
	{
		texture = tex;
	}

	/** Copy the name and texture of another object into this one (used by duplicate()). */
	protected void copyCommon(Object3D from)
	{
		name = from.name;
		// The texture is shared by reference, so a change made to the texture object shows on both
		// the original and the copy.
		texture = from.texture;
	}

	/** Write the class name, the name, the colour and the data of the class. */
	public void writeToFile(DataOutputStream out) throws IOException
	{
		// Only the simple name is written, because readFromFile adds this package's name in front
		// of it; a geometry class must therefore live in this package, and renaming one makes
		// files that use the old name unreadable.
		out.writeUTF(getClass().getSimpleName());
		out.writeBoolean(name != null);
		if (name != null)
			out.writeUTF(name);
		boolean colour = texture instanceof UniformTexture && ((UniformTexture) texture).diffuseColor != null;
		out.writeBoolean(colour);
		if (colour)
			((UniformTexture) texture).diffuseColor.writeToFile(out);
		writeData(out);
	}

	/** Write the data of the class, read back by its (DataInputStream) constructor. */
	protected void writeData(DataOutputStream out) throws IOException
	{
	}

	/** Read an object written by writeToFile. */
	public static Object3D readFromFile(DataInputStream in) throws IOException
	{
		String className = in.readUTF();
		Class<?> cls;
		try
		{
			cls = Class.forName(Object3D.class.getPackage().getName() + "." + className);
		}
		catch (ClassNotFoundException ex)
		{
			throw new IOException("Unknown object type: " + className);
		}
		// This check rejects a name that resolves to a class in this package that is not geometry;
		// for example, "ObjectInfo" exists but is not an Object3D.
		if (!Object3D.class.isAssignableFrom(cls))
			throw new IOException("Unknown object type: " + className);
		try
		{
			Constructor<?> con = cls.getDeclaredConstructor(DataInputStream.class);
			// The stream constructors are protected, and setAccessible lets this reflective call
			// reach them from outside the subclass.
			con.setAccessible(true);
			return (Object3D) con.newInstance(in);
		}
		catch (InvocationTargetException ex)
		{
			// The exception is unwrapped so that an EOF or format error thrown inside the
			// constructor reaches the caller as the original IOException.
			Throwable cause = ex.getCause();
			if (cause instanceof IOException)
				throw (IOException) cause;
			throw new IOException("Cannot read object " + className, cause);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IOException("Cannot read object " + className, ex);
		}
	}

	/** Bounds of a list of points; a zero box at the origin when there are none. */
	static BoundingBox boundsOf(Vec3[] pts)
	{
		if (pts.length == 0)
			return new BoundingBox(0, 0, 0, 0, 0, 0);
		// Min starts at MAX_VALUE and max at -MAX_VALUE (not Double.MIN_VALUE, which is the
		// smallest positive double), so the first point sets both.
		double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, minz = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE, maxz = -Double.MAX_VALUE;
		for (Vec3 p : pts)
		{
			minx = Math.min(minx, p.x);
			maxx = Math.max(maxx, p.x);
			miny = Math.min(miny, p.y);
			maxy = Math.max(maxy, p.y);
			minz = Math.min(minz, p.z);
			maxz = Math.max(maxz, p.z);
		}
		return new BoundingBox(minx, maxx, miny, maxy, minz, maxz);
	}

	/** Write an array of points: count, then each point. */
	static void writePoints(DataOutputStream out, Vec3[] pts) throws IOException
	{
		out.writeInt(pts.length);
		for (Vec3 p : pts)
			p.writeToFile(out);
	}

	/** Read an array of points written by writePoints. */
	static Vec3[] readPoints(DataInputStream in) throws IOException
	{
		int n = in.readInt();
		// A negative count is rejected here, before the array is allocated, where it would instead
		// fail with NegativeArraySizeException.
		if (n < 0)
			throw new IOException("Bad point count " + n);
		Vec3[] pts = new Vec3[n];
		for (int i = 0; i < n; i++)
			pts[i] = new Vec3(in);
		return pts;
	}

	/** Number of steps for a circle of radius r so that the chord error stays within tol. */
	static int circleSteps(double r, double tol, int min, int max)
	{
		// A tolerance of zero or less is replaced by 0.01, because acos below would otherwise be
		// given 1 and the division would produce infinite steps.
		if (tol <= 0)
			tol = 0.01;
		// When the radius is within the tolerance, every chord already fits, so the minimum step
		// count is returned.
		if (r <= tol)
			return min;
		// A step angle t leaves a chord gap of r(1 - cos(t/2)), and solving that for tol gives the
		// formula below; for example, r=10 and tol=0.1 give acos(0.99)≈0.1415, a step of ≈0.283,
		// and 2π/0.283≈22.2, which rounds up to 23 before clamping to [min, max].
		double step = 2.0 * Math.acos(1.0 - tol / r);
		int n = (int) Math.ceil(2.0 * Math.PI / step);
		return Math.max(min, Math.min(max, n));
	}
}
