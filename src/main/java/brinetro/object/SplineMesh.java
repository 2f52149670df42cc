/*
 * A rectangular grid of control vertices with a wrap flag per direction, stored row by row and
 * written as sizes, flags and then the point list. Positions are copied in and out through the
 * MeshVertex helpers, so only getVertices exposes live vertex objects. The triangle conversion
 * uses the control points directly, two triangles per grid cell, rather than evaluating a smooth
 * surface.
 */
package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A u x v control grid. Vertex index = y * uSize + x, x along u in [0, uSize), y along v in
 * [0, vSize).
 */
public class SplineMesh extends Object3D implements Mesh
{
	/**
	 * The flag is static, so it is shared by all instances and is never saved with a mesh.
	 */
	private static boolean displayEdgeAngles;

	private MeshVertex[] vertex;
	private int uSize, vSize;
	private boolean uClosed, vClosed;

	/**
	 * @param v       uSize * vSize positions, index y * uSize + x (copied)
	 * @param uClosed the grid wraps along u
	 * @param vClosed the grid wraps along v
	 */
	public SplineMesh(Vec3[] v, int uSize, int vSize, boolean uClosed, boolean vClosed)
	{
		// For example, a 3 by 4 grid needs exactly 12 positions; any other count is refused before
		// anything is stored.
		if (v.length != uSize * vSize)
			throw new IllegalArgumentException("Expected " + (uSize * vSize) + " vertices, got " + v.length);
		this.uSize = uSize;
		this.vSize = vSize;
		this.uClosed = uClosed;
		this.vClosed = vClosed;
		vertex = new MeshVertex[v.length];
		for (int i = 0; i < v.length; i++)
			vertex[i] = new MeshVertex(v[i]);
	}

	/** Read a spline mesh written by writeToFile. */
	protected SplineMesh(DataInputStream in) throws IOException
	{
		super(in);
		uSize = in.readInt();
		vSize = in.readInt();
		uClosed = in.readBoolean();
		vClosed = in.readBoolean();
		Vec3[] v = readPoints(in);
		// The same size check is made on read and reported as an IOException, because a wrong
		// count would break the y * uSize + x indexing.
		if (v.length != uSize * vSize)
			throw new IOException("Bad spline mesh size");
		vertex = new MeshVertex[v.length];
		for (int i = 0; i < v.length; i++)
			vertex[i] = new MeshVertex(v[i]);
	}

	@Override
	protected void writeData(DataOutputStream out) throws IOException
	{
		out.writeInt(uSize);
		out.writeInt(vSize);
		out.writeBoolean(uClosed);
		out.writeBoolean(vClosed);
		// The points go out as a count followed by the points, the layout readPoints expects in
		// the stream constructor.
		writePoints(out, getVertexPositions());
	}

	public int getUSize()
	{
		return uSize;
	}

	public int getVSize()
	{
		return vSize;
	}

	/** The vertices in index order (the live array). */
	public MeshVertex[] getVertices()
	{
		return vertex;
	}

	/** Fresh copies of the vertex positions, local. */
	public Vec3[] getVertexPositions()
	{
		return MeshVertex.getPositions(vertex);
	}

	/** Write each vertex's position (copied). */
	public void setVertexPositions(Vec3[] v)
	{
		MeshVertex.setPositions(vertex, v);
	}

	@Override
	public BoundingBox getBounds()
	{
		return boundsOf(getVertexPositions());
	}

	@Override
	public Object3D duplicate()
	{
		SplineMesh m = new SplineMesh(getVertexPositions(), uSize, vSize, uClosed, vClosed);
		m.copyCommon(this);
		return m;
	}

	@Override
	public int canConvertToTriangleMesh()
	{
		// The value 1 marks the conversion as approximate, because the control grid is
		// triangulated as it stands.
		return 1;
	}

	/** The control grid split into two triangles per cell (wrapping where closed). */
	@Override
	public TriangleMesh convertToTriangleMesh(double tol)
	{
		// A closed direction adds one wrap-around cell from the last index back to 0; for example,
		// uSize 4 gives 4 cells when closed and 3 when open.
		int cellsU = (uClosed ? uSize : uSize - 1);
		int cellsV = (vClosed ? vSize : vSize - 1);
		// The clamp keeps an open direction of size 0 from giving -1 cells and a negative array
		// size.
		cellsU = Math.max(cellsU, 0);
		cellsV = Math.max(cellsV, 0);
		int[][] f = new int[2 * cellsU * cellsV][];
		int k = 0;
		for (int y = 0; y < cellsV; y++)
		{
			// The modulo only matters in the wrap-around cell, where y = vSize-1 gives y1 = 0.
			int y1 = (y + 1) % vSize;
			for (int x = 0; x < cellsU; x++)
			{
				int x1 = (x + 1) % uSize;
				// The four corners go round the cell as (x,y), (x+1,y), (x+1,y+1), (x,y+1); for
				// example, uSize 4, x=1 and y=2 give a=9, b=10, c=14, d=13.
				int a = y * uSize + x, b = y * uSize + x1, c = y1 * uSize + x1, d = y1 * uSize + x;
				// Both triangles share the a-c diagonal and keep the a to b to c direction, so the
				// whole grid has one winding.
				f[k++] = new int[] {a, b, c};
				f[k++] = new int[] {a, c, d};
			}
		}
		TriangleMesh mesh = new TriangleMesh(getVertexPositions(), f);
		mesh.copyCommon(this);
		return mesh;
	}

	/** Flip the global flag that draws edge angles on every spline mesh. */
	public static void toggleDisplayEdgeAngles()
	{
		displayEdgeAngles = !displayEdgeAngles;
	}

	/** The flag flipped by toggleDisplayEdgeAngles(). */
	public static boolean isDisplayEdgeAngles()
	{
		return displayEdgeAngles;
	}
}
