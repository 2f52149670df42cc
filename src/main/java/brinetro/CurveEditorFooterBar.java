/*
 * Builds a right-aligned footer row of icon buttons, a length field and a search field for an
 * object editor window, and routes button presses to handler methods. The constructor stores the
 * window and calls init(), which creates each button, links its mouse press by method name and
 * adds widgets to a FlowLayout. reloadControls reads the window's selection and curve vertices to
 * show or hide the five point buttons, and it writes the end segment's length through setLength.
 * Pressing Enter in the length field sends a positive value back to the window, so the field both
 * reports and edits that length.
 */
package brinetro;

import brinetro.math.Vec3;
import brinetro.object.Curve;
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
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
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
 * Footer row of icon buttons and text fields for an object editor window. Every handler first
 * checks that the window is a CurveEditorWindow, so for any other window type the buttons do
 * nothing.
 */
public class CurveEditorFooterBar extends RowContainer{
    
    /**
     * The editor this bar serves. The non-empty handlers, reloadControls and the length field's
     * Enter action each cast it to CurveEditorWindow after an instanceof check, so any other
     * window type passes through them untouched.
     */
    ObjectEditorWindow window;
    
    FormContainer splitContainer;
    RowContainer paddingPaneContainer;
    RowContainer leftPaneContainer;
    RowContainer rightPaneContainer;
    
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
    private BButton contourTraceButton;
    /**
     * The five fields from here to extendPointButton are the group that reloadControls shows and
     * hides together. No other button changes visibility after init().
     */
    private BButton snapPointButton;
    private BButton verticalPointButton;
    private BButton horizontalPointButton;
    private BButton depthPointButton;
    private BButton extendPointButton;
    /**
     * The Swing field behind the length BTextField. setLength writes to it and the Enter action
     * reads from it, and it stays null until init() runs.
     */
    private JTextField lengthTextFieldComponent;
    
    public CurveEditorFooterBar(ObjectEditorWindow window)
    {
        this.window = window;
        
        // Two columns, one row.
        splitContainer=new FormContainer(2, 1);
        paddingPaneContainer=new RowContainer();
        leftPaneContainer=new RowContainer();
        rightPaneContainer=new RowContainer();
        
        // init() creates lengthTextFieldComponent, so setLength has nothing to update until this
        // call has run.
        init();

        splitContainer.setBackground(new Color(0, 0, 255));
        rightPaneContainer.setBackground(new Color(255, 0, 0));
        leftPaneContainer.setBackground(new Color(0, 255, 0));
        
        getPreferredSize();
    }
    
    /**
     * Every button is built with the same steps: a theme icon, a tooltip, an opaque component with
     * no focus ring, rollover or filled face, a press link by method name, and an empty border.
     * Only the widgets passed to add() appear in the row. From left to right these are focus, mesh
     * angle, the five point buttons, the length label, the length field and the search field.
     */
    public void init()
    {
        // Default constraints for widgets in this row: anchored east, filling both ways, with a 1
        // px inset on the left. The length label and the two text fields pass this layout
        // explicitly.
        LayoutInfo rightLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.BOTH, new Insets(0, 1, 0, 0), null);
        setDefaultLayout(rightLayout);
        rightLayout.getAlignment();
        // getComponent() returns the JPanel that this Buoy RowContainer wraps, so the Swing calls
        // below act on the real panel.
        JPanel componentPanel = getComponent();
        
