/*
 * Axis-aligned box centred on the local origin, stored as three full edge lengths. Bounds are plus
 * and minus half of each length, and the mesh conversion builds the eight corners from bit
 * patterns, then splits each face into two triangles.
 */
package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A box centred on the local origin.
 */
public class Cube extends Object3D
{
	private double xSize, ySize, zSize;

	/** Full edge lengths along local x, y and z. */
	public Cube(double xSize, double ySize, double zSize)
	{
		this.xSize = xSize;
		this.ySize = ySize;
		this.zSize = zSize;
	}

	/** Read a cube written by writeToFile. */
	protected Cube(DataInputStream in) throws IOException
	{
		super(in);
		xSize = in.readDouble();
		ySize = in.readDouble();
		zSize = in.readDouble();
	}

	@Override
	protected void writeData(DataOutputStream out) throws IOException
	{
		out.writeDouble(xSize);
		out.writeDouble(ySize);
		out.writeDouble(zSize);
	}

	@Override
	public BoundingBox getBounds()
	{
		return new BoundingBox(-xSize / 2, xSize / 2, -ySize / 2, ySize / 2, -zSize / 2, zSize / 2);
	}

	@Override
	public Object3D duplicate()
	{
		Cube c = new Cube(xSize, ySize, zSize);
		c.copyCommon(this);
		return c;
	}

	@Override
	public int canConvertToTriangleMesh()
	{
		return 2;
	}

	/** 8 corners and 12 triangles, wound counter-clockwise seen from outside. */
	@Override
	public TriangleMesh convertToTriangleMesh(double tol)
	{
		Vec3[] v = new Vec3[8];
		// Corner i: bit 0 = +x, bit 1 = +y, bit 2 = +z.
		for (int i = 0; i < 8; i++)
			v[i] = new Vec3((i & 1) == 0 ? -xSize / 2 : xSize / 2, (i & 2) == 0 ? -ySize / 2 : ySize / 2, (i & 4) == 0 ? -zSize / 2 : zSize / 2);
		// Each quad lists corners counter-clockwise seen from outside. The faces are -x (bit 0
		// clear), +x, -y, +y, -z and +z, in that order.
		int[][] quads = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
		int[][] f = new int[12][];
		for (int i = 0; i < 6; i++)
		{
			int[] q = quads[i];
			// Splitting along the q[0] to q[2] diagonal keeps the quad's winding in both
			// triangles.
			f[2 * i] = new int[] {q[0], q[1], q[2]};
			f[2 * i + 1] = new int[] {q[0], q[2], q[3]};
		}
		TriangleMesh mesh = new TriangleMesh(v, f);
		mesh.copyCommon(this);
		return mesh;
	}
}
