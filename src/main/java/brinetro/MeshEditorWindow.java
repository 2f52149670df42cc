/*
 * Base class for the vertex editors. It holds one selection flag per vertex and builds the toolbar
 * and MeshViewer; each subclass mounts its own footer with addFooter in its constructor. Edits go
 * through setMesh or objectChanged, which clear cached meshes, resize the selection to the new
 * vertex count and call setSelection. setSelection in turn calls selectionChanged, which
 * subclasses override to refresh their footers, and then redraws.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Mesh;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.view.HideSceneButtonControl;
import brinetro.view.ShowSceneButtonControl;
import brinetro.view.ViewerControl;

import buoy.widget.RowContainer;
import buoy.widget.Widget;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * An editor of the vertices of a mesh or curve: a MeshViewer with the viewer controls above it and
 * the editor's footer bar and OK/Cancel below it. Point selection: one flag per vertex.
 */
public abstract class MeshEditorWindow extends ObjectEditorWindow
{
	/** The controls on each editor's viewer toolbar. */
	static final ViewerControl[] VIEWER_CONTROLS = {new ShowSceneButtonControl(), new HideSceneButtonControl()};

	protected final MeshViewer view;
	protected boolean[] selected;

	protected MeshEditorWindow(ADSWindow parent, ObjectInfo obj, String title)
	{
		super(parent, obj, title);
		// The selection is sized before the viewer is created, one flag per vertex, all false.
		selected = new boolean[getVertexCount()];
		view = new MeshViewer(this);
		JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		for (ViewerControl control : VIEWER_CONTROLS)
		{
			// Each control makes a widget tied to this editor's view, with the control's name as
			// its tooltip.
			Widget w = control.createWidget(view);
			((JComponent) w.getComponent()).setToolTipText(control.getName());
			toolbar.add(w.getComponent());
		}
		JFrame frame = getComponent();
		frame.getContentPane().add(toolbar, BorderLayout.NORTH);
		frame.getContentPane().add(view.getComponent(), BorderLayout.CENTER);
		frame.setSize(900, 650);
	}

	/** Mount the footer bar and the OK/Cancel buttons along the bottom edge. */
	protected void addFooter(RowContainer footer)
	{
		JPanel south = new JPanel(new BorderLayout());
		south.add(footer.getComponent(), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 4));
		JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
		ok.addActionListener(e -> doOk());
		cancel.addActionListener(e -> doCancel());
		buttons.add(ok);
		buttons.add(cancel);
		south.add(buttons, BorderLayout.EAST);
		getComponent().getContentPane().add(south, BorderLayout.SOUTH);
	}

	@Override
	protected void shown()
	{
		getComponent().validate();
		frameCurrentViewWithCamera();
	}

	/** The edited object (the editor's copy, with the scene object's id). */
	public ObjectInfo getObject()
	{
		return info;
	}

	/** 0 = point selection, the only mode of these editors. */
	public int getSelectionMode()
	{
		return 0;
	}

	/** The live selection: one flag per vertex. */
	public boolean[] getSelection()
	{
		return selected;
	}

	/** Store the selection and redraw. */
	public void setSelection(boolean[] sel)
	{
		selected = sel;
		selectionChanged();
		updateImage();
	}

	/** Called after the point selection has changed. */
	protected void selectionChanged()
	{
	}

	/** Replace the edited mesh; the selection keeps its flags and grows or shrinks to the new size. */
	public void setMesh(Mesh mesh)
	{
		// The mesh must also be an Object3D, or the cast throws ClassCastException.
		info.setObject((Object3D) mesh);
		objectChanged();
	}

	/** Refresh after the edited object changed: resize the selection to its vertices, redraw. */
	public void objectChanged()
	{
		info.clearCachedMeshes();
		if (selected.length != getVertexCount())
			selected = Arrays.copyOf(selected, getVertexCount());
		// Going through setSelection makes subclasses refresh in selectionChanged, then redraws.
		setSelection(selected);
	}

	/** The number of vertices of the edited object. */
	protected int getVertexCount()
	{
		return ((Mesh) info.getObject()).getVertexPositions().length;
	}

	/** The world positions of the edited object's vertices. */
	public Vec3[] getWorldVertices()
	{
		Vec3[] v = ((Mesh) info.getObject()).getVertexPositions();
		Mat4 toWorld = info.getCoords().fromLocal();
		for (Vec3 p : v)
			toWorld.transform(p);
		return v;
	}

	public void updateImage()
	{
		view.repaint();
	}

	/** The editor's view. */
	public ViewerCanvas getView()
	{
		return view;
	}

	/** Frame the selected points when two or more are selected, else the whole object. */
	public void frameCurrentViewWithCamera()
	{
		Vec3[] v = getWorldVertices();
		int count = 0;
		for (boolean s : selected)
			if (s)
				count++;
		BoundingBox box = null;
		for (int i = 0; i < v.length; i++)
			if (count < 2 || selected[i])
			{
				// Each vertex is a zero-size box, and merging them gives the bounds of the framed
				// points.
				BoundingBox b = new BoundingBox(v[i].x, v[i].x, v[i].y, v[i].y, v[i].z, v[i].z);
				box = (box == null ? b : box.merge(b));
			}
		// The box stays null for an object with no vertices, and null is passed to view.frame.
		view.frame(box);
	}

	/** Show a note in the style of the mesh commands' notes. */
	protected void showNote(String message)
	{
		JOptionPane.showMessageDialog(getComponent(), message, "Note", JOptionPane.INFORMATION_MESSAGE);
	}
}
