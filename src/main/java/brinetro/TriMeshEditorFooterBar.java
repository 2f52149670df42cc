package brinetro;

import brinetro.object.ObjectInfo;
import brinetro.ui.ThemeManager;

import buoy.event.MousePressedEvent;
import buoy.widget.BButton;
import buoy.widget.BLabel;
import buoy.widget.BTextField;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.RowContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A right-aligned row of icon buttons for the mesh editor. Each button's mouse press is bound by
 * method name to a public no-argument handler below. The handlers that act first check that the
 * window is a TriMeshEditorWindow, then call one of its methods.
 */
public class TriMeshEditorFooterBar extends RowContainer {

	/**
	 * Editor window the bar serves. Handlers test it with instanceof TriMeshEditorWindow, so a
	 * press on a bar attached to any other ObjectEditorWindow type does nothing.
	 */
	ObjectEditorWindow window;
	/**
	 * Buoy FormContainer built with two columns and one row in the constructor, alongside three
	 * row containers for padding, left and right panes.
	 */
	FormContainer splitContainer;
	RowContainer paddingPaneContainer;
	RowContainer leftPaneContainer;
	RowContainer rightPaneContainer;

	/**
	 * One field per toolbar button, each assigned once in init. The button objects stay reachable
	 * after init returns, so later code can reach them.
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
	private BButton toggleMirrorButton;
	private BButton alignButton;
	private BButton reloadButton;
	private BButton setGroupButton;
	private BButton meshAngleButton;
	private BButton addPointButton;
	private BButton conformSelectionToCurveButton;
	private BButton trimMeshButton;
	private BButton selectionExtendButton;
	private BButton fillMeshButton;

	/**
	 * Stores the window before calling init, so the handlers linked during init see a non-null
	 * window once events start arriving.
	 */
	public TriMeshEditorFooterBar(ObjectEditorWindow w) {
		window = w;

		// Arguments are columns then rows, giving a single row split into two cells.
		splitContainer = new FormContainer(2,1);
		paddingPaneContainer = new RowContainer();
		leftPaneContainer = new RowContainer();
		rightPaneContainer = new RowContainer();

		init();

		// Pure RGB backgrounds on the three containers: blue for the split container, red for the
		// right pane and green for the left pane.
		splitContainer.setBackground(new Color(0,0,255));
		rightPaneContainer.setBackground(new Color(255,0,0));
		leftPaneContainer.setBackground(new Color(0,255,0));

		Dimension dim = getPreferredSize();
	}

	/**
	 * Builds every button with the same recipe: themed icon, tooltip, flat look, event link and
	 * empty border. Only the buttons passed to add become children of this row, in the order of
	 * the add calls. It then builds the length field and search field with their listeners.
	 */
	public void init() {
		// Default layout for children added without their own LayoutInfo: anchored east, filling
		// both directions, with a 1-pixel left inset.
		LayoutInfo flush = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.BOTH, new Insets(0,1,0,0), null);
		setDefaultLayout(flush);
		flush.getAlignment();

		JPanel panel = getComponent();

