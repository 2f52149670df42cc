/*
 * An axis-aligned ellipsoid stored as three radii about the local origin, written as three doubles
 * after the common block. The triangle conversion places rings of latitude between two pole
 * vertices, with the slice count taken from circleSteps on the largest radius.
 */
package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A sphere or ellipsoid centred on the local origin.
 */
public class Sphere extends Object3D
{
	private double rx, ry, rz;

	/** Radii along local x, y and z; equal radii = sphere. */
	public Sphere(double rx, double ry, double rz)
	{
		this.rx = rx;
		this.ry = ry;
		this.rz = rz;
	}

	/** Read a sphere written by writeToFile. */
	protected Sphere(DataInputStream in) throws IOException
	{
		super(in);
		rx = in.readDouble();
		ry = in.readDouble();
		rz = in.readDouble();
	}

	@Override
	protected void writeData(DataOutputStream out) throws IOException
	{
		out.writeDouble(rx);
		out.writeDouble(ry);
		out.writeDouble(rz);
	}

	@Override
	public BoundingBox getBounds()
	{
		return new BoundingBox(-rx, rx, -ry, ry, -rz, rz);
	}

	@Override
	public Object3D duplicate()
	{
		Sphere s = new Sphere(rx, ry, rz);
		s.copyCommon(this);
		return s;
	}

	@Override
	public int canConvertToTriangleMesh()
	{
		// The value 1 marks the conversion as approximate, since the facets only approach the
		// curved surface.
		return 1;
	}

	/** Latitude/longitude triangulation with poles on local ±z, outward winding. */
	@Override
	public TriangleMesh convertToTriangleMesh(double tol)
	{
		// The largest radius is used so the tolerance holds on the widest axis; the narrower axes
		// then get more steps than they need.
		double r = Math.max(rx, Math.max(ry, rz));
		int slices = circleSteps(r, tol, 8, 128);
		// There are half as many stacks as slices, but never fewer than 4; for example, 23 slices
		// give 11 stacks and 8 slices give 4.
		int stacks = Math.max(4, slices / 2);
		// The vertex count is two poles plus stacks-1 rings of slices vertices each; for example,
		// 4 stacks and 8 slices give 2+3*8=26.
		Vec3[] v = new Vec3[2 + (stacks - 1) * slices];
		v[0] = new Vec3(0, 0, rz);
		v[v.length - 1] = new Vec3(0, 0, -rz);
		for (int i = 1; i < stacks; i++)
		{
			// phi runs from the north pole (0) toward π, and ring i starts at index
			// 1+(i-1)*slices.
			double phi = Math.PI * i / stacks;
			for (int j = 0; j < slices; j++)
			{
				double lambda = 2 * Math.PI * j / slices;
				v[1 + (i - 1) * slices + j] = new Vec3(rx * Math.sin(phi) * Math.cos(lambda), ry * Math.sin(phi) * Math.sin(lambda), rz * Math.cos(phi));
			}
		}
		int south = v.length - 1;
		// There are two caps of slices triangles each, plus stacks-2 bands of 2*slices, which adds
		// up to 2*slices*(stacks-1).
		int[][] f = new int[2 * slices * (stacks - 1)][];
		int k = 0;
		for (int j = 0; j < slices; j++)
		{
			int j1 = (j + 1) % slices;
			f[k++] = new int[] {0, 1 + j, 1 + j1};
			// This is the first index of the southernmost ring; for example, 4 stacks and 8 slices
			// give 1+2*8=17.
			int last = 1 + (stacks - 2) * slices;
			f[k++] = new int[] {last + j, south, last + j1};
		}
		for (int i = 1; i < stacks - 1; i++)
		{
			// Each band joins ring i to ring i+1 and splits every quad into two triangles that
			// share the upper+j to lower+j1 diagonal.
			int upper = 1 + (i - 1) * slices, lower = 1 + i * slices;
			for (int j = 0; j < slices; j++)
			{
				int j1 = (j + 1) % slices;
				f[k++] = new int[] {upper + j, lower + j, lower + j1};
				f[k++] = new int[] {upper + j, lower + j1, upper + j1};
			}
		}
		TriangleMesh mesh = new TriangleMesh(v, f);
		mesh.copyCommon(this);
		return mesh;
	}
}