        // The panel's layout is replaced by a right-aligned FlowLayout with 1 px gaps. Components
        // line up in the order they are added and are packed to the right edge, so reordering the
        // add() calls reorders the bar.
        componentPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 1));

        // Alignment X is a hint read by a parent's layout manager. It does not move the children,
        // which FlowLayout places.
        getComponent().setAlignmentX(Component.RIGHT_ALIGNMENT);

        // Save
        Icon saveIcon;
        saveIcon = ThemeManager.getIcon("save_small_24");
        // With setOpaque(true) and setContentAreaFilled(false), the button paints its background
        // and icon but not the look-and-feel's filled face. With rollover and focus painting also
        // off, pressing or hovering does not change the look. The same calls repeat for every
        // button below.
        saveButton=new BButton(saveIcon);
        saveButton.getComponent().setToolTipText("Save");
        saveButton.getComponent().setOpaque(true);
        saveButton.getComponent().setFocusPainted(false);
        saveButton.getComponent().setRolloverEnabled(false);
        saveButton.getComponent().setContentAreaFilled(false);
        // The string names a public method of this class that Buoy calls when the mouse is
        // pressed. Renaming a handler means changing its string in the matching addEventLink call.
        saveButton.addEventLink(MousePressedEvent.class, this, "saveEvent");
        // An empty border of 2 px top and bottom and 3 px left and right gives each icon the same
        // padding. The focus, extend point and reload buttons widen one side to 9 px.
        saveButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        // Each button's LayoutInfo keeps its natural size (NONE) with a 5 px right inset. It only
        // has an effect where it is passed to add().
        LayoutInfo saveLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        
        // Focus
        Icon focusIcon;
        focusIcon = ThemeManager.getIcon("focus_small_24");
        focusButton=new BButton(focusIcon);
        focusButton.getComponent().setToolTipText("Focus");
        focusButton.getComponent().setOpaque(true);
        focusButton.getComponent().setFocusPainted(false);
        focusButton.getComponent().setRolloverEnabled(false);
        focusButton.getComponent().setContentAreaFilled(false);
        focusButton.addEventLink(MousePressedEvent.class, this, "focusEvent");
        // The 9 px left border opens a wider gap before this first added button.
        // extendPointButton's 9 px right border closes the group the same way.
        focusButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 9, 2, 3));
        
        LayoutInfo focusLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        // This is the first widget added. Because FlowLayout lays components out left to right in
        // add order and then packs the whole row to the right, it sits leftmost.
        add(focusButton, focusLabelLayout);

        // Mesh Angle
        Icon meshAngleIcon;
        meshAngleIcon = ThemeManager.getIcon("mesh_angle_small_24");
        meshAngleButton=new BButton(meshAngleIcon);
        meshAngleButton.getComponent().setToolTipText("Angle");
        meshAngleButton.getComponent().setOpaque(true);
        meshAngleButton.getComponent().setFocusPainted(false);
        meshAngleButton.getComponent().setRolloverEnabled(false);
        meshAngleButton.getComponent().setContentAreaFilled(false);
        meshAngleButton.addEventLink(MousePressedEvent.class, this, "meshAngleEvent");
        meshAngleButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo meshAngleLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        add(meshAngleButton, meshAngleLabelLayout);

        // Snap Point
        Icon snapPointIcon;
        snapPointIcon = ThemeManager.getIcon("snap_point_small_24");
        snapPointButton=new BButton(snapPointIcon);
        snapPointButton.getComponent().setToolTipText("Snap Point");
        snapPointButton.getComponent().setOpaque(true);
        snapPointButton.getComponent().setFocusPainted(false);
        snapPointButton.getComponent().setRolloverEnabled(false);
        snapPointButton.getComponent().setContentAreaFilled(false);
        snapPointButton.addEventLink(MousePressedEvent.class, this, "snapPointEvent");
        snapPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo snapPointLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        // The point buttons start out visible. reloadControls hides them when neither end vertex
        // is selected.
        add(snapPointButton, snapPointLabelLayout);

        // Vertical Point
        Icon verticalPointIcon;
        // The vertical, horizontal and depth buttons each link to a handler that calls the window
        // method with the same stem, for example verticalPointEvent calls verticalPoint.
        verticalPointIcon = ThemeManager.getIcon("vertical_point_24");
        verticalPointButton=new BButton(verticalPointIcon);
        verticalPointButton.getComponent().setToolTipText("Vertical Point");
        verticalPointButton.getComponent().setOpaque(true);
        verticalPointButton.getComponent().setFocusPainted(false);
        verticalPointButton.getComponent().setRolloverEnabled(false);
        verticalPointButton.getComponent().setContentAreaFilled(false);
        verticalPointButton.addEventLink(MousePressedEvent.class, this, "verticalPointEvent");
        verticalPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo verticalPointLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        add(verticalPointButton, verticalPointLabelLayout);

        // Horizontal Point
        Icon horizontalPointIcon;
        horizontalPointIcon = ThemeManager.getIcon("horizontal_point_24");
        horizontalPointButton=new BButton(horizontalPointIcon);
        horizontalPointButton.getComponent().setToolTipText("Horizontal Point");
        horizontalPointButton.getComponent().setOpaque(true);
        horizontalPointButton.getComponent().setFocusPainted(false);
        horizontalPointButton.getComponent().setRolloverEnabled(false);
        horizontalPointButton.getComponent().setContentAreaFilled(false);
        horizontalPointButton.addEventLink(MousePressedEvent.class, this, "horizontalPointEvent");
        horizontalPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo horizontalPointLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        add(horizontalPointButton, horizontalPointLabelLayout);

        // Depth Point
        Icon depthPointIcon;
        depthPointIcon = ThemeManager.getIcon("depth_point_24");
        depthPointButton=new BButton(depthPointIcon);
        depthPointButton.getComponent().setToolTipText("Depth Point");
        depthPointButton.getComponent().setOpaque(true);
        depthPointButton.getComponent().setFocusPainted(false);
        depthPointButton.getComponent().setRolloverEnabled(false);
        depthPointButton.getComponent().setContentAreaFilled(false);
        depthPointButton.addEventLink(MousePressedEvent.class, this, "depthPointEvent");
        depthPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo depthPointLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        add(depthPointButton, depthPointLabelLayout);

        // Extend Point
        Icon extendPointIcon;
        extendPointIcon = ThemeManager.getIcon("extend_point_24");
        extendPointButton=new BButton(extendPointIcon);
        extendPointButton.getComponent().setToolTipText("Extend one Point");
        extendPointButton.getComponent().setOpaque(true);
        extendPointButton.getComponent().setFocusPainted(false);
        extendPointButton.getComponent().setRolloverEnabled(false);
        extendPointButton.getComponent().setContentAreaFilled(false);
        // The button is labelled Extend Point, but its handler calls extendCurve on the window.
        extendPointButton.addEventLink(MousePressedEvent.class, this, "extendPointEvent");
        extendPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 9));
        LayoutInfo extendPointLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        add(extendPointButton, extendPointLabelLayout);

        // Show in Tree
        Icon showInTreeIcon;
        showInTreeIcon = ThemeManager.getIcon("show_in_tree_24");
        showInTreeButton=new BButton(showInTreeIcon);
        showInTreeButton.getComponent().setToolTipText("Show in List");
        showInTreeButton.getComponent().setOpaque(true);
        showInTreeButton.getComponent().setFocusPainted(false);
        showInTreeButton.getComponent().setRolloverEnabled(false);
        showInTreeButton.getComponent().setContentAreaFilled(false);
        showInTreeButton.addEventLink(MousePressedEvent.class, this, "showInTreeEvent");
        showInTreeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo showInTreeLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);

        // Set Color
        Icon setColorIcon;
        setColorIcon = ThemeManager.getIcon("color_small_24");
        setColorButton=new BButton(setColorIcon);
        setColorButton.getComponent().setToolTipText("Set Color");
        setColorButton.getComponent().setOpaque(true);
        setColorButton.getComponent().setFocusPainted(false);
        setColorButton.getComponent().setRolloverEnabled(false);
        setColorButton.getComponent().setContentAreaFilled(false);
        setColorButton.addEventLink(MousePressedEvent.class, this, "setColorEvent");
        setColorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo setColorLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        
        // Snap
        Icon snapIcon;
        snapIcon = ThemeManager.getIcon("snap_small_24");
        snapButton=new BButton(snapIcon);
        snapButton.getComponent().setToolTipText("Snap To");
        snapButton.getComponent().setOpaque(true);
        snapButton.getComponent().setFocusPainted(false);
        snapButton.getComponent().setRolloverEnabled(false);
        snapButton.getComponent().setContentAreaFilled(false);
        snapButton.addEventLink(MousePressedEvent.class, this, "snapEvent");
        snapButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo snapLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        
        // Notch Intersection
        Icon notchIntersectionIcon;
        notchIntersectionIcon = ThemeManager.getIcon("notch_intersection_small_24");
        notchIntersectionButton=new BButton(notchIntersectionIcon);
        notchIntersectionButton.getComponent().setToolTipText("Notch Intersection");
        notchIntersectionButton.getComponent().setOpaque(true);
        notchIntersectionButton.getComponent().setFocusPainted(false);
        notchIntersectionButton.getComponent().setRolloverEnabled(false);
        notchIntersectionButton.getComponent().setContentAreaFilled(false);
        notchIntersectionButton.addEventLink(MousePressedEvent.class, this, "notchIntersectionEvent");
        notchIntersectionButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo notchIntersectionLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        
        // Tab Slot
        Icon tabSlotIcon;
        tabSlotIcon = ThemeManager.getIcon("tab_slot_small_24");
        tabSlotButton=new BButton(tabSlotIcon);
        tabSlotButton.getComponent().setToolTipText("Generate Tab and Slots");
        tabSlotButton.getComponent().setOpaque(true);
        tabSlotButton.getComponent().setFocusPainted(false);
        tabSlotButton.getComponent().setRolloverEnabled(false);
        tabSlotButton.getComponent().setContentAreaFilled(false);
        tabSlotButton.addEventLink(MousePressedEvent.class, this, "tabSlotEvent");
        tabSlotButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo tabSlotLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        
        // Notch End Button
        Icon notchEndIcon;
        notchEndIcon = ThemeManager.getIcon("notch_end_small_24");
        notchEndButton=new BButton(notchEndIcon);
        notchEndButton.getComponent().setToolTipText("Notch Ends");
        notchEndButton.getComponent().setOpaque(true);
        notchEndButton.getComponent().setFocusPainted(false);
        notchEndButton.getComponent().setRolloverEnabled(false);
        notchEndButton.getComponent().setContentAreaFilled(false);
        notchEndButton.addEventLink(MousePressedEvent.class, this, "notchEndEvent");
		notchEndButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo notchEndLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
        // Resize
        Icon resizeIcon;
        resizeIcon = ThemeManager.getIcon("resize_24");
        resizeButton = new BButton(resizeIcon);
        resizeButton.getComponent().setToolTipText("Resize");
        resizeButton.getComponent().setOpaque(true);
        resizeButton.getComponent().setFocusPainted(false);
        resizeButton.getComponent().setRolloverEnabled(false);
        resizeButton.getComponent().setContentAreaFilled(false);
        // The link string is resizeMeshEvent, not resizeEvent. Renaming either the button or the
        // handler means keeping this string in step with the method name.
        resizeButton.addEventLink(MousePressedEvent.class, this, "resizeMeshEvent");
        resizeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo resizeLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);

        // Set Group
        Icon setGroupIcon;
        setGroupIcon = ThemeManager.getIcon("set_group_small_24");
        setGroupButton = new BButton(setGroupIcon);
        setGroupButton.getComponent().setToolTipText("Set Group");
        setGroupButton.getComponent().setOpaque(true);
        setGroupButton.getComponent().setFocusPainted(false);
        setGroupButton.getComponent().setRolloverEnabled(false);
        setGroupButton.getComponent().setContentAreaFilled(false);
        setGroupButton.addEventLink(MousePressedEvent.class, this, "setGroupEvent");
        setGroupButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo setGroupLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        
        // GCode
        Icon gcodeIcon;
        gcodeIcon = ThemeManager.getIcon("gcode_small_24");
        gcodeButton = new BButton(gcodeIcon);
        gcodeButton.getComponent().setToolTipText("Generate GCode");
        gcodeButton.getComponent().setOpaque(true);
        gcodeButton.getComponent().setFocusPainted(false);
        gcodeButton.getComponent().setRolloverEnabled(false);
        gcodeButton.getComponent().setContentAreaFilled(false);
        gcodeButton.addEventLink(MousePressedEvent.class, this, "gcodeEvent");
        gcodeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo gcodeLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        
        // Toggle Mirror
        Icon toggleMirrorIcon;
        toggleMirrorIcon = ThemeManager.getIcon("toggle_mirror_small_24");
        toggleMirrorButton = new BButton(toggleMirrorIcon);
        toggleMirrorButton.getComponent().setToolTipText("Toggle Mirror Object Visibility");
        toggleMirrorButton.getComponent().setOpaque(true);
        toggleMirrorButton.getComponent().setFocusPainted(false);
        toggleMirrorButton.getComponent().setRolloverEnabled(false);
        toggleMirrorButton.getComponent().setContentAreaFilled(false);
        toggleMirrorButton.addEventLink(MousePressedEvent.class, this, "toggleMirrorEvent");
        toggleMirrorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo toggleMirrorLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        
        // Align
        Icon alignIcon;
        alignIcon = ThemeManager.getIcon("align_small_24");
        alignButton = new BButton(alignIcon);
        alignButton.getComponent().setToolTipText("Align Selected Object to Closest");
        alignButton.getComponent().setOpaque(true);
        alignButton.getComponent().setFocusPainted(false);
        alignButton.getComponent().setRolloverEnabled(false);
        alignButton.getComponent().setContentAreaFilled(false);
        alignButton.addEventLink(MousePressedEvent.class, this, "alignEvent");
        alignButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        LayoutInfo alignLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        
        // Reload
        Icon reloadIcon;
        reloadIcon = ThemeManager.getIcon("reload_small_24");
        reloadButton = new BButton(reloadIcon);
        reloadButton.getComponent().setToolTipText("Reload Scene");
        reloadButton.getComponent().setOpaque(true);
        reloadButton.getComponent().setFocusPainted(false);
        reloadButton.getComponent().setRolloverEnabled(false);
        reloadButton.getComponent().setContentAreaFilled(false);
        reloadButton.addEventLink(MousePressedEvent.class, this, "reloadEvent");
        reloadButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 9));
        LayoutInfo reloadLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        
        // Add Length Label
        BLabel lengthLabel = new BLabel("Length");
        // Added after the point buttons, so the label sits to their right and just left of the
        // length and search fields.
        add(lengthLabel, rightLayout);
        
        // Add Length Text
        BTextField lengthTextField = new BTextField("0", 10);
        // The Swing component is kept in a field because setLength runs later, outside init().
        lengthTextFieldComponent=lengthTextField.getComponent();
        // The 40x32 preferred size sets the field's width regardless of the 10-column hint.
        lengthTextFieldComponent.setPreferredSize(new Dimension(40, 32));
        // Runs when Enter is pressed in the length field.
        Action lengthFieldAction = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The text is read when Enter is pressed, not taken from the event. Example:
                    // "12.5" calls setLength(12.5) on a curve window. "abc" throws
                    // NumberFormatException and returns. "0" and "-3" parse but fail the positive
                    // test.
                    String sValue = lengthTextFieldComponent.getText();
                    // Empty and non-numeric text are skipped.
                    if(sValue.length()>0)
                    {
                        double lengthValue;
                        // Double.parseDouble ignores leading and trailing spaces and accepts forms
                        // such as "1e2", which gives 100. "NaN" parses but then fails the > 0
                        // test.
                        try { lengthValue = Double.parseDouble(sValue); } catch (NumberFormatException ex) { return; }
                        // Zero and negative lengths are ignored, and only a CurveEditorWindow
                        // receives the value.
                        if(lengthValue>0 && window instanceof CurveEditorWindow)
                        {
                            CurveEditorWindow curveEditorWindow = (CurveEditorWindow)window;
                            // This action does not rewrite the field's own text. The field changes
                            // again only when setLength is called, for example from
                            // reloadControls.
                            curveEditorWindow.setLength(lengthValue);
                        }
                    }
                }
            };
        lengthTextFieldComponent.addActionListener(lengthFieldAction);
        // It shares the row's default layout with the label, so both are anchored east with the 1
        // px left inset.
        add(lengthTextField,rightLayout);
        
        // Add Search Text
        BTextField searchBar = new BTextField("Search", 26);
        JTextField tf = searchBar.getComponent();
        // At 120 px the search field is three times as wide as the length field. It has the same
        // 32 px height, so the two line up in the row. The 26-column hint is overridden here.
        tf.setPreferredSize(new Dimension(120, 32));
        // "Search" works as placeholder text. It is cleared when the field gains focus and put
        // back when the field loses focus while empty. Text the user typed that is exactly
        // "Search" is also cleared on the next focus.
        tf.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                if(tf.getText().equals("Search"))
                    tf.setText("");
            }
            @Override
            public void focusLost(FocusEvent e)
            {
                if(tf.getText().equals(""))
                    tf.setText("Search");
            }
        });
        // Enter clears the search text instead of submitting it.
        Action action = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Clearing fires removeUpdate when text was present. Focus stays in the field,
                    // so the "Search" placeholder comes back only after focus leaves with the
                    // field still empty.
                    tf.setText("");
                }
            };
        tf.addActionListener(action);
        // The setText calls in the focus and Enter handlers also fire insertUpdate and
        // removeUpdate. Replacing non-empty text fires both, so searchSelect runs twice and also
        // sees the placeholder text, not only user input.
        DocumentListener dl = new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                searchSelect();
            }
            public void removeUpdate(DocumentEvent e)
            {
                searchSelect();
            }
            // Plain text fields only report attribute changes here, so typed edits never arrive
            // through this method.
            public void changedUpdate(DocumentEvent e)
            {
            }
            
            public void searchSelect()
            {
            }
        };
        // The listener is registered after the "Search" text is already in place, so building the
        // field fires no update. Only later edits and the handlers' setText calls reach it.
        tf.getDocument().addDocumentListener(dl);
        
        // This asks for a redraw once every widget is added. Positions are computed when the panel
        // is next validated, for example by pack().
        componentPanel.repaint();
    }
    
    /**
     * Refreshes the point buttons and the length field from the current curve selection; call it
     * after the selection changes.
     */
    public void reloadControls()
    {
        LayoutInfo alignLabelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 0), null);
        Vector components = new Vector();
        
        if(window instanceof CurveEditorWindow)
        {
            CurveEditorWindow curveEditorWindow = (CurveEditorWindow)window;
            // Index 0 and index length-1 are read as the start and end flags. No other entry of
            // the array affects the result here.
            boolean[] selection = curveEditorWindow.getSelection();
            // The five point buttons are shown only while the first or the last vertex is
            // selected. This indexing needs a selection array with at least one entry.
            if(!selection[0]&&!selection[selection.length-1]){
                // Example: on a five-vertex curve with only vertex 2 selected, both tested flags
                // are false, so all five buttons hide.
                snapPointButton.setVisible(false);
                verticalPointButton.setVisible(false);
                horizontalPointButton.setVisible(false);
                depthPointButton.setVisible(false);
                extendPointButton.setVisible(false);
            }else{
                // Selecting either end alone shows all five buttons. Nothing here tells the two
                // ends apart for visibility.
                snapPointButton.setVisible(true);
                verticalPointButton.setVisible(true);
                horizontalPointButton.setVisible(true);
                depthPointButton.setVisible(true);
                extendPointButton.setVisible(true);
            }
        }
        
        if(window instanceof CurveEditorWindow)
        {
            CurveEditorWindow curveEditorWindow = (CurveEditorWindow)window;
            boolean[] selection = curveEditorWindow.getSelection();
            // info is dereferenced without a null check, so the window must hold an object
            // whenever reloadControls runs.
            ObjectInfo info = curveEditorWindow.getObject();
            
            // For an object that is not a Curve, the length field keeps its previous value.
            if (info.getObject() instanceof Curve)
            {
                Curve curve = (Curve) info.getObject();
                
                // Positions are read in curve order, so each end vertex is paired with its direct
                // neighbour for the length.
                Vec3[] verts = curve.getVertexPositions();
                // When both ends are selected, the first vertex wins. The shown length is that end
                // segment's: the distance from vertex 0 to vertex 1. For example, (0,0,0) to
                // (3,4,0) gives 5. This needs at least two vertices.
                if(selection[0]){
                    Vec3 pointA = verts[0];
                    Vec3 pointB = verts[1];
                    double distance = pointA.distance(pointB);
                    // setLength rounds to three places. A distance of √2 ≈ 1.41421 shows as
                    // "1.414".
                    setLength(distance);
                }else if(selection[selection.length-1]){
                    // For the last end, the pair is the last vertex and the one before it. For
                    // example, (1,1,0) followed by (1,3,0) gives 2. Like the first-end case, this
                    // needs at least two vertices.
                    Vec3 pointA = verts[verts.length-1];
                    Vec3 pointB = verts[verts.length-2];
                    double distance = pointA.distance(pointB);
                    setLength(distance);
                }else{
                    // With neither end selected, the field shows 0.
                    setLength(0);
                }
            }
        }
        
        // This redraws the bar after the visibility and text changes above.
        repaint();
    }
    
    /**
     * Forces a fresh layout and repaint of the panel, for use after buttons are shown or hidden.
     */
    public void pack()
    {
        JPanel componentPanel = getComponent();
        // invalidate marks this panel's layout as stale and validate lays it out at once.
        // revalidate queues the same work for the panel's validate root, and repaint then draws
        // the result.
        componentPanel.invalidate();
        componentPanel.validate();
        componentPanel.revalidate();
        componentPanel.repaint();
        getPreferredSize().getWidth();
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
     * This delegates framing to the window's frameCurrentViewWithCamera. No selection state is
     * read here.
     */
    public void focusEvent()
    {
        if(window instanceof CurveEditorWindow)
        {
            CurveEditorWindow curveEditorWindow = (CurveEditorWindow)window;
            curveEditorWindow.frameCurrentViewWithCamera();
        }
    }
    
    /**
     * The toggle runs only when the edited object is a Curve. For any other object the press does
     * nothing.
     */
    public void meshAngleEvent()
    {
        if(window instanceof CurveEditorWindow)
        {
            CurveEditorWindow curveEditorWindow = (CurveEditorWindow)window;
            ObjectInfo info = curveEditorWindow.getObject();
            if (info.getObject() instanceof Curve)
            {
                Curve curve = (Curve) info.getObject();
                // toggleDisplayEdgeAngles is called statically on Curve, not on the local curve, so the toggle
                // is not tied to this one curve. The repaint shows the change at once.
                Curve.toggleDisplayEdgeAngles();
                curveEditorWindow.getView().repaint();
            }
        }
    }
    
    /**
     * Unlike the other point handlers, this one builds a helper object and passes the window to it
     * rather than calling a window method directly.
     */
    public void snapPointEvent()
    {
        if(window instanceof CurveEditorWindow)
        {
            CurveEditorWindow curveEditorWindow = (CurveEditorWindow)window;
            boolean[] selectedPoints = curveEditorWindow.getSelection();
            // A new SnapCurve is made on each press. It receives the whole selection array, not
            // only the end flags.
            SnapCurve sc = new SnapCurve();
            // snapCurveToCurve receives the window itself, so it can read or change the curve and
            // view through that reference.
            sc.snapCurveToCurve(curveEditorWindow, selectedPoints);
        }
    }
    
    /**
     * Users reach this through a button that reloadControls shows only while an end vertex is
     * selected. The handler itself does not check the selection before calling the window.
     */
    public void verticalPointEvent()
    {
        if(window instanceof CurveEditorWindow)
        {
            CurveEditorWindow curveEditorWindow = (CurveEditorWindow)window;
            curveEditorWindow.verticalPoint();
        }
    }
    
    /**
     * Same route as verticalPointEvent: one guarded call into the window, with no selection check
     * here.
     */
    public void horizontalPointEvent()
    {
        if(window instanceof CurveEditorWindow)
        {
            CurveEditorWindow curveEditorWindow = (CurveEditorWindow)window;
            curveEditorWindow.horizontalPoint();
        }
    }
    
    /**
     * Same route as verticalPointEvent: one guarded call into the window, with no selection check
     * here.
     */
    public void depthPointEvent()
    {
        if(window instanceof CurveEditorWindow)
        {
            CurveEditorWindow curveEditorWindow = (CurveEditorWindow)window;
            curveEditorWindow.depthPoint();
        }
    }
    
    public void extendPointEvent()
    {
        if(window instanceof CurveEditorWindow)
        {
            CurveEditorWindow curveEditorWindow = (CurveEditorWindow)window;
            curveEditorWindow.extendCurve();
        }
    }
    
    public void notchIntersectionEvent()
    {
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
    
    /**
     * Shared by reloadControls and callers outside this class. It only writes text. A JTextField
     * fires its ActionListener on Enter, not on setText, so writing the value never sends it back
     * to the window.
     */
    public void setLength(double value)
    {
        // Null until init() has created the field.
        if(lengthTextFieldComponent != null)
        {
            // Concatenating with the empty string just yields the formatted text from roundThree.
            lengthTextFieldComponent.setText(""+roundThree(value));
        }
    }
    
    /**
     * Formats with at most three fraction digits and no trailing zeros, using DecimalFormat's
     * default half-even rounding: 5.12345 gives "5.123", and 2.0 gives "2". The decimal separator
     * is always a point, as the length field's parser reads it.
     */
    String roundThree(double x)
    {
        // Locale.ROOT symbols fix the decimal separator, and the "#" pattern has no grouping. So
        // 1234.5 gives "1234.5", never "1,234.5", and the Enter action can parse the text back.
        DecimalFormat df = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // The minimum fraction digits stay at 0, which is what drops trailing zeros, so 1.50 gives
        // "1.5".
        df.setMaximumFractionDigits(3);
        // A new formatter is made on each call, so no DecimalFormat instance is shared between
        // calls or threads.
        return df.format(x);
    }

}
