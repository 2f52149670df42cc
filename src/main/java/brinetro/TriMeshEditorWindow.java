/*
 * A MeshEditorWindow for triangle meshes with point commands: split the selected edge, snap
 * selected points to curves, and pass trimming, selection extension and hole filling to mesh
 * helpers. It uses the superclass's info, selected and parentWindow, and refreshes through setMesh
 * or objectChanged.
 */
package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.mesh.CloseMesh;
import brinetro.mesh.MeshSelection;
import brinetro.mesh.TrimMesh;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

/**
 * The editor of a triangle mesh's points, with the TriMeshEditorFooterBar.
 */
public class TriMeshEditorWindow extends MeshEditorWindow
{
	private final TriMeshEditorFooterBar footer;

	public TriMeshEditorWindow(ADSWindow parent, ObjectInfo obj)
	{
		super(parent, obj, "Edit Triangle Mesh");
		footer = new TriMeshEditorFooterBar(this);
		addFooter(footer);
		footer.reloadControls();
	}

	@Override
	protected void shown()
	{
		super.shown();
		footer.pack();
	}

	private TriangleMesh getMesh()
	{
		return (TriangleMesh) info.getObject();
	}

	/**
	 * Add a point: split the edge between the two selected points at its middle; the new point
	 * becomes the selection.
	 */
	public void addPoint()
	{
		int a = -1, b = -1, count = 0;
		// a ends as the first selected index and b as the last; only with exactly two selected are
		// they the edge's ends.
		for (int i = 0; i < selected.length; i++)
			if (selected[i])
			{
				count++;
				if (a < 0)
					a = i;
				else
					b = i;
			}
		TriangleMesh.Edge[] edges = getMesh().getEdges();
		int edge = -1;
		// The loop does not run unless exactly two points are selected, so any other count leaves
		// edge at -1 and shows the note.
		for (int e = 0; e < edges.length && count == 2; e++)
			if ((edges[e].v1 == a && edges[e].v2 == b) || (edges[e].v1 == b && edges[e].v2 == a))
				edge = e;
		if (edge < 0)
		{
			showNote("Select two points joined by an edge.");
			return;
		}
		Vec3[] v = getMesh().getVertexPositions();
		// The selection is resized before setMesh, with the new vertex expected at index v.length
		// as the only selected point; e.g. 10 points give an 11-entry array with only index 10
		// set.
		selected = new boolean[v.length + 1];
		selected[v.length] = true;
		setMesh(TriangleMesh.subdivideEdge(getMesh(), edge, v[a].midPoint(v[b])));
	}

	/** Move each selected point onto the nearest point of the nearest visible curve of the scene. */
	public void conformSelectionToCurve()
	{
		// Both matrices are taken once: points go to world space for the curve search and come
		// back to local space.
		Mat4 toWorld = info.getCoords().fromLocal(), toLocal = info.getCoords().toLocal();
		Vec3[] v = getMesh().getVertexPositions();
		boolean any = false;
		for (int i = 0; i < v.length; i++)
			if (selected[i])
			{
				any = true;
				Vec3 p = SnapCurve.nearestPointOnCurves(parentWindow.getScene(), info.getId(), toWorld.times(v[i]));
				// A point with no curve to snap to keeps its position; the mesh is still updated
				// and refreshed.
				if (p != null)
					v[i] = toLocal.times(p);
			}
		if (!any)
		{
			showNote("Select the points to snap to the nearest curve.");
			return;
		}
		getMesh().setVertexPositions(v);
		objectChanged();
	}

	/** Split the mesh's edges where they cross the other visible objects. */
	public void trimMesh()
	{
		TrimMesh.trimTriangleMesh(parentWindow, this);
	}

	/** Extend a two-point selection along the edge loop through them. */
	public void selectionExtend()
	{
		MeshSelection.selectionExtend(parentWindow, this);
	}

	/** Fill the hole bounded by the selected points with a fan around their centre. */
	public void fillMeshFaces()
	{
		CloseMesh.closeTriangleMesh(parentWindow, this);
	}
}