		// Installs a right-aligned FlowLayout with 1-pixel horizontal and vertical gaps directly
		// on the underlying JPanel, so components pack toward the panel's right edge.
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 1));
		getComponent().setAlignmentX(JPanel.RIGHT_ALIGNMENT);

		// Save
		Icon saveIcon = ThemeManager.getIcon("save_small_24");
		// Recipe shared by all buttons below: the icon comes from ThemeManager by key. The button
		// is opaque but does not fill its content area, and focus painting and rollover are off,
		// so the button keeps the same look on hover and focus.
		saveButton = new BButton(saveIcon);
		saveButton.getComponent().setToolTipText("Save");
		saveButton.getComponent().setOpaque(true);
		saveButton.getComponent().setFocusPainted(false);
		saveButton.getComponent().setRolloverEnabled(false);
		saveButton.getComponent().setContentAreaFilled(false);
		// The string must match a public method of this class exactly. Renaming a handler means
		// changing this string too, or the press will not reach it.
		saveButton.addEventLink(MousePressedEvent.class, this, "saveEvent");
		// Empty border in top, left, bottom, right order: 2 pixels above and below and 3 on each
		// side, giving a 24-pixel icon a 30 by 28 footprint before any LayoutInfo insets.
		saveButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		// Anchored east with no fill and a 5-pixel right inset. Each button later gets a fresh
		// instance rather than sharing one object.
		LayoutInfo toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Focus
		Icon focusIcon = ThemeManager.getIcon("focus_small_24");
		focusButton = new BButton(focusIcon);
		focusButton.getComponent().setToolTipText("Focus");
		focusButton.getComponent().setOpaque(true);
		focusButton.getComponent().setFocusPainted(false);
		focusButton.getComponent().setRolloverEnabled(false);
		focusButton.getComponent().setContentAreaFilled(false);
		focusButton.addEventLink(MousePressedEvent.class, this, "focusEvent");
		// Left padding is 9 instead of 3. This is the first button added to the row, so the wider
		// margin sets it apart from whatever sits to its left.
		focusButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 9, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);
		// Add order fixes left-to-right order: focus, add point, conform to curve, trim, selection
		// extend, fill faces.
		add(focusButton, toolbarInfo);

		// Add Point
		Icon addPointIcon = ThemeManager.getIcon("add_point_24");
		addPointButton = new BButton(addPointIcon);
		addPointButton.getComponent().setToolTipText("Add Point");
		addPointButton.getComponent().setOpaque(true);
		addPointButton.getComponent().setFocusPainted(false);
		addPointButton.getComponent().setRolloverEnabled(false);
		addPointButton.getComponent().setContentAreaFilled(false);
		// Bound to addPointEvent, which forwards to the editor window's addPoint.
		addPointButton.addEventLink(MousePressedEvent.class, this, "addPointEvent");
		addPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);
		add(addPointButton, toolbarInfo);

		// Conform Selection to Curve
		Icon conformToCurveIcon = ThemeManager.getIcon("snap_to_curve_24");
		conformSelectionToCurveButton = new BButton(conformToCurveIcon);
		// Tooltip text is the same as the snap button's, even though this button is bound to
		// conformToCurveEvent.
		conformSelectionToCurveButton.getComponent().setToolTipText("Snap To");
		conformSelectionToCurveButton.getComponent().setOpaque(true);
		conformSelectionToCurveButton.getComponent().setFocusPainted(false);
		conformSelectionToCurveButton.getComponent().setRolloverEnabled(false);
		conformSelectionToCurveButton.getComponent().setContentAreaFilled(false);
		// Bound to conformToCurveEvent, which forwards to conformSelectionToCurve on the editor
		// window.
		conformSelectionToCurveButton.addEventLink(MousePressedEvent.class, this, "conformToCurveEvent");
		conformSelectionToCurveButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);
		add(conformSelectionToCurveButton, toolbarInfo);

		// Trim Mesh
		Icon trimMeshIcon = ThemeManager.getIcon("trim_24");
		trimMeshButton = new BButton(trimMeshIcon);
		trimMeshButton.getComponent().setToolTipText("Trim");
		trimMeshButton.getComponent().setOpaque(true);
		trimMeshButton.getComponent().setFocusPainted(false);
		trimMeshButton.getComponent().setRolloverEnabled(false);
		trimMeshButton.getComponent().setContentAreaFilled(false);
		// Bound to trimMeshEvent, which forwards to trimMesh on the editor window.
		trimMeshButton.addEventLink(MousePressedEvent.class, this, "trimMeshEvent");
		trimMeshButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);
		add(trimMeshButton, toolbarInfo);

		//Selection Extend
		Icon selectExtendMeshIcon = ThemeManager.getIcon("select_extend_24");
		selectionExtendButton = new BButton(selectExtendMeshIcon);
		selectionExtendButton.getComponent().setToolTipText("Selection Extend");
		selectionExtendButton.getComponent().setOpaque(true);
		selectionExtendButton.getComponent().setFocusPainted(false);
		selectionExtendButton.getComponent().setRolloverEnabled(false);
		selectionExtendButton.getComponent().setContentAreaFilled(false);
		// Bound to selectionExtendMeshEvent, which forwards to selectionExtend on the editor
		// window.
		selectionExtendButton.addEventLink(MousePressedEvent.class, this, "selectionExtendMeshEvent");
		selectionExtendButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);
		add(selectionExtendButton, toolbarInfo);

		//Fill Mesh Faces
		Icon fillMeshIcon = ThemeManager.getIcon("fill_faces_24");
		fillMeshButton = new BButton(fillMeshIcon);
		fillMeshButton.getComponent().setToolTipText("Fill Mesh Faces");
		fillMeshButton.getComponent().setOpaque(true);
		fillMeshButton.getComponent().setFocusPainted(false);
		fillMeshButton.getComponent().setRolloverEnabled(false);
		fillMeshButton.getComponent().setContentAreaFilled(false);
		fillMeshButton.addEventLink(MousePressedEvent.class, this, "fillMeshEvent");
		// Right padding is 9 instead of 3. This is the last button added, so the wider margin
		// closes the group at its right end.
		fillMeshButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 9));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);
		add(fillMeshButton, toolbarInfo);

		// Angle
		Icon meshAngleIcon = ThemeManager.getIcon("mesh_angle_small_24");
		meshAngleButton = new BButton(meshAngleIcon);
		meshAngleButton.getComponent().setToolTipText("Angle");
		meshAngleButton.getComponent().setOpaque(true);
		meshAngleButton.getComponent().setFocusPainted(false);
		meshAngleButton.getComponent().setRolloverEnabled(false);
		meshAngleButton.getComponent().setContentAreaFilled(false);
		meshAngleButton.addEventLink(MousePressedEvent.class, this, "meshAngleEvent");
		// Same 9-pixel right padding as the fill button. The angle handler only reads the window's
		// info field.
		meshAngleButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 9));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Show in Tree
		Icon showInTreeIcon = ThemeManager.getIcon("show_in_tree_24");
		showInTreeButton = new BButton(showInTreeIcon);
		showInTreeButton.getComponent().setToolTipText("Show in List");
		showInTreeButton.getComponent().setOpaque(true);
		showInTreeButton.getComponent().setFocusPainted(false);
		showInTreeButton.getComponent().setRolloverEnabled(false);
		showInTreeButton.getComponent().setContentAreaFilled(false);
		// Bound to showInTreeEvent, whose body is empty.
		showInTreeButton.addEventLink(MousePressedEvent.class, this, "showInTreeEvent");
		showInTreeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Set Color
		Icon setColorIcon = ThemeManager.getIcon("color_small_24");
		setColorButton = new BButton(setColorIcon);
		setColorButton.getComponent().setToolTipText("Set Color");
		setColorButton.getComponent().setOpaque(true);
		setColorButton.getComponent().setFocusPainted(false);
		setColorButton.getComponent().setRolloverEnabled(false);
		setColorButton.getComponent().setContentAreaFilled(false);
		setColorButton.addEventLink(MousePressedEvent.class, this, "setColorEvent");
		setColorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Snap To
		Icon snapIcon = ThemeManager.getIcon("snap_small_24");
		snapButton = new BButton(snapIcon);
		snapButton.getComponent().setToolTipText("Snap To");
		snapButton.getComponent().setOpaque(true);
		snapButton.getComponent().setFocusPainted(false);
		snapButton.getComponent().setRolloverEnabled(false);
		snapButton.getComponent().setContentAreaFilled(false);
		snapButton.addEventLink(MousePressedEvent.class, this, "snapEvent");
		snapButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Notch Intersection
		Icon notchIntersectionIcon = ThemeManager.getIcon("notch_intersection_small_24");
		notchIntersectionButton = new BButton(notchIntersectionIcon);
		notchIntersectionButton.getComponent().setToolTipText("Notch Intersection");
		notchIntersectionButton.getComponent().setOpaque(true);
		notchIntersectionButton.getComponent().setFocusPainted(false);
		notchIntersectionButton.getComponent().setRolloverEnabled(false);
		notchIntersectionButton.getComponent().setContentAreaFilled(false);
		notchIntersectionButton.addEventLink(MousePressedEvent.class, this, "notchIntersectionEvent");
		notchIntersectionButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Tab and Slot
		Icon tabSlotIcon = ThemeManager.getIcon("tab_slot_small_24");
		tabSlotButton = new BButton(tabSlotIcon);
		tabSlotButton.getComponent().setToolTipText("Generate Tab and Slots");
		tabSlotButton.getComponent().setOpaque(true);
		tabSlotButton.getComponent().setFocusPainted(false);
		tabSlotButton.getComponent().setRolloverEnabled(false);
		tabSlotButton.getComponent().setContentAreaFilled(false);
		tabSlotButton.addEventLink(MousePressedEvent.class, this, "tabSlotEvent");
		tabSlotButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Notch End
		Icon notchEndIcon = ThemeManager.getIcon("notch_end_small_24");
		notchEndButton = new BButton(notchEndIcon);
		notchEndButton.getComponent().setToolTipText("Notch Ends");
		notchEndButton.getComponent().setOpaque(true);
		notchEndButton.getComponent().setFocusPainted(false);
		notchEndButton.getComponent().setRolloverEnabled(false);
		notchEndButton.getComponent().setContentAreaFilled(false);
		notchEndButton.addEventLink(MousePressedEvent.class, this, "notchEndEvent");
		notchEndButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Resize
		Icon resizeIcon = ThemeManager.getIcon("resize_24");
		resizeButton = new BButton(resizeIcon);
		resizeButton.getComponent().setToolTipText("Resize");
		resizeButton.getComponent().setOpaque(true);
		resizeButton.getComponent().setFocusPainted(false);
		resizeButton.getComponent().setRolloverEnabled(false);
		resizeButton.getComponent().setContentAreaFilled(false);
		// Handler name is resizeMeshEvent, not resizeEvent. The string must match that method.
		resizeButton.addEventLink(MousePressedEvent.class, this, "resizeMeshEvent");
		resizeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Set Group
		Icon setGroupIcon = ThemeManager.getIcon("set_group_small_24");
		setGroupButton = new BButton(setGroupIcon);
		setGroupButton.getComponent().setToolTipText("Set Group");
		setGroupButton.getComponent().setOpaque(true);
		setGroupButton.getComponent().setFocusPainted(false);
		setGroupButton.getComponent().setRolloverEnabled(false);
		setGroupButton.getComponent().setContentAreaFilled(false);
		setGroupButton.addEventLink(MousePressedEvent.class, this, "setGroupEvent");
		setGroupButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// GCode
		Icon gcodeIcon = ThemeManager.getIcon("gcode_small_24");
		gcodeButton = new BButton(gcodeIcon);
		gcodeButton.getComponent().setToolTipText("Generate GCode");
		gcodeButton.getComponent().setOpaque(true);
		gcodeButton.getComponent().setFocusPainted(false);
		gcodeButton.getComponent().setRolloverEnabled(false);
		gcodeButton.getComponent().setContentAreaFilled(false);
		gcodeButton.addEventLink(MousePressedEvent.class, this, "gcodeEvent");
		gcodeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Toggle Mirror
		Icon toggleMirrorIcon = ThemeManager.getIcon("toggle_mirror_small_24");
		toggleMirrorButton = new BButton(toggleMirrorIcon);
		toggleMirrorButton.getComponent().setToolTipText("Toggle Mirror Object Visibility");
		toggleMirrorButton.getComponent().setOpaque(true);
		toggleMirrorButton.getComponent().setFocusPainted(false);
		toggleMirrorButton.getComponent().setRolloverEnabled(false);
		toggleMirrorButton.getComponent().setContentAreaFilled(false);
		toggleMirrorButton.addEventLink(MousePressedEvent.class, this, "toggleMirrorEvent");
		toggleMirrorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Align
		Icon alignIcon = ThemeManager.getIcon("align_small_24");
		alignButton = new BButton(alignIcon);
		alignButton.getComponent().setToolTipText("Align Selected Object to Closest");
		alignButton.getComponent().setOpaque(true);
		alignButton.getComponent().setFocusPainted(false);
		alignButton.getComponent().setRolloverEnabled(false);
		alignButton.getComponent().setContentAreaFilled(false);
		alignButton.addEventLink(MousePressedEvent.class, this, "alignEvent");
		alignButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Reload
		Icon reloadIcon = ThemeManager.getIcon("reload_small_24");
		reloadButton = new BButton(reloadIcon);
		reloadButton.getComponent().setToolTipText("Reload Scene");
		reloadButton.getComponent().setOpaque(true);
		reloadButton.getComponent().setFocusPainted(false);
		reloadButton.getComponent().setRolloverEnabled(false);
		reloadButton.getComponent().setContentAreaFilled(false);
		reloadButton.addEventLink(MousePressedEvent.class, this, "reloadEvent");
		// 9-pixel right padding, matching the other buttons with wider trailing margins.
		reloadButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 9));
		toolbarInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,5), null);

		// Length Field
		new BLabel("Length");
		// Starts with the text "0" and 10 columns. The fixed 40 by 32 preferred size set next
		// overrides the width those columns would imply.
		BTextField lengthTextField = new BTextField("0", 10);
		JTextField lengthTextFieldComponent = lengthTextField.getComponent();
		lengthTextFieldComponent.setPreferredSize(new Dimension(40,32));
		// Runs when Enter is pressed in the length field and only prints a line to standard
		// output. The typed value is not parsed or stored.
		Action lengthFieldAction = new AbstractAction() {
		    public void actionPerformed(ActionEvent e)
		    {
		        System.out.println("length Field: action");
		    }
		};
		lengthTextFieldComponent.addActionListener(lengthFieldAction);

		// Starts with the literal placeholder "Search" and 26 columns. The preferred size is then
		// pinned to 120 by 32.
		BTextField searchBar = new BTextField("Search", 26);
		JTextField tf = searchBar.getComponent();
		tf.setPreferredSize(new Dimension(120,32));

		// "Search" acts as placeholder text while the field is empty and unfocused
		tf.addFocusListener(new FocusListener() {

            // Clears only an exact "Search" match. If the user typed "abc", refocusing leaves it
            // intact. If the user typed the word Search themselves, it is cleared just like the
            // placeholder.
            @Override
            public void focusGained(FocusEvent e) {
                if(tf.getText().equals("Search"))
                {
                    tf.setText("");
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Restores the placeholder only when the field is empty on focus loss. Any other
                // text, even a single space, is left as typed.
                if(tf.getText().equals(""))
                {
                    tf.setText("Search");
                }
            }

		});

		// Enter clears the whole field. On non-empty text this removal fires removeUpdate, so
		// searchSelect runs with an empty query.
		Action action = new AbstractAction() {
		    public void actionPerformed(ActionEvent e)
		    {
		        tf.setText("");
		    }

		};

		tf.addActionListener(action);

		// Calls searchSelect on every insertion and removal, including the ones made by setText in
		// the focus and Enter handlers. For example, restoring "Search" into an empty field fires
		// one insertUpdate, and clearing it fires one removeUpdate.
		DocumentListener dl = new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                searchSelect();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                searchSelect();
            }

            // Attribute changes are ignored. Only text edits reach searchSelect.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }

            public void searchSelect() {
            }
        };
        // Registered on the field's current Document. If the field is later given a new Document,
        // this listener stays with the old one.
        tf.getDocument().addDocumentListener(dl);

		// Requests a repaint so the newly built children are drawn without waiting for another
		// paint trigger.
		panel.repaint();
	}

	public void reloadControls() {
		Insets insets = new Insets(0,0, 0, 0);
		LayoutInfo rowInfo = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, insets, null);
		Vector<Dimension> buttons = new Vector<Dimension>();
	}

	/**
	 * Forces an immediate relayout: invalidate marks the panel's layout stale, validate lays it
	 * out now, revalidate also queues an invalidation up the parent chain, and repaint redraws.
	 * Call this after changing children or sizes so the preferred width reflects the new contents.
	 */
	public void pack() {
		JPanel panel = getComponent();

		panel.invalidate();
		panel.validate();
		panel.revalidate();
		panel.repaint();

		double x = getPreferredSize().getWidth();
	}

	/**
	 * Handlers with empty bodies still have to exist with these exact names, because addEventLink
	 * in init refers to them by string.
	 */
	public void setColorEvent() {

	}

	public void showInTreeEvent() {

	}

	public void saveEvent() {

	}

	/**
	 * Only a TriMeshEditorWindow gets its view framed with the camera. Other window types ignore
	 * the press.
	 */
	public void focusEvent() {
		if(window instanceof TriMeshEditorWindow) {
			((TriMeshEditorWindow) window).frameCurrentViewWithCamera();
		}
	}

	/**
	 * Adding a point is delegated entirely to the window. The bar keeps no mesh state of its own.
	 */
	public void addPointEvent() {
		if(window instanceof TriMeshEditorWindow) {
			TriMeshEditorWindow tmew = (TriMeshEditorWindow) window;
			tmew.addPoint();
		}
	}

	/**
	 * Delegates to the window, which works on its own current selection. The bar passes no
	 * arguments.
	 */
	public void conformToCurveEvent() {
		if(window instanceof TriMeshEditorWindow) {
			TriMeshEditorWindow tmew = (TriMeshEditorWindow) window;
			tmew.conformSelectionToCurve();
		}
	}

	/**
	 * The cast exposes the window's info field, the ObjectInfo of the object being edited.
	 */
	public void meshAngleEvent() {
		if(window instanceof TriMeshEditorWindow) {
			TriMeshEditorWindow tmew = (TriMeshEditorWindow) window;
			ObjectInfo info = tmew.info;
		}
	}

	public void notchIntersectionEvent() {

	}

	public void tabSlotEvent() {

	}

	public void notchEndEvent() {

	}

	public void gcodeEvent() {

	}

	public void resizeMeshEvent() {

	}

	public void setGroupEvent() {

	}

	public void snapEvent() {

	}

	public void toggleMirrorEvent() {

	}

	public void alignEvent() {

	}

	public void reloadEvent() {

	}

	/**
	 * The trim operation runs in the window with no parameters from the bar, so there is no length
	 * or target passed here.
	 */
	public void trimMeshEvent() {
		if(window instanceof TriMeshEditorWindow) {
			TriMeshEditorWindow tmew = (TriMeshEditorWindow) window;
			tmew.trimMesh();
		}
	}

	/**
	 * Extending the selection is handled by the window, which owns the selection state.
	 */
	public void selectionExtendMeshEvent() {
		if(window instanceof TriMeshEditorWindow) {
			TriMeshEditorWindow tmew = (TriMeshEditorWindow) window;
			tmew.selectionExtend();
		}
	}

	/**
	 * The bar only forwards the request. Face filling runs in the window's fillMeshFaces, and
	 * non-TriMeshEditorWindow windows are skipped.
	 */
	public void fillMeshEvent() {
		if(window instanceof TriMeshEditorWindow) {
			TriMeshEditorWindow tmew = (TriMeshEditorWindow) window;
			tmew.fillMeshFaces();
		}
	}
}
