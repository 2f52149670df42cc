/*
 * Stores vertices, faces and an edge table derived from the faces, and keeps the three consistent.
 * The constructors, the stream reader and setShape rebuild the edges from the faces, duplicate
 * copies all three, and subdivideEdge patches them on a copy. A face may carry a colour, written
 * with a presence flag per face. Texture parameter values are copied by duplicate and extended by
 * subdivideEdge, but writeData does not write them.
 */
package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.texture.FaceParameterValue;
import brinetro.texture.ParameterValue;
import brinetro.texture.VertexParameterValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * An indexed triangle mesh. Faces are kept 1:1 and in the order given; edges are built from the
 * faces (face by face, sides v1-v2, v2-v3, v3-v1, each edge once).
 */
public class TriangleMesh extends Object3D implements Mesh
{
	/**
	 * The array holds Vertex objects, each an inner-class instance created through a TriangleMesh.
	 */
	private Vertex[] vertex;
	private Face[] face;
	/**
	 * The edges are derived from face, so any code that replaces face must rebuild or patch edge
	 * as well.
	 */
	private Edge[] edge;
	/**
	 * The array starts empty, and writeData does not write it, so a write and read returns a mesh
	 * with no parameter values.
	 */
	private ParameterValue[] paramValue = new ParameterValue[0];

	/** A vertex of this mesh; created as mesh.new Vertex(p). */
	public class Vertex extends MeshVertex
	{
		/** A vertex at a copy of pos. */
		public Vertex(Vec3 pos)
		{
			super(pos);
		}
	}

	/** An edge between vertices v1 and v2, with its faces f1 and f2 (-1 = none). */
	public static class Edge
	{
		/**
		 * f1 is the first face that buildEdges meets on this side, and v1 to v2 follows that
		 * face's direction.
		 */
		public int v1, v2, f1, f2;

		public Edge(int v1, int v2, int f1, int f2)
		{
			this.v1 = v1;
			this.v2 = v2;
			this.f1 = f1;
			this.f2 = f2;
		}
	}

	/** A triangle; v1 -> v2 -> v3 is the winding. */
	public static class Face
	{
		public int v1, v2, v3;
		/**
		 * A null colour means the face has none, and writeData writes a colour only when it is not
		 * null.
		 */
		private RGBColor color;

		public Face(int v1, int v2, int v3)
		{
			this.v1 = v1;
			this.v2 = v2;
			this.v3 = v3;
		}

		/** k = 0, 1, 2 gives v1, v2, v3. */
		public int getVertex(int k)
		{
			switch (k)
			{
				case 0:
					return v1;
				case 1:
					return v2;
				case 2:
					return v3;
				default:
					throw new IndexOutOfBoundsException("Face vertex " + k);
			}
		}

		/** Set the colour of this face (read back by TriangleMesh.getFaceColor). */
		public void setFaceColor(RGBColor c)
		{
			color = c;
		}
	}

	/**
	 * @param v     vertex positions, local (copied)
	 * @param faces 0-based index triples, kept 1:1 and in order
	 */
	public TriangleMesh(Vec3[] v, int[][] faces)
	{
		// The index triples are not checked against the vertex count, and an inner array with
		// fewer than 3 entries throws here.
		vertex = new Vertex[v.length];
		for (int i = 0; i < v.length; i++)
			vertex[i] = new Vertex(v[i]);
		face = new Face[faces.length];
		for (int i = 0; i < faces.length; i++)
			face[i] = new Face(faces[i][0], faces[i][1], faces[i][2]);
		// buildEdges reads face, so it must run after the faces are filled in.
		buildEdges();
	}

	/** Read a mesh written by writeToFile. */
	protected TriangleMesh(DataInputStream in) throws IOException
	{
		super(in);
		Vec3[] v = readPoints(in);
		vertex = new Vertex[v.length];
		for (int i = 0; i < v.length; i++)
			vertex[i] = new Vertex(v[i]);
		int n = in.readInt();
		if (n < 0)
			throw new IOException("Bad face count " + n);
		face = new Face[n];
		for (int i = 0; i < n; i++)
		{
			// Each face is three indices followed by a colour flag, matching writeData.
			face[i] = new Face(in.readInt(), in.readInt(), in.readInt());
			if (in.readBoolean())
				face[i].color = new RGBColor(in);
		}
		buildEdges();
	}

	@Override
	protected void writeData(DataOutputStream out) throws IOException
	{
		writePoints(out, getVertexPositions());
		out.writeInt(face.length);
		for (Face f : face)
		{
			out.writeInt(f.v1);
			out.writeInt(f.v2);
			out.writeInt(f.v3);
			out.writeBoolean(f.color != null);
			if (f.color != null)
				f.color.writeToFile(out);
		}
	}

