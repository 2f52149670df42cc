/*
 * A toolbar row for the window's footer: a row of icon buttons that forward presses to commands on
 * the owning ADSWindow, plus a search field that selects scene objects by name. init builds every
 * control once, and reloadControls later hides all buttons and re-shows only those that fit the
 * current scene selection and modified flag. getState encodes that same visibility decision as a
 * string, so reloadControls can skip work when nothing relevant has changed. The busy flag and the
 * cached stateHash are the state that reloadControls and getState share across calls.
 */
package brinetro;

import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.Mesh;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;
import brinetro.ui.ThemeManager;

import buoy.event.MousePressedEvent;
import buoy.widget.BButton;
import buoy.widget.BTextField;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.RowContainer;
import buoy.widget.Widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FooterBar extends RowContainer	 {

	/**
	 * Owning window; every button handler and the search listener reach the scene, the selection
	 * and the commands through it.
	 */
	ADSWindow window;
	FormContainer splitContainer;
	
	RowContainer  paddingPaneContainer;
	RowContainer  leftPaneContainer;
	RowContainer  rightPaneContainer;

	/**
	 * Each button is created once in init and stays a child of the bar; reloadControls only
	 * toggles visibility, so these references stay valid for the life of the bar.
	 */
	private BButton saveButton;
	private BButton focusButton;
	private BButton showInTreeButton;
	private BButton snapButton;
	private BButton notchIntersectionButton;
	private BButton tabSlotButton;
	private BButton notchEndButton;
	private BButton gcodeButton;
	private BButton setColorButton;
	private BButton resizeButton;
	private BButton joinMeshesButton;
	private BButton toggleMirrorButton;
	private BButton alignButton;
	private BButton trimMeshButton;
	private BButton reloadButton;
	private BButton setGroupButton;		
	private BButton setCircleDiameterButton;
	private BButton contourTraceButton;
	/**
	 * Shows the placeholder text "Search" while empty and unfocused; the focus listener in init
	 * swaps that placeholder in and out.
	 */
	private BTextField searchBar;
	
	/**
	 * Anchors each button to the east with a 5 pixel right inset; the FlowLayout set in init
	 * decides the actual arrangement of the panel.
	 */
	private LayoutInfo  buttonLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
	/**
	 * Used as the default layout and for the search field, with a 1 pixel inset on the left and
	 * right.
	 */
	private LayoutInfo  rightLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 1, 0, 1), null);

	/**
	 * Last visibility key produced by getState; null until the first unforced reloadControls call,
	 * so that first call always rebuilds.
	 */
	private String stateHash = null;
	
	/**
	 * Set while reloadControls is rebuilding, so a call that arrives during a rebuild returns at
	 * once instead of running a second rebuild.
	 */
	protected boolean busy = false;
	
	/**
	 * The parent is stored before init runs because the search listener built in init reads window
	 * when text changes.
	 */
	public FooterBar(ADSWindow parent) {

		window  = parent;
		
		splitContainer = new FormContainer(2,1);

		paddingPaneContainer = new RowContainer();
		leftPaneContainer = new RowContainer();
		rightPaneContainer = new RowContainer();
		
		// Builds all buttons and the search field; the containers above are only created and
		// coloured here.
		init();
		
		splitContainer.setBackground(new Color(0,0,255));
		rightPaneContainer.setBackground(new Color(255,0,0));
		leftPaneContainer.setBackground(new Color(0,255,0));

		// The returned size is not kept; the call only asks the widget to compute its preferred
		// size once construction is done.
		getPreferredSize();

	}
	
	/**
	 * Creates every control in a fixed order, and that order is the left-to-right order in the
	 * right-aligned flow. All buttons start visible, so the first reloadControls call is what
	 * trims them down to the ones that fit the selection.
	 */
	public void init() {
		
		setDefaultLayout(rightLayout);
		JPanel componentPanel = this.getComponent();

		// Replaces the panel's layout with a right-aligned flow that has 1 pixel gaps, so the
		// controls pack against the right edge of the footer.
		FlowLayout layout = new FlowLayout(FlowLayout.RIGHT, 1, 1);
		componentPanel.setLayout(layout);
		
		Icon saveIcon = ThemeManager.getIcon("save_small_24");
		saveButton = new BButton(saveIcon);
		saveButton.getComponent().setToolTipText("Save");

		// Every button gets the same styling: opaque, no focus ring, no rollover effect and no
		// filled content area, so only the icon draws.
		saveButton.getComponent().setOpaque(true);
		saveButton.getComponent().setFocusPainted(false);
		saveButton.getComponent().setRolloverEnabled(false);
		saveButton.getComponent().setContentAreaFilled(false);
		// Buoy calls the named public method by reflection when the mouse is pressed, so the
		// handler runs on press rather than on click-release, and renaming a handler without
		// changing this string breaks the link.
		saveButton.addEventLink(MousePressedEvent.class, this, "saveEvent");
		// An empty border of 2 pixels top and bottom and 3 pixels left and right sets the padding
		// around the icon.
		saveButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(saveButton, buttonLayout);
		
		Icon focusIcon = ThemeManager.getIcon("focus_small_24");
		focusButton = new BButton(focusIcon);
		focusButton.getComponent().setToolTipText("Focus");

		focusButton.getComponent().setOpaque(true);
		focusButton.getComponent().setFocusPainted(false);
		focusButton.getComponent().setRolloverEnabled(false);
		focusButton.getComponent().setContentAreaFilled(false);
		focusButton.addEventLink(MousePressedEvent.class, this, "focusEvent");
		focusButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(focusButton, buttonLayout);

		Icon showInTreeIcon = ThemeManager.getIcon("show_in_tree_24");
		showInTreeButton = new BButton(showInTreeIcon);
		showInTreeButton.getComponent().setToolTipText("Show in List");

		showInTreeButton.getComponent().setOpaque(true);
		showInTreeButton.getComponent().setFocusPainted(false);
		showInTreeButton.getComponent().setRolloverEnabled(false);
		showInTreeButton.getComponent().setContentAreaFilled(false);
		showInTreeButton.addEventLink(MousePressedEvent.class, this, "showInTreeEvent");
		showInTreeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(showInTreeButton, buttonLayout);
		
		Icon setColorIcon = ThemeManager.getIcon("color_small_24");
		setColorButton = new BButton(setColorIcon);
		setColorButton.getComponent().setToolTipText("Set Color");

		setColorButton.getComponent().setOpaque(true);
		setColorButton.getComponent().setFocusPainted(false);
		setColorButton.getComponent().setRolloverEnabled(false);
		setColorButton.getComponent().setContentAreaFilled(false);
		setColorButton.addEventLink(MousePressedEvent.class, this, "setColorEvent");
		setColorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(setColorButton, buttonLayout);
		
		Icon snapIcon = ThemeManager.getIcon("snap_small_24");
		snapButton = new BButton(snapIcon);
		snapButton.getComponent().setToolTipText("Snap To");

		snapButton.getComponent().setOpaque(true);
		snapButton.getComponent().setFocusPainted(false);
		snapButton.getComponent().setRolloverEnabled(false);
		snapButton.getComponent().setContentAreaFilled(false);
		snapButton.addEventLink(MousePressedEvent.class, this, "snapEvent");
		snapButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(snapButton, buttonLayout);
		
		Icon notchIntersectionIcon = ThemeManager.getIcon("notch_intersection_small_24");
		notchIntersectionButton = new BButton(notchIntersectionIcon);
		notchIntersectionButton.getComponent().setToolTipText("Notch Intersection");

		notchIntersectionButton.getComponent().setOpaque(true);
		notchIntersectionButton.getComponent().setFocusPainted(false);
		notchIntersectionButton.getComponent().setRolloverEnabled(false);
		notchIntersectionButton.getComponent().setContentAreaFilled(false);
		notchIntersectionButton.addEventLink(MousePressedEvent.class, this, "notchIntersectionEvent");
		notchIntersectionButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(notchIntersectionButton, buttonLayout);

		Icon tabSlotIcon = ThemeManager.getIcon("tab_slot_small_24");
		tabSlotButton = new BButton(tabSlotIcon);
		tabSlotButton.getComponent().setToolTipText("Generate Tab and Slots");

		tabSlotButton.getComponent().setOpaque(true);
		tabSlotButton.getComponent().setFocusPainted(false);
		tabSlotButton.getComponent().setRolloverEnabled(false);
		tabSlotButton.getComponent().setContentAreaFilled(false);
		tabSlotButton.addEventLink(MousePressedEvent.class, this, "tabSlotEvent");
		tabSlotButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(tabSlotButton, buttonLayout);
		
		Icon notchEndIcon = ThemeManager.getIcon("notch_end_small_24");
		notchEndButton = new BButton(notchEndIcon);
		notchEndButton.getComponent().setToolTipText("Notch Ends");

		notchEndButton.getComponent().setOpaque(true);
		notchEndButton.getComponent().setFocusPainted(false);
		notchEndButton.getComponent().setRolloverEnabled(false);
		notchEndButton.getComponent().setContentAreaFilled(false);
		notchEndButton.addEventLink(MousePressedEvent.class, this, "notchEndEvent");
		notchEndButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(notchEndButton, buttonLayout);

		Icon resizeIcon = ThemeManager.getIcon("resize_24");
		resizeButton = new BButton(resizeIcon);
		resizeButton.getComponent().setToolTipText("Resize");

		resizeButton.getComponent().setOpaque(true);
		resizeButton.getComponent().setFocusPainted(false);
		resizeButton.getComponent().setRolloverEnabled(false);
		resizeButton.getComponent().setContentAreaFilled(false);
		resizeButton.addEventLink(MousePressedEvent.class, this, "resizeMeshEvent");
		resizeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(resizeButton, buttonLayout);

		Icon joinMeshesIcon = ThemeManager.getIcon("join_meshes_24");
		joinMeshesButton = new BButton(joinMeshesIcon);
		joinMeshesButton.getComponent().setToolTipText("Join Meshes");

		joinMeshesButton.getComponent().setOpaque(true);
		joinMeshesButton.getComponent().setFocusPainted(false);
		joinMeshesButton.getComponent().setRolloverEnabled(false);
		joinMeshesButton.getComponent().setContentAreaFilled(false);
		joinMeshesButton.addEventLink(MousePressedEvent.class, this, "joinMeshesEvent");
		joinMeshesButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(joinMeshesButton, buttonLayout);
		
		Icon setGroupIcon = ThemeManager.getIcon("set_group_small_24");
		setGroupButton = new BButton(setGroupIcon);
		setGroupButton.getComponent().setToolTipText("Set Group");
		
		setGroupButton.getComponent().setOpaque(true);
		setGroupButton.getComponent().setFocusPainted(false);
		setGroupButton.getComponent().setRolloverEnabled(false);
		setGroupButton.getComponent().setContentAreaFilled(false);
		setGroupButton.addEventLink(MousePressedEvent.class, this, "setGroupEvent");
		setGroupButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(setGroupButton, buttonLayout);
		
		Icon gcodeIcon = ThemeManager.getIcon("gcode_small_24");
		gcodeButton = new BButton(gcodeIcon);
		gcodeButton.getComponent().setToolTipText("Generate GCode");
		
		gcodeButton.getComponent().setOpaque(true);
		gcodeButton.getComponent().setFocusPainted(false);
		gcodeButton.getComponent().setRolloverEnabled(false);
		gcodeButton.getComponent().setContentAreaFilled(false);
		gcodeButton.addEventLink(MousePressedEvent.class, this, "gcodeEvent");
		gcodeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(gcodeButton, buttonLayout);

		Icon toggleMirrorIcon = ThemeManager.getIcon("toggle_mirror_small_24");
		toggleMirrorButton = new BButton(toggleMirrorIcon);
		toggleMirrorButton.getComponent().setToolTipText("Toggle Mirror Object Visibility");
		
		toggleMirrorButton.getComponent().setOpaque(true);
		toggleMirrorButton.getComponent().setFocusPainted(false);
		toggleMirrorButton.getComponent().setRolloverEnabled(false);
		toggleMirrorButton.getComponent().setContentAreaFilled(false);
		toggleMirrorButton.addEventLink(MousePressedEvent.class, this, "toggleMirrorEvent");
		toggleMirrorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(toggleMirrorButton, buttonLayout);

		Icon alignIcon = ThemeManager.getIcon("align_small_24");
		alignButton = new BButton(alignIcon);
		alignButton.getComponent().setToolTipText("Align Selected Object to Closest");
		
		alignButton.getComponent().setOpaque(true);
		alignButton.getComponent().setFocusPainted(false);
		alignButton.getComponent().setRolloverEnabled(false);
		alignButton.getComponent().setContentAreaFilled(false);
		alignButton.addEventLink(MousePressedEvent.class, this, "alignEvent");
		alignButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(alignButton, buttonLayout);

		Icon contourTraceIcon = ThemeManager.getIcon("contour_trace_small_24");
		contourTraceButton = new BButton(contourTraceIcon);
		contourTraceButton.getComponent().setToolTipText("Project line to Trace Conour of objects");
		
		contourTraceButton.getComponent().setOpaque(true);
		contourTraceButton.getComponent().setFocusPainted(false);
		contourTraceButton.getComponent().setRolloverEnabled(false);
		contourTraceButton.getComponent().setContentAreaFilled(false);
		contourTraceButton.addEventLink(MousePressedEvent.class, this, "contourTraceEvent");
		contourTraceButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(contourTraceButton, buttonLayout);

		// This button is the only one set up without a tooltip.
		Icon circleDiameterIcon = ThemeManager.getIcon("circle_diameter_small_24");
		setCircleDiameterButton = new BButton(circleDiameterIcon);
		
		setCircleDiameterButton.getComponent().setOpaque(true);
		setCircleDiameterButton.getComponent().setFocusPainted(false);
		setCircleDiameterButton.getComponent().setRolloverEnabled(false);
		setCircleDiameterButton.getComponent().setContentAreaFilled(false);
		setCircleDiameterButton.addEventLink(MousePressedEvent.class, this, "circleDiameterEvent");
		setCircleDiameterButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(setCircleDiameterButton, buttonLayout);

		Icon trimMeshIcon = ThemeManager.getIcon("trim_24");
		trimMeshButton = new BButton(trimMeshIcon);
		trimMeshButton.getComponent().setToolTipText("Trim");

		trimMeshButton.getComponent().setOpaque(true);
		trimMeshButton.getComponent().setFocusPainted(false);
		trimMeshButton.getComponent().setRolloverEnabled(false);
		trimMeshButton.getComponent().setContentAreaFilled(false);
		trimMeshButton.addEventLink(MousePressedEvent.class, this, "trimMeshEvent");
		trimMeshButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		
		LayoutInfo  buttonTrimmerLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		add(trimMeshButton, buttonLayout);
		
		Icon reloadIcon = ThemeManager.getIcon("reload_small_24");
		reloadButton = new BButton(reloadIcon);
		reloadButton.getComponent().setToolTipText("Reload Scene");

		reloadButton.getComponent().setOpaque(true);
		reloadButton.getComponent().setFocusPainted(false);
		reloadButton.getComponent().setRolloverEnabled(false);
		reloadButton.getComponent().setContentAreaFilled(false);
		reloadButton.addEventLink(MousePressedEvent.class, this, "reloadEvent");
		// The reload button's border is asymmetric, 1 pixel on the left and 7 on the right, which
		// leaves extra space before the search field that follows.
		reloadButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 7));
		add(reloadButton, buttonLayout);
		
		// Starts with the placeholder text and 26 columns; the preferred size set next overrides
		// the column-based width.
		searchBar = new BTextField("Search", 26);
		final JTextField tf = searchBar.getComponent();
		tf.setPreferredSize(new Dimension(120, 32));
		// Clears the placeholder when focus arrives and puts it back when focus leaves an empty
		// field; both setText calls also pass through the document listener below.
		tf.addFocusListener (new FocusListener(){
			public void focusGained(FocusEvent e) {
				if (tf.getText().equals("Search")) {
					tf.setText("");
				}
			}
			public void focusLost(FocusEvent e) {
				if (tf.getText().equals("")) {
					tf.setText("Search");
				}
			}
		});
			
		// Pressing Enter in the field empties it, and the removal makes the document listener
		// clear the selection and reframe the view.
		Action action = new AbstractAction(){
		  public void actionPerformed(ActionEvent e){
		    tf.setText("");
		  }
		};
		
		tf.addActionListener( action );
		
		// Runs searchSelect on every insertion or removal, so each keystroke recomputes the
		// selection.
		DocumentListener dl = new DocumentListener() {
			 public void insertUpdate(DocumentEvent e) {
				 searchSelect();
			 }
			 public void removeUpdate(DocumentEvent e) {
				 searchSelect();
			 }
			 public void changedUpdate(DocumentEvent e) {
			   //Plain text components don't fire these events
			 }
			 // Collects the index of every scene object whose name contains the typed text,
			 // compared case-insensitively by upper-casing both sides. For example, typing "ab"
			 // when the objects are "Tab", "Slab" and "Rod" gives indexes 0 and 1, which become
			 // the selection before the view is framed on them.
			 public void searchSelect() {
				 // The listener can fire before a window is attached; when window is null the text
				 // change has no effect.
				 if (window != null) {
					Scene scene = window.getScene();
					Vector<ObjectInfo> objects = scene.getObjects();
					String searchText = tf.getText().toUpperCase();

					Vector<Integer> selectedIndexes = new Vector<Integer>();
					for (int i=0;i < objects.size(); i++) {
						ObjectInfo info = objects.elementAt(i);
						if (info.getName().toUpperCase().contains(searchText)) {
							selectedIndexes.addElement(i);
						}
					}
					// A match only changes the selection once at least two characters are typed;
					// with one character, the existing selection is kept unless nothing matches at
					// all.
					if (selectedIndexes.size() > 0 && tf.getText().length() > 1) {
						int which[] = new int[selectedIndexes.size()];
						for (int i=0; i<selectedIndexes.size(); i++) {
							which[i] = selectedIndexes.elementAt(i);
						}
						window.setSelection(which);
						window.frameCurrentViewWithCamera();
						window.updateImage();
					}
					// No match clears the selection whatever the text length, so a single-letter
					// search that matches nothing still deselects.
					if (selectedIndexes.size() == 0) {
						window.clearSelection();
					}
					// An empty field, for example after Enter or after the placeholder is cleared
					// on focus, clears the selection and reframes the camera on the whole view.
					if ( tf.getText().length() == 0) {
						window.clearSelection();
						window.frameCurrentViewWithCamera();
					}
				 }
			 }
		};
		
		tf.getDocument().addDocumentListener(dl);
		
		// Added last, so the search field sits at the far right after all the buttons.
		add(searchBar, rightLayout);

	}
	
	/**
	 * The normal refresh path, which returns early when the visibility key has not changed.
	 */
	public void reloadControls() {
		reloadControls(false);
	}
	
	/**
	 * Rebuilds button visibility from the current selection. Passing force as true skips the
	 * comparison with the cached key and also leaves stateHash unchanged.
	 */
	public void reloadControls(boolean force) {	
		
		Scene scene = window.getScene();
		Vector<ObjectInfo> objects = scene.getObjects();
		
		// Leaves the bar alone while the search field has keyboard focus, so typing a search never
		// triggers a rebuild.
		if (searchBar.getComponent().hasFocus()) {
			return;
		}
		
		if (!force) {
			
			String currStateHash = getState();
			
			// When the key matches the last one, no button would change visibility, so the rebuild
			// is skipped.
			if (stateHash != null && stateHash.equals(currStateHash)) {
				return;
			}
			
			// The key is stored before the busy check, so a call that is turned away by busy still
			// records the new key.
			stateHash = currStateHash;
		}
		
		if (busy) {
			return;
		}
		busy = true;

		// Maps the selection indexes to ObjectInfo entries; each index must be valid in the object
		// vector, or elementAt throws.
		int selection[] = scene.getSelection();
		Vector<ObjectInfo> selectedObjects = new Vector<ObjectInfo>();
		for (int i=0; i<selection.length; i++) {
			ObjectInfo info = objects.elementAt(selection[i]);
			selectedObjects.addElement(info);
		}		
		
		// Walks the children from last to first and hides every button; the search field is
		// skipped, so it is never hidden here.
		int controlCount = getChildCount();
		for (int i=controlCount-1;i>=0;i--) {
			Widget widget = getChild(i);
			if (widget != searchBar) {
				if (widget instanceof BButton) {
					widget.setVisible(false);
				}
			}
		}

		// The save button only shows when the window reports unsaved changes.
		if (window.isModified()){
			saveButton.setVisible(true);
		};

		// Focus, gcode, mirror toggle and reload are shown whatever the selection, which is why
		// getState leaves them out of its key.
		focusButton.setVisible(true);

		if (selectedObjects.size() > 0) {
			showInTreeButton.setVisible(true);
		}

		if (selectedObjects.size() > 0) {
			setColorButton.setVisible(true);
		}
		
		// Most of the rules below test only the first selected object, so a mixed selection is
		// judged by its first member.
		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof Mesh)) {
			snapButton.setVisible(true);
		}

		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof ArcObject)) {
			notchIntersectionButton.setVisible(true);
		}

		// The explicit ArcObject exclusion separates the two curve groups: for a single ArcObject
		// selection, notchIntersection and notchEnd appear while tabSlot and contourTrace stay
		// hidden.
		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof Curve) && !(selectedObjects.elementAt(0).getObject() instanceof ArcObject) ) {
			tabSlotButton.setVisible(true);
		}
		
		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof ArcObject)) {
			notchEndButton.setVisible(true);
		}
		
		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof SplineMesh)) {
			resizeButton.setVisible(true);
		}
		
		// Joining needs more than one selected object, with the first one a Mesh.
		if (selectedObjects.size() > 1 && (selectedObjects.elementAt(0).getObject() instanceof Mesh)) {
			joinMeshesButton.setVisible(true);
		}			

		if (selectedObjects.size() > 0) {
			setGroupButton.setVisible(true);
		}			

		gcodeButton.setVisible(true);

		toggleMirrorButton.setVisible(true);
		
		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof SplineMesh || selectedObjects.elementAt(0).getObject() instanceof TriangleMesh)) {
			alignButton.setVisible(true);
		}

		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof Curve) && !(selectedObjects.elementAt(0).getObject() instanceof ArcObject) ) {
			contourTraceButton.setVisible(true);
		}
		
		// The circle-diameter button needs exactly one selected object, a Curve that reports a
		// circle shape; two selected circles do not show it.
		if (selectedObjects.size() == 1 && (selectedObjects.elementAt(0).getObject() instanceof Curve) ) {
			Curve curve = (Curve) selectedObjects.elementAt(0).getObject();
			if (curve.isCircleShape()) {
				setCircleDiameterButton.setVisible(true);
			}
		}
					
		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof SplineMesh || selectedObjects.elementAt(0).getObject() instanceof TriangleMesh)) {
			trimMeshButton.setVisible(true);
		}
		
		// Each rule here must have a matching check in getState, or a change that only one of them
		// notices will leave the bar stale.
		reloadButton.setVisible(true);
		add(searchBar, rightLayout);
		searchBar.setVisible(true);
		
		// Cleared on the normal path; an exception thrown above would leave busy set, and every
		// later call would then return early.
		busy = false;
	}
	
	/**
	 * Builds a key naming the buttons that should currently be visible,
	 * used to skip rebuilding the bar when nothing has changed.
	 */
	public String getState() {
		// Builds the key by joining the names of the visible conditional buttons in a fixed order.
		// For example, an unmodified window with nothing selected gives the empty string, and a
		// modified window with nothing selected gives "saveButton".
		String state = "";
		
		Scene scene = window.getScene();
		Vector<ObjectInfo> objects = scene.getObjects();
		
		int selection[] = scene.getSelection();
		Vector<ObjectInfo> selectedObjects = new Vector<ObjectInfo>();
		for (int i=0; i<selection.length; i++) {
			ObjectInfo info = objects.elementAt(selection[i]);
			selectedObjects.addElement(info);
		}		
		
		if (window.isModified()){
			state += "saveButton";
		};

		if (selectedObjects.size() > 0) {
			state += "showInTreeButton";
		}

		if (selectedObjects.size() > 0) {
			state += "setColorButton";
		}
		
		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof Mesh)) {
			state += "snapButton";
		}

		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof ArcObject)) {
			state += "notchIntersectionButton";
		}

		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof Curve) && !(selectedObjects.elementAt(0).getObject() instanceof ArcObject) ) {
			state += "tabSlotButton";
		}
		
		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof ArcObject)) {
			state += "notchEndButton";
		}
		
		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof SplineMesh)) {
			state += "resizeButton";
		}
		
		if (selectedObjects.size() > 1 && (selectedObjects.elementAt(0).getObject() instanceof Mesh)) {
			state += "joinMeshesButton";
		}			

		if (selectedObjects.size() > 0) {
			state += "setGroupButton";
		}			

		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof SplineMesh || selectedObjects.elementAt(0).getObject() instanceof TriangleMesh)) {
			state += "alignButton";
		}

		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof Curve) && !(selectedObjects.elementAt(0).getObject() instanceof ArcObject) ) {
			state += "contourTraceButton";
		}

		// Same rule as in reloadControls: exactly one Curve that reports a circle shape.
		if (selectedObjects.size() == 1 && (selectedObjects.elementAt(0).getObject() instanceof Curve) ) {
			Curve curve = (Curve) selectedObjects.elementAt(0).getObject();
			if (curve.isCircleShape()) {
				state += "setCircleDiameterButton";
			}
		}
		
		// The trim entry uses the shorter name "trimMesh"; only equality between keys matters, so
		// any distinct name works.
		if (selectedObjects.size() > 0 && (selectedObjects.elementAt(0).getObject() instanceof SplineMesh || selectedObjects.elementAt(0).getObject() instanceof TriangleMesh)) {
			state += "trimMesh";
		}
		
		return state;
	}

	/**
	 * Forces a layout pass: the top-level window is validated first when there is one, then the
	 * footer panel is invalidated, validated, revalidated and repainted.
	 */
	public void pack() {
		Window topLevel = SwingUtilities.getWindowAncestor(this.getComponent());
		if (topLevel != null) {
			topLevel.validate();
		}

		JPanel componentPanel = this.getComponent();
		componentPanel.invalidate();
		componentPanel.validate();
		componentPanel.revalidate();
		componentPanel.repaint();
		// The computed width is discarded; the call only makes the widget compute its preferred
		// size.
		this.getPreferredSize().getWidth();
	}
	

	public void setColorEvent() {
		window.setColorCommand();
	}
	
	public void showInTreeEvent() {
		window.showInList();
	}

	/**
	 * Hides the save button right after the save command, without waiting for the next
	 * reloadControls.
	 */
	public void saveEvent() {
		window.saveCommand();
		saveButton.setVisible(false);;
	}
	
	public void focusEvent() {
		window.frameCurrentViewWithCamera();
	}
	
	public void notchIntersectionEvent() {
		window.notchTubeIntersectionsAngledCommand();
	}
	
	public void tabSlotEvent() {
		window.addTabsToNotchCommand();
	}
	
	public void notchEndEvent() {
		window.notchTubeEndsOuterCommand();
	}
	
	public void gcodeEvent() {
		window.loadExportFolder();
	}

	public void resizeMeshEvent() {
		window.resizeMeshCommand();
	}

	public void joinMeshesEvent() {
		window.joinMeshesCommand();
	}
	
	public void setGroupEvent() {
		window.setObjectGroupCommand();
	}

	/**
	 * Picks the conform command from the type of the first selected object; an empty selection
	 * does nothing.
	 */
	public void snapEvent() { 
		Scene scene = window.getScene();
		Vector<ObjectInfo> objects = scene.getObjects();
		int selection[] = scene.getSelection();

		// Both checks run on the same object, so a Curve that is not an ArcObject takes the curve
		// path, a Mesh that is not a Curve takes the mesh path, and any other type does nothing.
		if (selection.length > 0) {
			ObjectInfo selected = objects.elementAt(selection[0]);
			if (selected.getObject() instanceof Curve && ! (selected.getObject() instanceof ArcObject) ) {
				window.conformCurveToCurvesCommand();
			}
			if (selected.getObject() instanceof Mesh && ! (selected.getObject() instanceof Curve) ) {
				window.conformMeshToCurvesCommand();
			}
		}
	};

	/**
	 * Calls toggle on the window's mirrorToggle field directly rather than going through a command
	 * method.
	 */
	public void toggleMirrorEvent() {
		window.mirrorToggle.toggle();
	}
	
	/**
	 * Each press builds a new alignment object bound to the window and starts it; no instance is
	 * kept between presses.
	 */
	public void alignEvent() {
		SpatialAlignment align = new SpatialAlignment(window);
		align.start();
	}
	
	/**
	 * Each press creates a new trace object for the window and runs it once.
	 */
	public void contourTraceEvent() {
		ContourTrace t = new ContourTrace(window);
		t.trace();
	}
	
	public void trimMeshEvent() {
		window.trimSelectedObjects();
	}

	/**
	 * Each press creates a new Reload for the window and calls reload on it.
	 */
	public void reloadEvent() {
		Reload reload = new Reload(window);
		reload.reload();
	}
	
	/**
	 * Only reachable when reloadControls has shown the button, that is, when a single
	 * circle-shaped Curve is selected.
	 */
	public void circleDiameterEvent() {
		window.setCurveDiameterCommand();
	}

}
