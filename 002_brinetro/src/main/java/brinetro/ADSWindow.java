package brinetro;

import brinetro.math.BoundingBox;
import brinetro.object.ObjectInfo;

import buoy.widget.BFileChooser;
import buoy.widget.BFrame;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The main modelling window: the scene, its view, the object list whose selection is the scene's
 * selection, the menus and the undo stack.
 */
public class ADSWindow extends BFrame
{
	private Scene scene;
	private ViewerCanvas view;
	private JTree tree;
	private DefaultTreeModel treeModel;
	private boolean modified, updatingTree;
	private final LinkedList<UndoRecord> undoStack = new LinkedList<UndoRecord>();
	final MirrorToggle mirrorToggle = new MirrorToggle();

	/** Shows or hides the mirror objects in the view. */
	class MirrorToggle
	{
		private boolean shown = true;

		void toggle()
		{
			shown = !shown;
			updateImage();
		}

		boolean isShown()
		{
			return shown;
		}
	}

	public ADSWindow(Scene scene)
	{
		super("BrineTro");
		this.scene = scene;
		JFrame frame = getComponent();
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				closeWindow();
			}
		});
		view = new ViewerCanvas(this);
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Scene"));
		tree = new JTree(treeModel);
		tree.setRootVisible(false);
		tree.addTreeSelectionListener(e -> treeSelectionChanged());
		JScrollPane treePane = new JScrollPane(tree);
		treePane.setPreferredSize(new java.awt.Dimension(220, 600));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, view.getComponent());
		frame.getContentPane().add(split, BorderLayout.CENTER);
		frame.setJMenuBar(createMenuBar());
		frame.setSize(1200, 800);
		updateTree();
		updateTitle();
	}

	private JMenuBar createMenuBar()
	{
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		addItem(file, "Open...", KeyEvent.VK_O, e -> openCommand());
		addItem(file, "Save", KeyEvent.VK_S, e -> saveCommand());
		file.addSeparator();
		addItem(file, "Quit", KeyEvent.VK_Q, e -> closeWindow());
		bar.add(file);
		JMenu edit = new JMenu("Edit");
		addItem(edit, "Undo", KeyEvent.VK_Z, e -> undoCommand());
		bar.add(edit);
		JMenu gcode = new JMenu("G-code");
		addItem(gcode, "Arc Tube Notch G-code...", 0, e -> loadExportFolder());
		addItem(gcode, "Straight Tube Notch G-code...", 0, e -> exportStraightTubeGCodeCommand());
		bar.add(gcode);
		return bar;
	}

	private JMenuItem addItem(JMenu menu, String name, int key, ActionListener action)
	{
		JMenuItem item = new JMenuItem(name);
		if (key != 0)
			item.setAccelerator(KeyStroke.getKeyStroke(key, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		item.addActionListener(action);
		menu.add(item);
		return item;
	}

	/** Run Swing work on the event thread; callers may be worker threads. */
	private static void onEDT(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** The live current scene. */
	public Scene getScene()
	{
		return scene;
	}

	/** Replace the scene, e.g. after opening or reloading a file. */
	public void setScene(Scene newScene)
	{
		scene = newScene;
		undoStack.clear();
		modified = false;
		updateTree();
		updateTitle();
		frameCurrentViewWithCamera();
	}

	/** The view of the scene. */
	public ViewerCanvas getView()
	{
		return view;
	}

	public int[] getSelectedIndices()
	{
		return scene.getSelection();
	}

	public Collection<ObjectInfo> getSelectedObjects()
	{
		ArrayList<ObjectInfo> selected = new ArrayList<ObjectInfo>();
		for (int i : scene.getSelection())
			selected.add(scene.getObjects().elementAt(i));
		return selected;
	}

	/** Select these indices into the scene's objects. */
	public void setSelection(int[] which)
	{
		scene.setSelection(which);
		onEDT(() -> {
			selectInTree();
			updateImage();
		});
	}

	public void clearSelection()
	{
		setSelection(new int[0]);
	}

	/** Add an object to the scene, record it for undo and refresh the list. */
	public void addObject(ObjectInfo info, UndoRecord undo)
	{
		addObjectFast(info, undo);
		updateTree();
	}

	/** Add an object without refreshing; the caller refreshes when it has added them all. */
	public void addObjectFast(ObjectInfo info, UndoRecord undo)
	{
		scene.addObject(info, undo);
		setModified();
	}

	/** Push a filled undo record. */
	public void setUndoRecord(UndoRecord undo)
	{
		undoStack.push(undo);
		setModified();
	}

	private void undoCommand()
	{
		if (undoStack.isEmpty())
			return;
		undoStack.pop().undo();
		scene.setSelection(new int[0]);
		setModified();
		updateTree();
		updateImage();
	}

	public boolean isModified()
	{
		return modified;
	}

	/** Mark the scene as changed since it was last saved. */
	public void setModified()
	{
		modified = true;
		onEDT(this::updateTitle);
	}

	public void updateImage()
	{
		onEDT(view::repaint);
	}

	/** Refresh the names shown for the selection and the view. */
	public void updateProperties()
	{
		onEDT(() -> {
			tree.repaint();
			view.repaint();
		});
	}

	/** Rebuild the object list from the scene. */
	public void updateTree()
	{
		onEDT(() -> {
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("Scene");
			HashMap<ObjectInfo, DefaultMutableTreeNode> nodes = new HashMap<ObjectInfo, DefaultMutableTreeNode>();
			Vector<ObjectInfo> objects = scene.getObjects();
			for (ObjectInfo info : objects)
				nodes.put(info, new DefaultMutableTreeNode(new TreeEntry(info)));
			for (ObjectInfo info : objects)
			{
				DefaultMutableTreeNode parent = info.getParent() == null ? null : nodes.get(info.getParent());
				(parent == null ? root : parent).add(nodes.get(info));
			}
			updatingTree = true;
			treeModel.setRoot(root);
			updatingTree = false;
			selectInTree();
			view.repaint();
		});
	}

	/** A list entry: shows the object's name. */
	private static class TreeEntry
	{
		final ObjectInfo info;

		TreeEntry(ObjectInfo info)
		{
			this.info = info;
		}

		public String toString()
		{
			return info.getName();
		}
	}

	/** Select in the list what the scene has selected. */
	private void selectInTree()
	{
		ArrayList<TreePath> paths = new ArrayList<TreePath>();
		Vector<ObjectInfo> objects = scene.getObjects();
		for (int i : scene.getSelection())
		{
			DefaultMutableTreeNode node = findNode(objects.elementAt(i));
			if (node != null)
				paths.add(new TreePath(node.getPath()));
		}
		updatingTree = true;
		tree.setSelectionPaths(paths.toArray(new TreePath[0]));
		updatingTree = false;
		if (!paths.isEmpty())
			tree.scrollPathToVisible(paths.get(0));
	}

	private DefaultMutableTreeNode findNode(ObjectInfo info)
	{
		java.util.Enumeration<?> e = ((DefaultMutableTreeNode) treeModel.getRoot()).breadthFirstEnumeration();
		while (e.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node.getUserObject() instanceof TreeEntry && ((TreeEntry) node.getUserObject()).info == info)
				return node;
		}
		return null;
	}

	private void treeSelectionChanged()
	{
		if (updatingTree)
			return;
		TreePath[] paths = tree.getSelectionPaths();
		ArrayList<Integer> which = new ArrayList<Integer>();
		if (paths != null)
			for (TreePath path : paths)
			{
				Object entry = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				if (entry instanceof TreeEntry)
					which.add(scene.indexOf(((TreeEntry) entry).info));
			}
		scene.setSelection(which.stream().mapToInt(Integer::intValue).toArray());
		view.repaint();
	}

	/** Frame the selection in the view, or the whole scene when nothing is selected. */
	public void frameCurrentViewWithCamera()
	{
		Collection<ObjectInfo> objects = getSelectedObjects();
		if (objects.isEmpty())
			objects = scene.getObjects();
		BoundingBox box = null;
		for (ObjectInfo info : objects)
			if (info.getObject() != null && !(info.getObject() instanceof brinetro.object.Folder))
			{
				BoundingBox b = info.getTranslatedBounds();
				box = box == null ? b : box.merge(b);
			}
		view.frame(box);
	}

	/** Save the scene to its file, asking for one the first time. */
	public void saveCommand()
	{
		File file;
		if (scene.getName() == null)
		{
			BFileChooser chooser = new BFileChooser(BFileChooser.SAVE_FILE, "Save Scene");
			if (BrineTro.getCurrentDirectory() != null)
				chooser.setDirectory(new File(BrineTro.getCurrentDirectory()));
			if (!chooser.showDialog(this))
				return;
			file = chooser.getSelectedFile();
			if (!file.getName().endsWith(".ads"))
				file = new File(file.getParentFile(), file.getName() + ".ads");
			BrineTro.setCurrentDirectory(file.getAbsoluteFile().getParent());
		}
		else
			file = new File(scene.getDirectory(), scene.getName());
		try
		{
			scene.writeToFile(file);
			modified = false;
			updateTitle();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(getComponent(), "Cannot save " + file + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Ask for a scene file and show it in this window. */
	public void openCommand()
	{
		BFileChooser chooser = new BFileChooser(BFileChooser.OPEN_FILE, "Open Scene");
		if (BrineTro.getCurrentDirectory() != null)
			chooser.setDirectory(new File(BrineTro.getCurrentDirectory()));
		if (!chooser.showDialog(this))
			return;
		File file = chooser.getSelectedFile();
		BrineTro.setCurrentDirectory(file.getAbsoluteFile().getParent());
		try
		{
			setScene(new Scene(file));
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(getComponent(), "Cannot open " + file + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void updateTitle()
	{
		getComponent().setTitle("BrineTro - " + (scene.getName() == null ? "Untitled" : scene.getName()) + (modified ? " *" : ""));
	}

	/** Close the window and end what it started. */
	public void closeWindow()
	{
		dispose();
	}

	/**
	 * Generate GCode: the arc-tube notch G-code export (its licence check first), writing into the
	 * export folder beside the scene file, which this makes.
	 */
	public void loadExportFolder()
	{
		if (!savedForExport())
			return;
		new ExportTubeNotchGCode(this, true);
		String base = scene.getName();
		if (base.contains(".ads"))
			base = base.substring(0, base.indexOf(".ads"));
		new File(scene.getDirectory(), base + File.separator + "tubenotches" + File.separator + "parts").mkdirs();
		new File(scene.getDirectory(), base + File.separator + "tubenesting" + File.separator + "parts").mkdirs();
	}

	/** The straight-tube notch G-code export (its licence check first). */
	public void exportStraightTubeGCodeCommand()
	{
		if (savedForExport())
			new ExportTubeNotchGCode(this, false);
	}

	/** The G-code goes beside the scene file, so the scene must have been saved; says so if not. */
	private boolean savedForExport()
	{
		if (scene.getName() != null && scene.getDirectory() != null)
			return true;
		JOptionPane.showMessageDialog(getComponent(), "Save the scene first: the G-code is written into a folder beside the scene file.", "G-code", JOptionPane.INFORMATION_MESSAGE);
		return false;
	}
}
