/*
 * Elliptical cylinder, truncated cone or cone, stored as a height, two base radii and a
 * top-to-base ratio. Bounds and mesh resolution both use the larger of the base and top radii, and
 * the lowPoly flag only lowers the cap on the number of sides in convertToTriangleMesh.
 */
package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A cylinder or cone with an elliptical base: axis along local +z, base centre at the local
 * origin, top at z = height.
 */
public class Cylinder extends Object3D
{
	private double height, rx, rz, ratio;
	private boolean lowPoly;

	/**
	 * @param height the length along local z
	 * @param rx     base radius along local x
	 * @param rz     the other base radius (along local y, the axis being z)
	 * @param ratio  top radius / base radius (1 = cylinder, 0 = cone)
	 */
	public Cylinder(double height, double rx, double rz, double ratio)
	{
		this.height = height;
		this.rx = rx;
		this.rz = rz;
		this.ratio = ratio;
	}

	/** Read a cylinder written by writeToFile. */
	protected Cylinder(DataInputStream in) throws IOException
	{
		super(in);
		height = in.readDouble();
		rx = in.readDouble();
		rz = in.readDouble();
		ratio = in.readDouble();
	}

	@Override
	protected void writeData(DataOutputStream out) throws IOException
	{
		out.writeDouble(height);
		out.writeDouble(rx);
		out.writeDouble(rz);
		out.writeDouble(ratio);
	}

	public double getHeight()
	{
		return height;
	}

	/** Top radius / base radius. */
	public double getRatio()
	{
		return ratio;
	}

	/** Boxed Double: 0 = rx, 1 = rz, 2 = ratio, 3 = height; null for other indices. */
	public Object getPropertyValue(int index)
	{
		switch (index)
		{
			case 0:
				return Double.valueOf(rx);
			case 1:
				return Double.valueOf(rz);
			case 2:
				return Double.valueOf(ratio);
			case 3:
				return Double.valueOf(height);
			default:
				return null;
		}
	}

	/** Low (true) or high display resolution. */
	public void setLowPoly(boolean lowPoly)
	{
		this.lowPoly = lowPoly;
	}

	@Override
	public BoundingBox getBounds()
	{
		// The wider end sets the box: with rx = 2 and ratio 1.5 the top radius of 3 wins, while
		// with ratio 0.5 the base radius of 2 does.
		double scale = Math.max(1.0, ratio);
		return new BoundingBox(-rx * scale, rx * scale, -rz * scale, rz * scale, 0, height);
	}

	@Override
	public Object3D duplicate()
	{
		Cylinder c = new Cylinder(height, rx, rz, ratio);
		c.lowPoly = lowPoly;
		c.copyCommon(this);
		return c;
	}

	@Override
	public int canConvertToTriangleMesh()
	{
		return 1;
	}

	/** Side and both caps (a cone with ratio 0 gets one apex vertex), outward winding. */
	@Override
	public TriangleMesh convertToTriangleMesh(double tol)
	{
		int n = circleSteps(Math.max(rx, rz) * Math.max(1.0, ratio), tol, 8, lowPoly ? 16 : 128);
		// An exact ratio of 0 collapses the top ring into one apex vertex. The vertex count then
		// drops from 2n + 2 to n + 2, and each side step yields two triangles instead of four.
		boolean apex = (ratio == 0.0);
		int topCount = (apex ? 1 : n);
		// Layout: base ring at 0..n-1, then either the top ring at n..2n-1 or the apex at n, then
		// the base centre and, when there is no apex, the top centre.
		Vec3[] v = new Vec3[n + topCount + (apex ? 1 : 2)];
		for (int i = 0; i < n; i++)
		{
			double a = 2 * Math.PI * i / n;
			v[i] = new Vec3(rx * Math.cos(a), rz * Math.sin(a), 0);
			if (!apex)
				v[n + i] = new Vec3(rx * ratio * Math.cos(a), rz * ratio * Math.sin(a), height);
		}
		if (apex)
			v[n] = new Vec3(0, 0, height);
		int baseCentre = n + topCount;
		v[baseCentre] = new Vec3(0, 0, 0);
		int topCentre = baseCentre + 1;
		if (!apex)
			v[topCentre] = new Vec3(0, 0, height);
		int[][] f = new int[apex ? 2 * n : 4 * n][];
		int k = 0;
		for (int i = 0; i < n; i++)
		{
			int i1 = (i + 1) % n;
			// The base fan runs against the ring's counter-clockwise order so it faces -z, while
			// the top fan follows that order to face +z.
			f[k++] = new int[] {baseCentre, i1, i};
			if (apex)
				f[k++] = new int[] {i, i1, n};
			else
			{
				// Each side quad is split along its i to n+i1 diagonal.
				f[k++] = new int[] {i, i1, n + i1};
				f[k++] = new int[] {i, n + i1, n + i};
				f[k++] = new int[] {topCentre, n + i, n + i1};
			}
		}
		TriangleMesh mesh = new TriangleMesh(v, f);
		mesh.copyCommon(this);
		return mesh;
	}
}
