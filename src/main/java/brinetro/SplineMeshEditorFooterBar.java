/*
 * Builds a horizontal row of icon buttons and text fields for an object editor window, and sends
 * button presses back to that window. The constructor stores the window and creates the
 * sub-containers, then calls init. init styles the row's Swing panel, creates the icon buttons,
 * links each button's mouse press to a handler method by name, and adds a Length field and a
 * search field that shows placeholder text. Handlers act only when the stored window is a
 * SplineMeshEditorWindow: they frame the view, toggle edge-angle display, trim the mesh or extend
 * the selection. pack forces the panel and any enclosing window to lay out again.
 */
package brinetro;

import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.ui.ThemeManager;

import buoy.event.MousePressedEvent;
import buoy.widget.BButton;
import buoy.widget.BLabel;
import buoy.widget.BTextField;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.RowContainer;

import java.awt.Color;
import java.awt.Component;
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

/**
 * A buoy RowContainer, so controls sit in one horizontal row; init then puts its own layout
 * manager on the underlying JPanel.
 */
public class SplineMeshEditorFooterBar extends RowContainer
	{
	/**
	 * The editor that owns this bar; every handler that does work first checks that it is a
	 * SplineMeshEditorWindow and does nothing otherwise.
	 */
	ObjectEditorWindow
	 window;

	FormContainer
	 splitContainer;

	RowContainer
	 paddingPaneContainer,
	 leftPaneContainer,
	 rightPaneContainer;

    /**
     * Each button is linked in init to a handler in this class through the handler's method name
     * as a string.
     */
    private BButton
     saveButton,
     focusButton,
     showInTreeButton,
     snapButton,
     notchIntersectionButton,
     tabSlotButton,
     notchEndButton,
     gcodeButton,
     setColorButton,
     resizeButton,
     toggleMirrorButton,
     alignButton,
     reloadButton,
     setGroupButton,
     meshAngleButton,
     trimMeshButton,
     selectionExtendButton
     ;

    /**
     * buttonLayout leaves a 5-pixel gap to the right of a button; rightLayout leaves 1 pixel on
     * each side and is also the row's default.
     */
    private LayoutInfo
     buttonLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null),
     rightLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 1, 0, 1), null)
     ;


    public SplineMeshEditorFooterBar(ObjectEditorWindow window)
	{
	 this.window = window;

	 // A buoy FormContainer taking columns first, so this is a grid two cells wide and one cell
	 // high.
	 splitContainer = new FormContainer(2, 1);

	 paddingPaneContainer = new RowContainer();
     leftPaneContainer = new RowContainer();
     rightPaneContainer = new RowContainer();

     init();

	 splitContainer.setBackground(new Color(0, 0, 255));
	 rightPaneContainer.setBackground(new Color(255, 0, 0));
	 leftPaneContainer.setBackground(new Color(0, 255, 0));

	 Dimension
	  d = getPreferredSize()
	  ;

	}

    public void init()
	{
     // Children added without their own LayoutInfo fall back to rightLayout, east-anchored with no
     // stretching.
     setDefaultLayout(rightLayout);
     int
      alignment = rightLayout.getAlignment();

     JPanel
      c = getComponent();

	 // Swaps in a right-aligned FlowLayout with 1-pixel horizontal and vertical gaps, so the added
	 // controls pack against the right edge and wrap if the row is too narrow.
	 c.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 1));

	 // RIGHT_ALIGNMENT (1.0) matters only to a parent whose layout reads alignmentX, such as a
	 // BoxLayout.
	 getComponent().setAlignmentX(Component.RIGHT_ALIGNMENT);

     Icon
      icon;

	 // Icons are looked up by key in the theme; each button below reuses the same icon variable
	 // for its own key.
	 icon = ThemeManager.getIcon("save_small_24");

     saveButton = new BButton(icon);
     saveButton.getComponent().setToolTipText("Save");
     // Opaque but with content-area filling, focus painting and rollover turned off, the button
     // draws its icon on the panel background without the look-and-feel button face.
     saveButton.getComponent().setOpaque(true);
     saveButton.getComponent().setFocusPainted(false);
     saveButton.getComponent().setRolloverEnabled(false);
     saveButton.getComponent().setContentAreaFilled(false);
     // buoy finds saveEvent by name at runtime, so renaming a handler without changing this string
     // breaks the link without a compile error.
     saveButton.addEventLink(MousePressedEvent.class, this, "saveEvent");
     // The empty border replaces the look-and-feel border with padding in top, left, bottom, right
     // order: 2, 3, 2, 3.
     saveButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);

     icon = ThemeManager.getIcon("focus_small_24");

     focusButton = new BButton(icon);
     focusButton.getComponent().setToolTipText("Focus");
     focusButton.getComponent().setOpaque(true);
     focusButton.getComponent().setFocusPainted(false);
     focusButton.getComponent().setRolloverEnabled(false);
     focusButton.getComponent().setContentAreaFilled(false);
     focusButton.addEventLink(MousePressedEvent.class, this, "focusEvent");
     // The 9-pixel left padding, against 3 on the other buttons, sets this first added button
     // further off from whatever sits to its left.
     focusButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,9,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);
     // Added with buttonLayout rather than the default, giving the 5-pixel right inset between
     // buttons.
     add(focusButton, buttonLayout);

     icon = ThemeManager.getIcon("mesh_angle_small_24");

     meshAngleButton = new BButton(icon);
     meshAngleButton.getComponent().setToolTipText("Angle");
     meshAngleButton.getComponent().setOpaque(true);
     meshAngleButton.getComponent().setFocusPainted(false);
     meshAngleButton.getComponent().setRolloverEnabled(false);
     meshAngleButton.getComponent().setContentAreaFilled(false);
     meshAngleButton.addEventLink(MousePressedEvent.class, this, "meshAngleEvent");
     meshAngleButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);
     add(meshAngleButton, buttonLayout);

     icon = ThemeManager.getIcon("trim_24");

     trimMeshButton = new BButton(icon);
     trimMeshButton.getComponent().setToolTipText("Trim");
     trimMeshButton.getComponent().setOpaque(true);
     trimMeshButton.getComponent().setFocusPainted(false);
     trimMeshButton.getComponent().setRolloverEnabled(false);
     trimMeshButton.getComponent().setContentAreaFilled(false);
     trimMeshButton.addEventLink(MousePressedEvent.class, this, "trimMeshEvent");
     trimMeshButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);
     add(trimMeshButton, buttonLayout);

     icon = ThemeManager.getIcon("select_extend_24");
     selectionExtendButton = new BButton(icon);
     selectionExtendButton.getComponent().setToolTipText("Selection Extend");
     selectionExtendButton.getComponent().setOpaque(true);
     selectionExtendButton.getComponent().setFocusPainted(false);
     selectionExtendButton.getComponent().setRolloverEnabled(false);
     selectionExtendButton.getComponent().setContentAreaFilled(false);
     selectionExtendButton.addEventLink(MousePressedEvent.class, this, "selectionExtendMeshEvent");
     // The 9-pixel right padding mirrors the focus button's 9-pixel left padding, so this button
     // closes the group with a wider edge.
     selectionExtendButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,9));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);;
     add(selectionExtendButton, buttonLayout);


     icon = ThemeManager.getIcon("color_small_24");

     setColorButton = new BButton(icon);
     setColorButton.getComponent().setToolTipText("Set Color");
     setColorButton.getComponent().setOpaque(true);
     setColorButton.getComponent().setFocusPainted(false);
     setColorButton.getComponent().setRolloverEnabled(false);
     setColorButton.getComponent().setContentAreaFilled(false);
     setColorButton.addEventLink(MousePressedEvent.class, this, "setColorEvent");
     setColorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);

     icon = ThemeManager.getIcon("snap_small_24");

     snapButton = new BButton(icon);
     snapButton.getComponent().setToolTipText("Snap To");
     snapButton.getComponent().setOpaque(true);
     snapButton.getComponent().setFocusPainted(false);
     snapButton.getComponent().setRolloverEnabled(false);
     snapButton.getComponent().setContentAreaFilled(false);
     snapButton.addEventLink(MousePressedEvent.class, this, "snapEvent");
     snapButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);

     icon = ThemeManager.getIcon("notch_intersection_small_24");

     notchIntersectionButton = new BButton(icon);
     notchIntersectionButton.getComponent().setToolTipText("Notch Intersection");
     notchIntersectionButton.getComponent().setOpaque(true);
     notchIntersectionButton.getComponent().setFocusPainted(false);
     notchIntersectionButton.getComponent().setRolloverEnabled(false);
     notchIntersectionButton.getComponent().setContentAreaFilled(false);
     notchIntersectionButton.addEventLink(MousePressedEvent.class, this, "notchIntersectionEvent");
     notchIntersectionButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);

     icon = ThemeManager.getIcon("tab_slot_small_24");

     tabSlotButton = new BButton(icon);
     tabSlotButton.getComponent().setToolTipText("Generate Tab and Slots");
     tabSlotButton.getComponent().setOpaque(true);
     tabSlotButton.getComponent().setFocusPainted(false);
     tabSlotButton.getComponent().setRolloverEnabled(false);
     tabSlotButton.getComponent().setContentAreaFilled(false);
     tabSlotButton.addEventLink(MousePressedEvent.class, this, "tabSlotEvent");
     tabSlotButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);

     icon = ThemeManager.getIcon("notch_end_small_24");

     notchEndButton = new BButton(icon);
     notchEndButton.getComponent().setToolTipText("Notch Ends");
     notchEndButton.getComponent().setOpaque(true);
     notchEndButton.getComponent().setFocusPainted(false);
     notchEndButton.getComponent().setRolloverEnabled(false);
     notchEndButton.getComponent().setContentAreaFilled(false);
     notchEndButton.addEventLink(MousePressedEvent.class, this, "notchEndEvent");
     notchEndButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);

     icon = ThemeManager.getIcon("resize_24");

     resizeButton = new BButton(icon);
     resizeButton.getComponent().setToolTipText("Resize");
     resizeButton.getComponent().setOpaque(true);
     resizeButton.getComponent().setFocusPainted(false);
     resizeButton.getComponent().setRolloverEnabled(false);
     resizeButton.getComponent().setContentAreaFilled(false);
     resizeButton.addEventLink(MousePressedEvent.class, this, "resizeMeshEvent");
     resizeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);

     icon = ThemeManager.getIcon("set_group_small_24");

     setGroupButton = new BButton(icon);
     setGroupButton.getComponent().setToolTipText("Set Group");
     setGroupButton.getComponent().setOpaque(true);
     setGroupButton.getComponent().setFocusPainted(false);
     setGroupButton.getComponent().setRolloverEnabled(false);
     setGroupButton.getComponent().setContentAreaFilled(false);
     setGroupButton.addEventLink(MousePressedEvent.class, this, "setGroupEvent");
     setGroupButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);

     icon = ThemeManager.getIcon("gcode_small_24");

     gcodeButton = new BButton(icon);
     gcodeButton.getComponent().setToolTipText("Generate GCode");
     gcodeButton.getComponent().setOpaque(true);
     gcodeButton.getComponent().setFocusPainted(false);
     gcodeButton.getComponent().setRolloverEnabled(false);
     gcodeButton.getComponent().setContentAreaFilled(false);
     gcodeButton.addEventLink(MousePressedEvent.class, this, "gcodeEvent");
     gcodeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);

     icon = ThemeManager.getIcon("toggle_mirror_small_24");

     toggleMirrorButton = new BButton(icon);
     toggleMirrorButton.getComponent().setToolTipText("Toggle Mirror Object Visibility");
     toggleMirrorButton.getComponent().setOpaque(true);
     toggleMirrorButton.getComponent().setFocusPainted(false);
     toggleMirrorButton.getComponent().setRolloverEnabled(false);
     toggleMirrorButton.getComponent().setContentAreaFilled(false);
     toggleMirrorButton.addEventLink(MousePressedEvent.class, this, "toggleMirrorEvent");
     toggleMirrorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);

     icon = ThemeManager.getIcon("align_small_24");

     alignButton = new BButton(icon);
     alignButton.getComponent().setToolTipText("Align Selected Object to Closest");
     alignButton.getComponent().setOpaque(true);
     alignButton.getComponent().setFocusPainted(false);
     alignButton.getComponent().setRolloverEnabled(false);
     alignButton.getComponent().setContentAreaFilled(false);
     alignButton.addEventLink(MousePressedEvent.class, this, "alignEvent");
     alignButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);


	 icon = ThemeManager.getIcon("reload_small_24");

     reloadButton = new BButton(icon);
     reloadButton.getComponent().setToolTipText("Reload Scene");
     reloadButton.getComponent().setOpaque(true);
     reloadButton.getComponent().setFocusPainted(false);
     reloadButton.getComponent().setRolloverEnabled(false);
     reloadButton.getComponent().setContentAreaFilled(false);
     reloadButton.addEventLink(MousePressedEvent.class, this, "reloadEvent");
     // Same wider 9-pixel right padding as the selection-extend button.
     reloadButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,9));


	 new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE,
	                new Insets(0, 0, 0, 5), null);

     BLabel
      label;

     // length text
     label = new BLabel("Length");

	 // The label uses rightLayout, so it gets 1 pixel on each side instead of the 5-pixel button
	 // gap.
	 add(label, rightLayout);

	 // Starts at "0" with 10 columns; the column count only sets the width until the preferred
	 // size below overrides it.
	 BTextField
	  textField = new BTextField("0", 10)
     ;

     JTextField
      lengthTf = textField.getComponent();

     // A fixed 40 by 32 preferred size stops the field from growing to fit 10 columns or its text.
     lengthTf.setPreferredSize(new Dimension(40,32));

     Action
	  action;

	 // Enter in the length field runs this action; it only prints a line to standard output and
	 // does not read the field's value.
	 action =
	  new AbstractAction()
	  {
	   public void actionPerformed(ActionEvent event)
	   {
	    System.out.println("length Field: action");
	   }

	  }
	 ;

	 lengthTf.addActionListener(action);


	 add(textField, rightLayout);

	 // Search Bar
	 BTextField
	  searchBar = new BTextField("Search", 26);

     JTextField
      tf = searchBar.getComponent();
     // Fixed at 120 by 32 so it lines up in height with the length field.
     tf.setPreferredSize(new Dimension(120,32));
     // Gives the field placeholder behavior: the text is cleared when focus arrives and restored
     // when focus leaves empty.
     tf.addFocusListener(new FocusListener()
	  {

      @Override
      public void focusGained(FocusEvent e)
		{
		 // An exact match, so a user who typed the word "Search" themselves also sees it cleared
		 // on refocus.
		 if (tf.getText().equals("Search"))
		 {
		  tf.setText("");
		 }

		}

      @Override
      public void focusLost(FocusEvent e)
		{
		 // Restores the placeholder only when the field is fully empty; a field holding just
		 // spaces keeps them.
		 if (tf.getText().equals(""))
		 {
		  tf.setText("Search");
		 }

		}

	 });

     // Pressing Enter in the search field clears it, which in turn fires the document listener's
     // removeUpdate.
     action =
  	  new AbstractAction()
  	  {
  	   public void actionPerformed(ActionEvent event)
  	   {
  	    tf.setText("");
  	   }

  	  }
  	 ;

     tf.addActionListener(action);

     // same as action but triggers on character entry (action waits for enter)
     DocumentListener
      dl;

     // Unlike the Enter action, this runs on every character typed or deleted, and also on the
     // placeholder swaps: setText("") fires removeUpdate and setText("Search") fires insertUpdate,
     // so searchSelect sees those changes too.
     dl = new DocumentListener()
      {

       @Override
       public void insertUpdate(DocumentEvent e)
		{
		 searchSelect();
		}

       @Override
       public void removeUpdate(DocumentEvent e)
		{
		 searchSelect();
		}

       // Reports attribute changes, which a plain-text field's document does not raise, so text
       // edits arrive only through insertUpdate and removeUpdate.
       @Override
       public void changedUpdate(DocumentEvent e)
		{

		}

       public void searchSelect()
		{

		}
      }
     ;

     tf.getDocument().addDocumentListener(dl);

     // Repaints the panel so controls added after it was first shown become visible.
     c.repaint();
	}

    // TODO: Reload based on selection
	public void reloadControls()
	{
     LayoutInfo
      mainSelectionInfo;

     mainSelectionInfo =
      new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 0), null);

     Vector
      selectionList = new Vector();
	}

    public void pack()
	{
	 // getWindowAncestor returns null while the bar is not yet inside a window, so the window step
	 // is skipped then.
	 Window
	  win = SwingUtilities.getWindowAncestor(getComponent());

	 if (win != null)
	 {
      win.validate();
	 }

	 JPanel
	  jp = getComponent();

	 // invalidate marks the panel dirty so validate lays it out at once; revalidate then queues
	 // another layout pass for the enclosing validation root, and repaint redraws the result.
	 jp.invalidate();

	 jp.validate();
	 jp.revalidate();
	 jp.repaint();

	 Dimension
	  d = getPreferredSize();
	 d.getWidth();

    }

	public void setColorEvent()
	{

	}

	public void showInTreeEvent()
	{

	}

	public void saveEvent()
	{

	}

	/**
	 * Asks the spline mesh editor to frame its current view with the camera; does nothing for
	 * other window kinds.
	 */
	public void focusEvent()
	{
	 if (window instanceof SplineMeshEditorWindow)
	 {
      SplineMeshEditorWindow
       smew = (SplineMeshEditorWindow)window;
      smew.frameCurrentViewWithCamera();
	 }
	}

	public void meshAngleEvent()
	{
	 if (window instanceof SplineMeshEditorWindow)
	 {
      SplineMeshEditorWindow
       smew = (SplineMeshEditorWindow)window;
      ObjectInfo
       info = smew.info;

      // Acts only when the edited object is a SplineMesh; any other object type leaves the display
      // unchanged.
      if (info.getObject() instanceof SplineMesh)
      {
       SplineMesh
        sm = (SplineMesh)info.getObject();

       // Called on the class rather than on sm, so the edge-angle setting is toggled at class
       // level and is not tied to this one mesh; each press flips it.
       SplineMesh.toggleDisplayEdgeAngles();
       // Repaints the editor view so the toggled edge angles appear or disappear right away.
       smew.getView().repaint();
      }
	 }
	}

	/**
	 * Delegates to the spline mesh editor's trimMesh; other window kinds are ignored.
	 */
	public void trimMeshEvent()
	{
	 if (window instanceof SplineMeshEditorWindow)
	 {
      SplineMeshEditorWindow
       smew = (SplineMeshEditorWindow)window;
      ObjectInfo
       info = smew.info;

      ((SplineMeshEditorWindow) window).trimMesh();
	 }
	}

	/**
	 * Delegates to the spline mesh editor's selectionExtend, which changes the selection held by
	 * that window; other window kinds are ignored.
	 */
	public void selectionExtendMeshEvent()
	{
	 if (window instanceof SplineMeshEditorWindow)
	 {

      SplineMeshEditorWindow
       smew = (SplineMeshEditorWindow)window;

      smew.selectionExtend();
	 }
	}

	public void tabSlotEvent()
	{

	}

	public void notchEndEvent()
	{

	}

	public void gcodeEvent()
	{

	}

	public void resizeMeshEvent()
	{

	}

	public void setGroupEvent()
	{

	}

	public void snapEvent()
	{

	}

	public void toggleMirrorEvent()
	{

	}

	public void alignEvent()
	{

	}

	public void reloadEvent()
	{

	}

	public void notchIntersectionEvent()
	{

	}

	}
