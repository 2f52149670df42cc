package brinetro;

import brinetro.object.Curve;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;

import buoy.widget.BFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * A window that edits a copy of one object of the main window's scene. OK puts the edited copy's
 * geometry into the scene object (undoable in the main window); Cancel or closing the window drops
 * the changes.
 */
public abstract class ObjectEditorWindow extends BFrame
{
	protected final ADSWindow parentWindow;
	/** The scene's object, changed only by OK. */
	protected final ObjectInfo original;
	/** The edited copy (same id as the scene's object). */
	protected ObjectInfo info;

	protected ObjectEditorWindow(ADSWindow parent, ObjectInfo obj, String title)
	{
		super(title + " - " + obj.getName());
		parentWindow = parent;
		original = obj;
		info = obj.duplicate();
		JFrame frame = getComponent();
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				doCancel();
			}
		});
	}

	/**
	 * Open the editor for the kind of the object: a curve, spline mesh or triangle mesh editor.
	 * Returns null (and opens nothing) for other objects.
	 */
	public static ObjectEditorWindow editObject(ADSWindow parent, ObjectInfo obj)
	{
		Object3D geometry = obj.getObject();
		ObjectEditorWindow editor;
		if (geometry instanceof Curve)
			editor = new CurveEditorWindow(parent, obj);
		else if (geometry instanceof SplineMesh)
			editor = new SplineMeshEditorWindow(parent, obj);
		else if (geometry instanceof TriangleMesh)
			editor = new TriMeshEditorWindow(parent, obj);
		else
			return null;
		editor.setVisible(true);
		editor.shown();
		return editor;
	}

	/** Called once the window is on screen. */
	protected void shown()
	{
	}

	/** The main window the edited object belongs to. */
	public ADSWindow getParentWindow()
	{
		return parentWindow;
	}

	/** Put the edited geometry into the scene object, record the undo step and close. */
	public void doOk()
	{
		Object3D before = original.getObject(), after = info.getObject();
		original.setObject(after);
		original.clearCachedMeshes();
		UndoRecord undo = new UndoRecord(parentWindow, false);
		undo.addUndo(() -> {
			original.setObject(before);
			original.clearCachedMeshes();
		});
		parentWindow.setUndoRecord(undo);
		parentWindow.updateImage();
		dispose();
	}

	/** Close without changing the scene. */
	public void doCancel()
	{
		dispose();
	}
}