	/** Rebuild the edge list from the faces. */
	private void buildEdges()
	{
		// The map finds a shared side whatever its direction, and the list keeps the order of
		// creation, so a given face order always gives the same edge indices.
		HashMap<Long, Edge> map = new HashMap<Long, Edge>();
		ArrayList<Edge> list = new ArrayList<Edge>();
		for (int i = 0; i < face.length; i++)
		{
			Face f = face[i];
			int[][] sides = {{f.v1, f.v2}, {f.v2, f.v3}, {f.v3, f.v1}};
			for (int[] s : sides)
			{
				Long key = edgeKey(s[0], s[1]);
				// A third face on the same side is ignored, and a face that repeats one of its own
				// sides is never counted as the second face.
				Edge e = map.get(key);
				if (e == null)
				{
					e = new Edge(s[0], s[1], i, -1);
					map.put(key, e);
					list.add(e);
				}
				else if (e.f2 == -1 && e.f1 != i)
					e.f2 = i;
			}
		}
		edge = list.toArray(new Edge[0]);
	}

	private static Long edgeKey(int a, int b)
	{
		// The smaller index goes in the high 32 bits and the larger in the low 32, so (3,7) and
		// (7,3) give the same key; the mask stops a negative index from sign-extending over the
		// high half.
		return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xffffffffL);
	}

	/** The vertices in index order (runtime type Vertex[]; the live array). */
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

	/** All edges. */
	public Edge[] getEdges()
	{
		return edge;
	}

	/** All faces, in index order. */
	public Face[] getFaces()
	{
		return face;
	}

	public int getFaceCount()
	{
		return face.length;
	}

	/** Replace vertices and faces and rebuild the edges; face colours are kept by index and the
	    parameter values are left as they are. */
	public void setShape(Vertex[] v, int[][] faces)
	{
		// Only the array is cloned; the Vertex objects are still shared with the caller.
		vertex = v.clone();
		Face[] old = face;
		face = new Face[faces.length];
		for (int i = 0; i < faces.length; i++)
		{
			face[i] = new Face(faces[i][0], faces[i][1], faces[i][2]);
			// Colours carry over by position, so growing from 8 faces to 10 leaves the last two
			// without a colour.
			if (i < old.length)
				face[i].color = old[i].color;
		}
		buildEdges();
	}

	/** The live texture parameter values, never null. */
	public ParameterValue[] getParameterValues()
	{
		return paramValue;
	}

	/** Per-vertex normals (area-weighted face normals, unit; zero for vertices no face uses), local. */
	public Vec3[] getNormals()
	{
		Vec3[] n = new Vec3[vertex.length];
		for (int i = 0; i < n.length; i++)
			n[i] = new Vec3();
		for (Face f : face)
		{
			Vec3 a = vertex[f.v1].r, b = vertex[f.v2].r, c = vertex[f.v3].r;
			// The cross product's length is twice the triangle's area, so adding the raw face
			// normals weights them by area; the v1, v2, v3 winding sets their direction.
			Vec3 fn = b.minus(a).cross(c.minus(a));
			n[f.v1].add(fn);
			n[f.v2].add(fn);
			n[f.v3].add(fn);
		}
		for (Vec3 v : n)
			v.normalize();
		return n;
	}

	/** The colour set with Face.setFaceColor, or null. */
	public RGBColor getFaceColor(int index)
	{
		return face[index].color;
	}

	@Override
	public BoundingBox getBounds()
	{
		return boundsOf(getVertexPositions());
	}

	@Override
	public int canConvertToTriangleMesh()
	{
		return 2;
	}

	/** A copy of this mesh. */
	@Override
	public TriangleMesh convertToTriangleMesh(double tol)
	{
		return (TriangleMesh) duplicate();
	}

	/** A deep copy: vertices, faces with colours, edges in the same order, parameter values. */
	@Override
	public Object3D duplicate()
	{
		// The copy starts as an empty shell whose fields are then overwritten, so buildEdges does
		// not run again and the edge order and f1/f2 stay identical to the original.
		TriangleMesh m = new TriangleMesh(new Vec3[0], new int[0][]);
		m.vertex = new Vertex[vertex.length];
		for (int i = 0; i < vertex.length; i++)
			m.vertex[i] = m.new Vertex(vertex[i].r);
		m.face = new Face[face.length];
		for (int i = 0; i < face.length; i++)
		{
			m.face[i] = new Face(face[i].v1, face[i].v2, face[i].v3);
			// Face colours are shared by reference rather than copied.
			m.face[i].color = face[i].color;
		}
		m.edge = new Edge[edge.length];
		for (int i = 0; i < edge.length; i++)
			m.edge[i] = new Edge(edge[i].v1, edge[i].v2, edge[i].f1, edge[i].f2);
		m.paramValue = new ParameterValue[paramValue.length];
		for (int i = 0; i < paramValue.length; i++)
		{
			ParameterValue pv = paramValue[i];
			// Face and vertex parameter arrays are cloned; any other kind of ParameterValue is
			// shared by reference.
			if (pv instanceof FaceParameterValue)
				pv = new FaceParameterValue(((FaceParameterValue) pv).getValue().clone());
			else if (pv instanceof VertexParameterValue)
				pv = new VertexParameterValue(((VertexParameterValue) pv).getValue().clone());
			m.paramValue[i] = pv;
		}
		m.copyCommon(this);
		return m;
	}

	/**
	 * A new mesh with edge edgeIndex split at pLocal. One vertex is appended; each face on the edge
	 * keeps its index (with the edge's second vertex replaced by the new one) and a new face is
	 * appended for the other half, with the same winding and colour. Old vertex and edge indices stay
	 * valid: the split edge keeps its index as (v1, new vertex), new edges are appended.
	 */
	public static TriangleMesh subdivideEdge(TriangleMesh m, int edgeIndex, Vec3 pLocal)
	{
		// The work is done on a copy, which is what makes setValue below safe for the input mesh:
		// its face and vertex parameter values were cloned by duplicate.
		TriangleMesh mesh = (TriangleMesh) m.duplicate();
		Edge split = mesh.edge[edgeIndex];
		int a = split.v1, b = split.v2;
		int nv = mesh.vertex.length;
		Vertex[] verts = Arrays.copyOf(mesh.vertex, nv + 1);
		verts[nv] = mesh.new Vertex(pLocal);
		mesh.vertex = verts;
		ArrayList<Face> faces = new ArrayList<Face>(Arrays.asList(mesh.face));
		ArrayList<Edge> edges = new ArrayList<Edge>(Arrays.asList(mesh.edge));
		ArrayList<Integer> splitFaces = new ArrayList<Integer>();
		// The split edge is reused as a to the new vertex, so it keeps its index and faces; the
		// edge from the new vertex to b is appended.
		split.v2 = nv;
		Edge tail = new Edge(nv, b, -1, -1);
		edges.add(tail);
		int[] adjacent = {split.f1, split.f2};
		for (int f : adjacent)
		{
			if (f < 0)
				continue;
			Face old = faces.get(f);
			// c is the face's third vertex, or -1 when the face does not hold both a and b, and
			// such a face is skipped.
			int c = thirdVertex(old, a, b);
			if (c < 0)
				continue;
			// For example, face (a,b,c) becomes (a,new,c) and the half becomes (new,b,c); each
			// keeps the original cyclic order, so the winding is unchanged.
			Face half = new Face(old.v1, old.v2, old.v3);
			half.color = old.color;
			replaceVertex(old, b, nv);
			replaceVertex(half, a, nv);
			int hi = faces.size();
			faces.add(half);
			splitFaces.add(f);
			// The first face split takes the tail edge's f1 and the second takes its f2.
			if (tail.f1 < 0)
				tail.f1 = hi;
			else
				tail.f2 = hi;
			// The side b-c now borders the new half instead of the old face.
			for (int i = 0; i < edges.size(); i++)
			{
				Edge e = edges.get(i);
				// The side a-c still borders the old face, so only b-c needs updating; the edges
				// appended so far all end at the new vertex and so cannot match b-c.
				if ((e.v1 == b && e.v2 == c) || (e.v1 == c && e.v2 == b))
				{
					if (e.f1 == f)
						e.f1 = hi;
					else if (e.f2 == f)
						e.f2 = hi;
					break;
				}
			}
			// This new inner edge runs from the new vertex to c and separates the shrunken old
			// face from its new half.
			edges.add(new Edge(nv, c, f, hi));
		}
		mesh.face = faces.toArray(new Face[0]);
		mesh.edge = edges.toArray(new Edge[0]);
		for (ParameterValue pv : mesh.paramValue)
		{
			if (pv instanceof FaceParameterValue)
			{
				FaceParameterValue fpv = (FaceParameterValue) pv;
				double[] old = fpv.getValue();
				// Each appended face copies the value of the face it was split from, and a face
				// index past the old array gets 0.
				double[] val = Arrays.copyOf(old, old.length + splitFaces.size());
				for (int i = 0; i < splitFaces.size(); i++)
					val[old.length + i] = (splitFaces.get(i) < old.length ? old[splitFaces.get(i)] : 0.0);
				fpv.setValue(val);
			}
			else if (pv instanceof VertexParameterValue)
			{
				VertexParameterValue vpv = (VertexParameterValue) pv;
				double[] old = vpv.getValue();
				double[] val = Arrays.copyOf(old, old.length + 1);
				// The new vertex gets the mean of the edge's two ends, for example 2 and 6 give 4;
				// when either end lies outside the array, it keeps the 0 that Arrays.copyOf pads
				// with.
				if (a < old.length && b < old.length)
					val[old.length] = (old[a] + old[b]) / 2.0;
				vpv.setValue(val);
			}
		}
		return mesh;
	}

	private static int thirdVertex(Face f, int a, int b)
	{
		int[] v = {f.v1, f.v2, f.v3};
		boolean hasA = false, hasB = false;
		int c = -1;
		for (int i : v)
		{
			// a and b are each counted once, so a repeated index falls through to c, and a face
			// missing either one returns -1.
			if (i == a && !hasA)
				hasA = true;
			else if (i == b && !hasB)
				hasB = true;
			else
				c = i;
		}
		return (hasA && hasB ? c : -1);
	}

	private static void replaceVertex(Face f, int from, int to)
	{
		// Only the first matching slot is replaced, which is all a face with distinct vertices
		// needs.
		if (f.v1 == from)
			f.v1 = to;
		else if (f.v2 == from)
			f.v2 = to;
		else if (f.v3 == from)
			f.v3 = to;
	}
}
