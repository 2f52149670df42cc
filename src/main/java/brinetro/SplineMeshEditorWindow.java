/*
 * A MeshEditorWindow for spline meshes that attaches its own footer bar and passes trimming and
 * selection extension to TrimMesh and MeshSelection together with the parent window.
 */
package brinetro;

import brinetro.mesh.MeshSelection;
import brinetro.mesh.TrimMesh;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;

/**
 * The editor of a spline mesh's points, with the SplineMeshEditorFooterBar.
 */
public class SplineMeshEditorWindow extends MeshEditorWindow
{
	private final SplineMeshEditorFooterBar footer;

	public SplineMeshEditorWindow(ADSWindow parent, ObjectInfo obj)
	{
		super(parent, obj, "Edit Spline Mesh");
		footer = new SplineMeshEditorFooterBar(this);
		// The footer is attached before reloadControls, and it is packed again each time the
		// window is shown.
		addFooter(footer);
		footer.reloadControls();
	}

	@Override
	protected void shown()
	{
		super.shown();
		footer.pack();
	}

	/** Take the (changed) spline mesh and refresh. */
	public void setObject(SplineMesh mesh)
	{
		// setMesh does the refresh; this method only narrows the accepted type to SplineMesh.
		setMesh(mesh);
	}

	/** Trim the selected border points (all points when none is selected) against the scene. */
	public void trimMesh()
	{
		TrimMesh.trimSplineMesh(parentWindow, this);
	}

	/** Extend a two-point selection along its row, column or diagonal. */
	public void selectionExtend()
	{
		MeshSelection.selectionExtend(parentWindow, this);
	}
}
