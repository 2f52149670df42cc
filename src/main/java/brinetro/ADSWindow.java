/*
 * Runs the main modelling window: one scene, a ViewerCanvas, a JTree object list, a footer bar,
 * the menus and an undo stack. The scene owns the selection as an int array of object indices.
 * updateTree and selectInTree copy the scene's objects and selection into the tree, and
 * treeSelectionChanged copies the user's picks back. The updatingTree flag stops the window's own
 * tree changes from echoing back as user picks. Swing work goes through onEDT, so worker threads
 * may call in. setScene swaps the scene, restarts the bridge and solver on it, and clears the undo
 * stack and the modified flag; closeWindow shuts both down before disposing.
 */
package brinetro;

import brinetro.bridge.Bridge;
import brinetro.bridge.FreeCADIntegration;
import brinetro.bridge.FusionIntegration;
import brinetro.bridge.PlasticityIntegration;
import brinetro.bridge.RhinoIntegration;
import brinetro.fea.GenerateArcMesh;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.mesh.TrimMesh;
import brinetro.object.DimensionLinearObject;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;

import buoy.widget.BFileChooser;
import buoy.widget.BFrame;
import buoy.widget.BTextField;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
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
	/**
	 * Replaced only through setScene; the bridge and solver are built from this window rather than
	 * from the scene.
	 */
	private Scene scene;
	private ViewerCanvas view;
	private JTree tree;
	private DefaultTreeModel treeModel;
	/**
	 * modified is set by setModified and cleared by a successful save or by setScene, and shows as
	 * " *" in the title. updatingTree is true while this class itself changes the tree's root or
	 * selection, so treeSelectionChanged ignores those events.
	 */
	private boolean modified, updatingTree;
	/**
	 * Records are pushed and popped at the head, so the newest record is undone first; the stack
	 * has no size limit and is cleared by setScene.
	 */
	private final LinkedList<UndoRecord> undoStack = new LinkedList<UndoRecord>();
	final MirrorToggle mirrorToggle = new MirrorToggle();
	private Bridge bridge;
	private ConstraintSolver solver;
	final FooterBar footerBar;

	/** Shows or hides the mirror objects in the view. */
	class MirrorToggle
	{
		/**
		 * Starts true, so mirror objects are drawn until the first toggle.
		 */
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
		// The close box does nothing by itself; the listener below routes it through closeWindow,
		// so the bridge and solver are always shut down first.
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
		// With the "Scene" root hidden, top-level objects show as the list's roots.
		tree.setRootVisible(false);
		tree.addTreeSelectionListener(e -> treeSelectionChanged());
		tree.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e)
			{
				// Only a double-click on a row opens the editor. The first click has already set
				// the scene selection through the selection listener, which editObjectCommand
				// reads.
				if (e.getClickCount() == 2 && tree.getPathForLocation(e.getX(), e.getY()) != null)
					editObjectCommand();
			}
		});
		JScrollPane treePane = new JScrollPane(tree);
		treePane.setPreferredSize(new java.awt.Dimension(220, 600));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, view.getComponent());
		frame.getContentPane().add(split, BorderLayout.CENTER);
		footerBar = new FooterBar(this);
		frame.getContentPane().add(footerBar.getComponent(), BorderLayout.SOUTH);
		// The bar ignores reloads while its search field has focus, so reload when the focus leaves.
		for (int i = 0; i < footerBar.getChildCount(); i++)
			if (footerBar.getChild(i) instanceof BTextField)
				((BTextField) footerBar.getChild(i)).getComponent().addFocusListener(new FocusAdapter() {
					public void focusLost(FocusEvent e)
					{
						// Deferred with invokeLater so the reload runs after the focus change has
						// been fully handled.
						SwingUtilities.invokeLater(ADSWindow.this::updateFooter);
					}
				});
		frame.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e)
			{
				// Re-lays the footer to the frame's new width.
				footerBar.pack();
			}
		});
		frame.setJMenuBar(createMenuBar());
		frame.setSize(1200, 800);
		updateTree();
		updateTitle();
		startBridge();
		startSolver();
		footerBar.reloadControls();
		footerBar.pack();
	}

	private JMenuBar createMenuBar()
	{
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		// A nonzero key gets the platform's menu shortcut mask, so VK_O becomes Ctrl+O or Cmd+O
		// depending on the platform.
		addItem(file, "Open...", KeyEvent.VK_O, e -> openCommand());
		addItem(file, "Save", KeyEvent.VK_S, e -> saveCommand());
		JMenu importMenu = new JMenu("Import"), exportMenu = new JMenu("Export");
		// Each translator gets an Import item if it can import and an Export item if it can
		// export; the lambda captures that translator.
		for (Translator t : BrineTro.getTranslators())
		{
			if (t.canImport())
				addItem(importMenu, t.getName(), 0, e -> importCommand(t));
			if (t.canExport())
				addItem(exportMenu, t.getName(), 0, e -> t.exportFile(this, scene));
		}
		file.add(importMenu);
		file.add(exportMenu);
		file.addSeparator();
		addItem(file, "Quit", KeyEvent.VK_Q, e -> closeWindow());
		bar.add(file);
		JMenu edit = new JMenu("Edit");
		addItem(edit, "Undo", KeyEvent.VK_Z, e -> undoCommand());
		addItem(edit, "Edit Object", KeyEvent.VK_E, e -> editObjectCommand());
		bar.add(edit);
		JMenu tools = new JMenu("Tools");
		addItem(tools, "Language Terminal", 0, e -> languageTerminalCommand());
		addItem(tools, "Generate Tube Mesh", 0, e -> new GenerateArcMesh(this).generate());
		addItem(tools, "Add Bend Markers", 0, e -> new GenerateArcMesh(this).addReferenceMarker());
		addItem(tools, "Add Dimension...", 0, e -> addDimensionCommand());
		addItem(tools, "Convert to World Coordinates", 0, e -> new ZeroTransform().zero(this));
		bar.add(tools);
		JMenu bridgeMenu = new JMenu("Bridge");
		JCheckBoxMenuItem bridgeItem = new JCheckBoxMenuItem("Enable Bridge");
		// Reads the bridge field at click time, so after startBridge replaces the bridge the
		// checkbox acts on the new one.
		bridgeItem.addActionListener(e -> bridge.setEnabled(bridgeItem.isSelected()));
		bridgeMenu.add(bridgeItem);
		bridgeMenu.addSeparator();
		addItem(bridgeMenu, "FreeCAD Integration", 0, e -> new FreeCADIntegration(this).generateIntegration());
		addItem(bridgeMenu, "Fusion Integration", 0, e -> new FusionIntegration(this).generateIntegration());
		addItem(bridgeMenu, "Plasticity Integration", 0, e -> new PlasticityIntegration(this).generateIntegration());
		addItem(bridgeMenu, "Rhino Integration", 0, e -> new RhinoIntegration(this).generateIntegration());
		bar.add(bridgeMenu);
		JMenu gcode = new JMenu("G-code");
		addItem(gcode, "Arc Tube Notch G-code...", 0, e -> loadExportFolder());
		addItem(gcode, "Straight Tube Notch G-code...", 0, e -> exportStraightTubeGCodeCommand());
		bar.add(gcode);
		return bar;
	}

	private JMenuItem addItem(JMenu menu, String name, int key, ActionListener action)
	{
		JMenuItem item = new JMenuItem(name);
		// A key of 0 means the item has no accelerator.
		if (key != 0)
			item.setAccelerator(KeyStroke.getKeyStroke(key, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		item.addActionListener(action);
		menu.add(item);
		return item;
	}

	/** Run Swing work on the event thread; callers may be worker threads. */
	private static void onEDT(Runnable r)
	{
		// On the event thread the work runs at once. Elsewhere it is queued, and the caller
		// returns before the work has happened.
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
		// The old solver is shut down here; startBridge shuts down the old bridge itself. The
		// scene is assigned before both restart, so they are built on the new scene.
		solver.shutdown();
		scene = newScene;
		startBridge();
		startSolver();
		undoStack.clear();
		modified = false;
		updateTree();
		updateTitle();
		updateFooter();
		frameCurrentViewWithCamera();
	}

	/** The view of the scene. */
	public ViewerCanvas getView()
	{
		return view;
	}

	public int[] getSelectedIndices()
	{
		// Returns the scene's own selection array.
		return scene.getSelection();
	}

	public Collection<ObjectInfo> getSelectedObjects()
	{
		ArrayList<ObjectInfo> selected = new ArrayList<ObjectInfo>();
		// Each index points into scene.getObjects(); the result follows the order of the selection
		// array.
		for (int i : scene.getSelection())
			selected.add(scene.getObjects().elementAt(i));
		return selected;
	}

	/** Select these indices into the scene's objects. */
	public void setSelection(int[] which)
	{
		// The scene's selection changes at once on the calling thread; the tree, view and footer
		// catch up later on the event thread.
		scene.setSelection(which);
		onEDT(() -> {
			selectInTree();
			updateImage();
			updateFooter();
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
		// Meant for batch adds: call this for each object, then call updateTree once.
		scene.addObject(info, undo);
		setModified();
	}

	/** Push a filled undo record. */
	public void setUndoRecord(UndoRecord undo)
	{
		// The record should already hold its steps; undoCommand calls undo() on it as it stands.
		undoStack.push(undo);
		setModified();
	}

	private void undoCommand()
	{
		if (undoStack.isEmpty())
			return;
		undoStack.pop().undo();
		// The selection is cleared because an undone step may add or remove objects, which can
		// leave old indices pointing at other objects.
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
		// Only the title is queued here; updateFooter queues its own work.
		onEDT(this::updateTitle);
		updateFooter();
	}

	/** Show the footer's buttons for the selection and the modified state, and lay the bar out. */
	public void updateFooter()
	{
		onEDT(() -> {
			footerBar.reloadControls();
			footerBar.pack();
		});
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
			// Works on a copy of the scene's object list.
			ArrayList<ObjectInfo> objects = new ArrayList<ObjectInfo>(scene.getObjects());
			// The first pass makes a node for every object, so the second pass can nest a child
			// under a parent that comes later in the list: a child at index 0 with its parent at
			// index 3 still nests.
			for (ObjectInfo info : objects)
				nodes.put(info, new DefaultMutableTreeNode(new TreeEntry(info)));
			for (ObjectInfo info : objects)
			{
				// An object whose parent is not in the list is placed at the top level.
				DefaultMutableTreeNode parent = info.getParent() == null ? null : nodes.get(info.getParent());
				(parent == null ? root : parent).add(nodes.get(info));
			}
			// setRoot fires selection events; without the flag, treeSelectionChanged would wipe
			// the scene's selection before selectInTree restores it.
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

		/**
		 * The tree draws this text, so a renamed object shows its new name only after a repaint
		 * (updateProperties) or a rebuild.
		 */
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
			// The node is null when the object has no node yet, for example when it was added
			// without updateTree; such objects are skipped.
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
		// This is a breadth-first search that matches by identity and visits every node, so
		// selecting k objects among n objects costs about n·k steps.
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
		// This skips events caused by updateTree, selectInTree and the like, which already match
		// the scene.
		if (updatingTree)
			return;
		TreePath[] paths = tree.getSelectionPaths();
		ArrayList<Integer> which = new ArrayList<Integer>();
		if (paths != null)
			for (TreePath path : paths)
			{
				// Only TreeEntry nodes map to objects; other nodes, such as the root's "Scene"
				// label, are skipped.
				Object entry = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				if (entry instanceof TreeEntry)
					which.add(scene.indexOf(((TreeEntry) entry).info));
			}
		// The indices follow the order of the tree's selection paths, not the order of the scene
		// list.
		scene.setSelection(which.stream().mapToInt(Integer::intValue).toArray());
		view.repaint();
		updateFooter();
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
		// A null name means the scene has never been saved, so a file is asked for.
		if (scene.getName() == null)
		{
			BFileChooser chooser = new BFileChooser(BFileChooser.SAVE_FILE, "Save Scene");
			if (BrineTro.getCurrentDirectory() != null)
				chooser.setDirectory(new File(BrineTro.getCurrentDirectory()));
			if (!chooser.showDialog(this))
				return;
			file = chooser.getSelectedFile();
			// The check is case-sensitive: "part" becomes "part.ads", and "part.ADS" becomes
			// "part.ADS.ads".
			if (!file.getName().endsWith(".ads"))
				file = new File(file.getParentFile(), file.getName() + ".ads");
			BrineTro.setCurrentDirectory(file.getAbsoluteFile().getParent());
		}
		else
			file = new File(scene.getDirectory(), scene.getName());
		try
		{
			scene.writeToFile(file);
			// The modified flag is cleared only when the write succeeds; after an error it stays
			// set and the title keeps its " *".
			modified = false;
			updateTitle();
			updateFooter();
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
		// The directory is remembered even if opening the file then fails.
		BrineTro.setCurrentDirectory(file.getAbsoluteFile().getParent());
		try
		{
			// The window's scene is replaced only when the new Scene is fully built; on an
			// exception the current scene stays.
			setScene(new Scene(file));
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(getComponent(), "Cannot open " + file + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void updateTitle()
	{
		// Examples of the title are "BrineTro - Untitled *" and "BrineTro - part.ads".
		getComponent().setTitle("BrineTro - " + (scene.getName() == null ? "Untitled" : scene.getName()) + (modified ? " *" : ""));
	}

	/**
	 * Open the language terminal at the right edge of the screen, the window beside it on the left;
	 * closing the terminal gives the window its bounds back.
	 */
	public void languageTerminalCommand()
	{
		LanguageInterface terminal = new LanguageInterface(this);
		// The window's bounds are handed over before the window is moved, so closing the terminal
		// can restore them.
		terminal.setPrevBounds(getBounds());
		java.awt.Rectangle screen = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// The terminal takes the screen width divided by SCREEN_WIDTH_PERCENTAGE at the right. For
		// a 1920-wide screen at x 0 and a divisor of 4, left is 1440 and the window becomes 1440
		// wide.
		int left = (int) (screen.width - screen.width / LanguageInterface.SCREEN_WIDTH_PERCENTAGE);
		setBounds(new java.awt.Rectangle(screen.x, screen.y, left - screen.x, screen.height));
		terminal.displayTerminal();
	}

	/**
	 * Open the editor of the first selected object (curve, spline mesh or triangle mesh); returns
	 * it, or null when nothing editable is selected.
	 */
	public ObjectEditorWindow editObjectCommand()
	{
		int[] sel = getSelectedIndices();
		if (sel.length == 0)
			return null;
		// Only the first selected index is used; ObjectEditorWindow.editObject decides whether
		// that object can be edited.
		return ObjectEditorWindow.editObject(this, scene.getObject(sel[0]));
	}

	/** Trim the selected spline and triangle meshes against the other visible objects, as one undo step. */
	public void trimSelectedObjects()
	{
		UndoRecord undo = new UndoRecord(this, false);
		for (ObjectInfo info : getSelectedObjects())
			if (info.getObject() instanceof SplineMesh || info.getObject() instanceof TriangleMesh)
			{
				// The copy is taken before trimming, so undo restores the untrimmed shape.
				Object3D before = info.getObject().duplicate();
				undo.addUndo(() -> {
					info.setObject(before);
					// Cached meshes built from the trimmed shape are dropped so the restored shape
					// is drawn.
					info.clearCachedMeshes();
				});
			}
		TrimMesh.trimSelectedObjects(this);
		// The record is pushed only if the selection is still non-empty after trimming.
		if (getSelectedIndices().length > 0)
			setUndoRecord(undo);
	}

	/** Import a file through a translator; its objects go into the scene, then into the view and list. */
	private void importCommand(Translator t)
	{
		// The scene is marked modified only when the import changed the number of objects.
		int count = scene.getObjects().size();
		t.importFile(this, scene);
		if (scene.getObjects().size() != count)
			setModified();
		updateImage();
		updateTree();
	}

	/** Close the window and end what it started. */
	public void closeWindow()
	{
		bridge.shutdown();
		solver.shutdown();
		dispose();
	}

	/** Start a bridge on the current scene; it ends the one before, whose on/off state it keeps. */
	private void startBridge()
	{
		// The first bridge, made in the constructor, starts disabled; later bridges inherit the
		// old one's state, so they match the menu checkbox.
		boolean enabled = bridge != null && bridge.isEnabled();
		if (bridge != null)
			bridge.shutdown();
		bridge = new Bridge(this);
		bridge.setEnabled(enabled);
		bridge.start();
	}

	/** Notch Intersection: notch the selected tubes where other tubes cross them. */
	public void notchTubeIntersectionsAngledCommand()
	{
		TubeNotch.notchIntersections(this);
	}

	/** Notch Ends: shape the ends of the selected tubes to the tubes they meet. */
	public void notchTubeEndsOuterCommand()
	{
		TubeNotch.notchEnds(this);
	}

	/** Tab/Slots: add tabs and slots along the selected curves. */
	public void addTabsToNotchCommand()
	{
		TabSlots.addTabsToNotch(this);
	}

	/** Start a constraint solver on the current scene (a solver keeps the scene it started on). */
	private void startSolver()
	{
		// The old solver is not shut down here; a caller replacing one must call solver.shutdown()
		// first, as setScene does.
		solver = new ConstraintSolver(this);
		solver.start();
	}

	/** Join the two selected objects by a linear dimension, asking for its target distance. */
	public void addDimensionCommand()
	{
		Collection<ObjectInfo> selected = getSelectedObjects();
		// Exactly two objects must be selected; they become the dimension's two ends.
		if (selected.size() != 2)
		{
			JOptionPane.showMessageDialog(getComponent(), "Select two objects to join by a dimension.", "Add Dimension", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		String text = JOptionPane.showInputDialog(getComponent(), "Target distance:", "Add Dimension", JOptionPane.QUESTION_MESSAGE);
		// A null answer means the dialog was cancelled.
		if (text == null)
			return;
		double distance;
		try
		{
			// Surrounding spaces are ignored, so " 12.5 " is accepted and "abc" gets the error
			// note. Negative values are accepted.
			distance = Double.parseDouble(text.trim());
		}
		catch (NumberFormatException ex)
		{
			JOptionPane.showMessageDialog(getComponent(), "Not a number: " + text, "Add Dimension", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The ends follow the scene's selection order, so the first selected index becomes end A.
		ObjectInfo[] ends = selected.toArray(new ObjectInfo[0]);
		DimensionLinearObject dim = new DimensionLinearObject(ends[0].getId(), ends[1].getId(), distance);
		ObjectInfo info = new ObjectInfo(dim, new CoordinateSystem(), "Dimension");
		// The dimension is linked to this window and its own ObjectInfo before it enters the
		// scene.
		dim.setWindow(this);
		dim.setObjectInfo(info);
		dim.setAConnectMode(DimensionLinearObject.CONNECT_CENTER);
		dim.setBConnectMode(DimensionLinearObject.CONNECT_CENTER);
		// addObject fills the record with the add step, and setUndoRecord then pushes it, so one
		// undo removes the dimension.
		UndoRecord undo = new UndoRecord(this, false);
		addObject(info, undo);
		setUndoRecord(undo);
	}

	/** Reveal the selected objects in the object list, select them there and give it the focus. */
	public void showInList()
	{
		onEDT(() -> {
			selectInTree();
			TreePath[] paths = tree.getSelectionPaths();
			if (paths != null)
				for (int i = paths.length - 1; i >= 0; i--)
					tree.scrollPathToVisible(paths[i]);
			tree.requestFocusInWindow();
		});
	}

	/** Ask for a colour and give it to the selected objects. */
	public void setColorCommand()
	{
		ObjectCommands.setColor(this);
	}

	/** Ask for a group name and put the selected objects in that group. */
	public void setObjectGroupCommand()
	{
		ObjectCommands.setGroup(this);
	}

	/** Ask for a diameter and scale the one selected circle to it about its centre. */
	public void setCurveDiameterCommand()
	{
		ObjectCommands.setCurveDiameter(this);
	}

	/** Move the vertices of the selected curve that lie near other curves onto those curves. */
	public void conformCurveToCurvesCommand()
	{
		ObjectCommands.conformToCurves(this);
	}

	/** Move the vertices of the selected mesh that lie near curves onto those curves. */
	public void conformMeshToCurvesCommand()
	{
		ObjectCommands.conformToCurves(this);
	}

	/** Ask for new sizes and scale the selected spline mesh to them. */
	public void resizeMeshCommand()
	{
		ObjectCommands.resizeMesh(this);
	}

	/** Merge the selected meshes into one triangle mesh in world space, replacing them. */
	public void joinMeshesCommand()
	{
		ObjectCommands.joinMeshes(this);
	}

	/**
	 * Generate GCode: the arc-tube notch G-code export (its licence check first), writing into the
	 * export folder beside the scene file.
	 */
	public void loadExportFolder()
	{
		// Nothing is exported until the scene has a file name and directory; the true argument
		// picks the arc-tube export.
		if (!savedForExport())
			return;
		new ExportTubeNotchGCode(this, true);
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
		// Both the name and the directory are needed, because the output folder is placed beside
		// the scene file.
		if (scene.getName() != null && scene.getDirectory() != null)
			return true;
		JOptionPane.showMessageDialog(getComponent(), "Save the scene first: the G-code is written into a folder beside the scene file.", "G-code", JOptionPane.INFORMATION_MESSAGE);
		return false;
	}
}
