/*
 * Collects notching settings, keeps them in a shared properties file, and turns notch curves
 * parented to tube objects into flattened G-code. For arc tubes, exportArcTubeGCode straightens
 * each bent tube, carries its notch outlines along, lays each outline along +X at its developed
 * length, and unrolls it so the angle around the tube becomes Y and the cut depth becomes Z;
 * writeUnrolledNotchGCode then emits moves and enable/disable codes per part.
 * exportArcTubeGCodeNested repeats that per material, with nesting offsets, into one file, and
 * exportTubeGCode handles straight mesh tubes. Every export reads the Swing fields, so those must
 * be built first.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.Mesh;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.ui.UIUtilities;

import buoy.widget.BButton;
import buoy.widget.BDialog;
import buoy.widget.BOutline;
import buoy.widget.FormContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * An ExportTubeNotchGCode is used to export tube notch rollout data.
 */
public class ExportTubeNotchGCode extends BDialog
{
    /**
     * Parent window. It supplies the scene and the unit settings, and it gets updateImage and
     * updateTree calls when an arc export finishes.
     */
    private ADSWindow window;
    /**
     * Scene captured from the window at construction. Exports read its objects, scale, name and
     * directory, and debug curves are added to it. If the window later holds another scene, this
     * reference does not follow it.
     */
    private Scene scene;
    private BButton okButton, okButtonTest, cancelButton;
    private BButton inchToMMButton, mmToInchButton;
    
    /**
     * Chooses what OK runs. True gives per-part arc files followed by per-material nested files;
     * false gives exportTubeGCode.
     */
    private boolean isArc = false;

    Color lightBlue = new Color(100, 100, 255);
    
    /**
     * Settings shared by load and save. save first re-reads the file into this set so that keys
     * belonging to other features survive, then overwrites only this dialog's keys before writing
     * the whole set back.
     */
    private Properties prop = new Properties();

    /**
     * The "360 Degree Width" text. It is parsed at export time and passed as the width argument,
     * and both unroll methods re-read it to scale the circumference they use for seam inserts.
     */
    private JTextField jUnrollDistanceField;
    /**
     * Feed rate text. It is parsed as a double for the F words, and it is truncated to int where
     * the unroll methods assign it to each point's f.
     */
    private JTextField jFeedRateField; 
    /**
     * Rapid rate text, read the same way as the feed rate and used on raised and positioning
     * moves.
     */
    private JTextField jRapidRateField; 
    /**
     * Raw text written wherever cutting starts or resumes, followed by " P" and the pierce delay
     * text. It is not checked in any way.
     */
    private JTextField jEnableCodeField;
    /**
     * Copied verbatim after P in each enable line and never parsed, so whatever is typed ends up
     * in the G-code.
     */
    private JTextField jPierceDelayField;
    /**
     * Raw text written after a rising move and at the end of every notch block.
     */
    private JTextField jDisableCodeField;
    /**
     * Selects unrollAlignedNotchContinuous, a closed loop with revolution tracking, instead of
     * unrollAlignedNotch, where seam crossings become raised jumps.
     */
    private JCheckBox jContinuousModeCheck;
    /**
     * When selected, flattened and unrolled outlines are added to the scene as curves so they can
     * be inspected.
     */
    private JCheckBox jDebugMarkupCheck;
    /**
     * The stock, CNC capacity and fixture scrap lengths are used only as inputs to tube nesting in
     * exportArcTubeGCode.
     */
    private JTextField jStockLengthField; 
    private JTextField jCncCapacityLengthField;
    private JTextField jfixtureLengthField;

    /**
     * Builds every field with its default but shows nothing and never calls load, so saved
     * settings are not applied. Callers can then pick the unroll mode with setContinuous and call
     * the export methods directly. Both checkboxes start unselected here, whereas promptUI starts
     * with continuous mode selected.
     */
    public ExportTubeNotchGCode(ADSWindow parent)
    {
       this.window = parent;
       this.scene = window.getScene();

       ScaleSettings scaleSettings = new ScaleSettings(window);
       double exportInchScale = scaleSettings.getExportInchScaleValue();
       boolean markupIsDefault = false;
       
       jUnrollDistanceField = new JTextField( "5.5" );
       jFeedRateField = new JTextField( "50" );
       jRapidRateField = new JTextField( "60" );
       jEnableCodeField = new JTextField( "M4" );
       jPierceDelayField = new JTextField( "500" );
       jDisableCodeField = new JTextField( "M3" );
       jContinuousModeCheck = new JCheckBox( "" );
       jDebugMarkupCheck = new JCheckBox( "" );
       
       // Length defaults are given in inches and multiplied by the export inch scale. At a scale
       // of 1 the stock field reads 240.0, and at 2 it reads 480.0. Concatenating the double still
       // shows a whole number with a decimal part.
       double defaultStockLength = 240;
       defaultStockLength *= exportInchScale;
       jStockLengthField = new JTextField( "" + defaultStockLength );
       
       double defaultCapacityLength = 144;
       defaultCapacityLength *= exportInchScale;
       jCncCapacityLengthField = new JTextField( "" + defaultCapacityLength );
       
       double fixtureScrapLength = 6;
       fixtureScrapLength *= exportInchScale;
       jfixtureLengthField = new JTextField( "" + fixtureScrapLength );
    }

    /**
     * Modal dialog entry point. When the account licence index is neither 0 nor 3, promptUI runs
     * first and blocks in its own option pane, so any confirmed export has already finished before
     * this constructor continues. Index 0 or 3 only gets an information message and the account
     * form.
     */
    public ExportTubeNotchGCode(ADSWindow parent, boolean isArc)
    {
        super( parent, "ArcTube Notch GCode", true );
        
        this.window = parent;
        this.scene = window.getScene();
        this.isArc = isArc;

        
        Account account = new Account();
        int currLicense = account.getLicenseIndex();
        System.out.println( "currLicense: " + currLicense );
        if (currLicense != 0 && currLicense != 3)
        {            
            // promptUI creates the fields that every export reads and runs the export itself on
            // OK. The form container set below is created only after all of that has returned.
            promptUI();

            ScaleSettings scaleSettings = new ScaleSettings(window);
            String symbol = scaleSettings.getSymbol();
            String label = scaleSettings.getLabel();
            String exportLabel = scaleSettings.getExportLabel();
            double inchScale = scaleSettings.getInchScaleValue();
            double exportInchScale = scaleSettings.getExportInchScaleValue();

            FormContainer content = new FormContainer( 4, 12 );
            setContent( BOutline.createEmptyBorder( content, UIUtilities.getStandardDialogInsets() ) );

            int rowIndex = 0;

        }
        else
        {
            // Licence-refused path. The icon is loaded from a classpath resource, the message is
            // shown and the account form opens. No setting fields are built here, so they stay
            // null.
            ImageIcon iconImage = new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
            String infoMessage = "This feature requires one of the following product license: Manufacturing 1, Manufacturing 2, Unlocked.";
            JOptionPane.showMessageDialog( null, infoMessage, "Account License: ", JOptionPane.INFORMATION_MESSAGE, iconImage);
            account.displayForm();
        }

    }
    
    /**
     * Builds the settings form on an absolute-layout panel, loads saved values into it, shows it
     * in a modal confirm pane and, on OK, runs the export chosen by isArc. Each call replaces all
     * eleven field objects, so values and listeners from an earlier build are dropped.
     */
    public void promptUI()
    {
        JPanel panel = new JPanel();
        // With a null layout every child is placed by setBounds. The 390 pixel width covers the
        // label column (0 to 130), the field column (145 to 255) and the unit column from 260.
        panel.setSize( new Dimension( 330 + 60, 16 * 2 ) );
        panel.setLayout(null);

        ScaleSettings scaleSettings = new ScaleSettings(window);
        String symbol = scaleSettings.getSymbol();
        String label = scaleSettings.getLabel();
        String exportLabel = scaleSettings.getExportLabel();
        double inchScale = scaleSettings.getInchScaleValue();
        double exportInchScale = scaleSettings.getExportInchScaleValue();

        int labelWidth = 130;
        int fieldWidth = 110;
        int secondColX = 145;
        int thirdColX = 260;
                
        // Each row is 40 pixels tall and y advances by 40 per row, so the eleven rows span 0 to
        // 440.
        int y = 0;
        JLabel label0 = new JLabel("360 Degree Width:" );
        label0.setHorizontalAlignment( SwingConstants.RIGHT );
        label0.setFont(new Font("Arial", Font.BOLD,  11));
        label0.setBounds(0, y, labelWidth, 40);
        panel.add(label0);
        jUnrollDistanceField = new JTextField( "5.5" );
        jUnrollDistanceField.setBounds(secondColX, y, fieldWidth, 40);
        panel.add(jUnrollDistanceField);
        // Every key release rewrites the properties file. Partial text, such as an emptied field,
        // is saved exactly as typed and fails only when an export parses it.
        jUnrollDistanceField.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
                save();
            }
        });
        
        // The unit label comes from the export label of the scale settings, so it shows export
        // units rather than scene units.
        JLabel label1b = new JLabel( exportLabel );
        label1b.setBounds(thirdColX, y, 150, 40);
        label1b.setHorizontalAlignment(SwingConstants.LEFT);
        label1b.setFont(new Font("Arial", Font.PLAIN,  11));
        panel.add(label1b);
    

        y += 40;
        JLabel label1 = new JLabel("Feed Rate:" );
        label1.setHorizontalAlignment( SwingConstants.RIGHT );
        label1.setFont(new Font("Arial", Font.BOLD,  11));
        label1.setBounds(0, y, labelWidth, 40);
        panel.add(label1);
        jFeedRateField = new JTextField( "50" );
        jFeedRateField.setBounds(secondColX, y, fieldWidth, 40);
        panel.add(jFeedRateField);
        jFeedRateField.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
                save();
            }
        });
        
        // Rates are labelled per second in export units, and the number is written unchanged into
        // F words.
        JLabel label1b2 = new JLabel( exportLabel + "/second" );
        label1b2.setBounds(thirdColX, y, 150, 40);
        label1b2.setHorizontalAlignment(SwingConstants.LEFT);
        label1b2.setFont(new Font("Arial", Font.PLAIN,  11));
        panel.add(label1b2);
        
        y += 40;
        JLabel rapidRateLabel = new JLabel("Rapid Rate:" );
        rapidRateLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        rapidRateLabel.setFont(new Font("Arial", Font.BOLD,  11));
        rapidRateLabel.setBounds(0, y, labelWidth, 40);
        panel.add(rapidRateLabel);
        jRapidRateField = new JTextField( "60" );
        jRapidRateField.setBounds(secondColX, y, fieldWidth, 40);
        panel.add(jRapidRateField);
        jRapidRateField.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
                save();
            }
        });
        
        JLabel label1b3 = new JLabel( exportLabel + "/second" );
        label1b3.setBounds(thirdColX, y, 150, 40);
        label1b3.setHorizontalAlignment(SwingConstants.LEFT);
        label1b3.setFont(new Font("Arial", Font.PLAIN,  11));
        panel.add(label1b3);
        
        // Enable Code
        
        y += 40;
        JLabel enableLabel = new JLabel("Enable Code:" );
        enableLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        enableLabel.setFont(new Font("Arial", Font.BOLD,  11));
        enableLabel.setBounds(0, y, labelWidth, 40);
        panel.add(enableLabel);
        jEnableCodeField = new JTextField( "M4" );
        jEnableCodeField.setBounds(secondColX, y, fieldWidth, 40);
        panel.add(jEnableCodeField);
        
        jEnableCodeField.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
                save();
            }
        });
        
        y += 40;
        JLabel pierceDelayLabel = new JLabel("Pierce Delay: " );
        pierceDelayLabel.setBounds(0, y, labelWidth, 40);
        pierceDelayLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        pierceDelayLabel.setFont(new Font("Arial", Font.BOLD,  11));
        panel.add(pierceDelayLabel);
        jPierceDelayField = new JTextField( "500" );
        jPierceDelayField.setBounds(secondColX, y, fieldWidth, 40);
        panel.add(jPierceDelayField);
        
        jPierceDelayField.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
                save();
            }
        });
        
        y += 40;
        JLabel disableLabel = new JLabel("Disable Code: " );
        disableLabel.setBounds(0, y, labelWidth, 40);
        disableLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        disableLabel.setFont(new Font("Arial", Font.BOLD,  11));
        panel.add(disableLabel);
        jDisableCodeField = new JTextField( "M3" );
        jDisableCodeField.setBounds(secondColX, y, fieldWidth, 40);
        panel.add(jDisableCodeField);
        
        jDisableCodeField.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
                save();
            }
        });  
        
        y += 40;
        JLabel continuousModeLabel = new JLabel("Continuous Mode:" );
        continuousModeLabel.setBounds(0, y, labelWidth, 40);
        continuousModeLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        continuousModeLabel.setFont(new Font("Arial", Font.BOLD,  11));
        panel.add(continuousModeLabel);
        
        jContinuousModeCheck = new JCheckBox( "" );
        // Continuous mode starts selected before load runs; a saved "false" then clears it.
        jContinuousModeCheck.setSelected( true );
        jContinuousModeCheck.setBounds(secondColX, y, 50, 40);
        panel.add(jContinuousModeCheck);
        
        jContinuousModeCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
          });
        
        y += 40;
        JLabel debugMarkupLabel = new JLabel("Debug Markup:" );
        debugMarkupLabel.setBounds(0, y, labelWidth, 40);
        debugMarkupLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        debugMarkupLabel.setFont(new Font("Arial", Font.BOLD,  11));
        panel.add(debugMarkupLabel);
        jDebugMarkupCheck = new JCheckBox( "" );
        jDebugMarkupCheck.setBounds(secondColX, y, 50, 40);
        // Debug markup starts off, so by default no helper curves are added to the scene.
        jDebugMarkupCheck.setSelected( false );
        panel.add(jDebugMarkupCheck);
        jDebugMarkupCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
          });
        
        y += 40;
        JLabel stockLengthLabel = new JLabel("Stock Length:" );
        stockLengthLabel.setBounds(0, y, labelWidth, 40);
        stockLengthLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        stockLengthLabel.setFont(new Font("Arial", Font.BOLD,  11));
        panel.add(stockLengthLabel);
        double defaultStockLength = 240;
        defaultStockLength *= exportInchScale;
        jStockLengthField = new JTextField( "" + defaultStockLength );             // in inches by default
        jStockLengthField.setBounds(secondColX, y, fieldWidth, 40);
        panel.add(jStockLengthField);
        jStockLengthField.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
                save();
            }
        });
        
        JLabel label1b4 = new JLabel( exportLabel );
        label1b4.setBounds(thirdColX, y, 150, 40);
        label1b4.setHorizontalAlignment(SwingConstants.LEFT);
        label1b4.setFont(new Font("Arial", Font.PLAIN,  11));
        panel.add(label1b4);
        
        y += 40;
        JLabel cncCapacityLengthLabel = new JLabel("CNC Capacity Length:" );
        cncCapacityLengthLabel.setBounds(0, y, labelWidth, 40);
        cncCapacityLengthLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        cncCapacityLengthLabel.setFont(new Font("Arial", Font.BOLD,  11));
        panel.add(cncCapacityLengthLabel);
        double defaultCapacityLength = 144;
        defaultCapacityLength *= exportInchScale;
        jCncCapacityLengthField = new JTextField( "" + defaultCapacityLength );             // in inches by default
        jCncCapacityLengthField.setBounds(secondColX, y, fieldWidth, 40);
        panel.add(jCncCapacityLengthField);
        jCncCapacityLengthField.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
                save();
            }
        });
        
        JLabel label1b5 = new JLabel( exportLabel );
        label1b5.setBounds(thirdColX, y, 150, 40);
        label1b5.setHorizontalAlignment(SwingConstants.LEFT);
        label1b5.setFont(new Font("Arial", Font.PLAIN,  11));
        panel.add(label1b5);
        
        y += 40;
        JLabel fixtureLengthLabel = new JLabel("Fixture Scrap Length:" );
        fixtureLengthLabel.setBounds(0, y, labelWidth, 40);
        fixtureLengthLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        fixtureLengthLabel.setFont(new Font("Arial", Font.BOLD,  11));
        panel.add(fixtureLengthLabel);
        double fixtureScrapLength = 6;
        fixtureScrapLength *= exportInchScale;
        jfixtureLengthField = new JTextField( "" + fixtureScrapLength );             // in inches by default
        jfixtureLengthField.setBounds(secondColX, y, fieldWidth, 40);
        panel.add(jfixtureLengthField);
        jfixtureLengthField.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
                save();
            }
        });
        
        JLabel fixtureUnitsLabel = new JLabel( exportLabel );
        fixtureUnitsLabel.setBounds(thirdColX, y, 150, 40);
        fixtureUnitsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        fixtureUnitsLabel.setFont(new Font("Arial", Font.PLAIN,  11));
        panel.add(fixtureUnitsLabel);

        // UIManager defaults apply to the whole application. This minimum size therefore also
        // affects every later JOptionPane, including the licence and error messages.
        UIManager.put("OptionPane.minimumSize",new Dimension(430 + 60, 530));

        // load runs after all fields exist and before the pane is shown. Its setText and
        // setSelected calls fire no key or action events, so loading does not trigger save.
        load();
        
        ImageIcon iconImage = new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
        // Blocks until the user answers. The result equals OK_OPTION only for OK, so cancelling or
        // closing the pane exports nothing.
        int result = JOptionPane.showConfirmDialog( null, panel, "ArcTube Notch GCode", JOptionPane.OK_CANCEL_OPTION, JOptionPane.OK_CANCEL_OPTION, iconImage );

        // For arc tubes, individual files for all tubes come first,
        // then one combined file per material.
        if (result == JOptionPane.OK_OPTION)
        {
            if( isArc )
            {
                // individualFiles true with material -1 processes tubes of every material and
                // writes one file per part. A width that does not parse throws
                // NumberFormatException out of promptUI and out of the constructor.
                exportArcTubeGCode( getDouble( jUnrollDistanceField.getText() ), true, -1 );
                exportArcTubeGCodeNested( getDouble( jUnrollDistanceField.getText() ) );
            } else
           exportTubeGCode( getDouble( jUnrollDistanceField.getText() ) );
        }
    }

    /**
     * Runs the same export dispatch as the OK branch of promptUI, then disposes this dialog.
     */
    private void doOk()
    {
       if( isArc )
       {
           exportArcTubeGCode( getDouble( jUnrollDistanceField.getText() ), true, -1 );
           exportArcTubeGCodeNested( getDouble( jUnrollDistanceField.getText() ) );
       }
       else
        exportTubeGCode( getDouble( jUnrollDistanceField.getText() ) );
       
       dispose();
    }

    public void inchToMM()
    {

    }

    public void mmToInch()
    {

    }
    
    
    
    /**
     * Pairs a duplicate of the tube and a duplicate of one notch with its outline points. The
     * points first hold the notch laid along +X and scaled, and are then replaced by the unrolled
     * cutting path.
     */
    public class UnrolledNotch
    {
        ObjectInfo parent;
        ObjectInfo notch;
        
        Vector <Vec3> points = new Vector<Vec3>();
    }
    
    /**
     * Gathers each distinct non-negative material id among visible ArcObjects whose
     * isChildrenHiddenWhenHidden is false, in scene order. It then runs exportArcTubeGCode once
     * per id in nested mode, so each material gets one combined file. Example: tubes with ids 2,
     * -1, 2 and 5 give two runs, for 2 and then 5. With no such objects nothing is written.
     */
    public void exportArcTubeGCodeNested( double width )
    {
        Vector <ObjectInfo> sceneObjects = window.getScene().getObjects();
        Vector <Integer> materialsUsed = new Vector<Integer>();
        
        for( int i=0; i< sceneObjects.size(); i++ )
        {    
           ObjectInfo info = sceneObjects.elementAt( i );
           if( info.getObject() instanceof ArcObject && info.isVisible() && ! info.isChildrenHiddenWhenHidden() ) 
           {
                int material = info.getPhysicalMaterialId();
                if( ! materialsUsed.contains( material ) && material >= 0 )
                    materialsUsed.addElement(material );
           }
        }
        
        for( int i=0; i< materialsUsed.size(); i++ )
        {
            int material = materialsUsed.elementAt( i );
            exportArcTubeGCode( width, false, material );
        }

    }
    
    /**
     * exportArcTubeGCode
     * 
     * This method is used for printing out gcode for Arc files.
     */
    public HashMap<ObjectInfo, Vector<UnrolledNotch>> exportArcTubeGCode( double width, boolean individualFiles, int materialId )
    {
        // Returns a map from a duplicate of each processed tube to its unrolled notches. The steps
        // run in a fixed order: settings are read and the nested layout computed, then each
        // qualifying tube is straightened and its notches are flattened, unrolled and turned into
        // G-code. Only after that, in nested mode, are the per-tube texts joined into one file.
        // With individualFiles true, each tube's file is written as soon as that tube is
        // processed.
        LayoutModeling layout = new LayoutModeling();
        
        // Both flags are read from the checkboxes. The fields must therefore already exist, built
        // either by promptUI or by the one-argument constructor.
        boolean debugMode = jDebugMarkupCheck.isSelected();
        boolean continuousMode = jContinuousModeCheck.isSelected();
        
        // Scene scale, later multiplied by the export scale. The product is applied to the notch
        // points before unrolling. Example: a scene scale of 2 and an export scale of 0.5 give 1.
        double scale = scene.getScale();
        // Springback flag for segment lengths. It is reset to true for each object and cleared
        // only for pie-cut tubes.
        boolean radiusSpringback = true;
        
        // Materials are loaded only to name the nested file after the material's name, od and wall
        // fields.
        PhysicalMaterial materials = new PhysicalMaterial(window, window, window.getScene());
        materials.loadMaterials();

        double stockLength = 0;
        // getDouble throws NumberFormatException on blank or non-numeric text. That leaves this
        // method before any tube is processed or any file is written.
        stockLength = getDouble( jStockLengthField.getText() );
        
        double cncCapacityLength = 0;
        cncCapacityLength = getDouble( jCncCapacityLengthField.getText() );
        
        double fixtureScrapLength = 0;
        fixtureScrapLength = getDouble( jfixtureLengthField.getText() );
        
        TubeNesting nest = new TubeNesting( window );
        
        // Nesting runs in both modes, but the allocation is read only when individualFiles is
        // false. The material id and the false flag are passed straight to TubeNesting.
        Vector<TubeNesting.TubeSection> allocation = nest.nestTube( stockLength, cncCapacityLength, fixtureScrapLength, false, materialId );
        
        HashMap<Integer, String> objectGCode = new HashMap<Integer, String>();
        HashMap<Integer, Double> objectXOffset = new HashMap<Integer, Double>();
        String sceneGCode = "";
        // Nested mode only. Pieces in a section are laid end to end starting at X 0, so each
        // piece's offset is the sum of the lengths before it in that section. Example: pieces 30,
        // 45 and 20 get offsets 0, 30 and 75. Offsets are keyed by object id.
        for( int i=0; i< allocation.size() && ! individualFiles; i++ )
        {
             TubeNesting.TubeSection section = allocation.elementAt( i );
             double xOffset = 0;
             for( int j=0; j< section.pieces.size(); j++ )
             {
                  TubeNesting.TubePiece piece = section.pieces.elementAt( j );
                  objectXOffset.put( piece.info.getId(), xOffset );
                  xOffset += piece.length;
             }
        }
        
        ScaleSettings scaleSettings = new ScaleSettings(window);
        double exportScale = scaleSettings.getExportScaleValue();
        scale *= exportScale;
        
        boolean displayGCode = false;
        int selection[] = scene.getSelection();
        if( selection.length == 1 && individualFiles )
        {
        }
        
        int arcObjectCount = 0;
        HashMap<ObjectInfo, Vector<UnrolledNotch>> objectNotchData = new HashMap<ObjectInfo, Vector<UnrolledNotch>>();
        Vector <ObjectInfo> sceneObjects = scene.getObjects();
        for( int oi = 0; oi < sceneObjects.size(); oi++ )
        {
            // Each scene object is duplicated for processing, and its type is copied onto the
            // duplicate so the pie-cut test sees the scene object's type. Children are taken from
            // the scene object itself.
            ObjectInfo obj = sceneObjects.elementAt( oi ).duplicate();
            ObjectInfo originalInfo = sceneObjects.elementAt( oi );
            obj.setType( originalInfo.getType() );
           
            Vector <UnrolledNotch> unrolledPolygons = new Vector<UnrolledNotch>();
            boolean enabled = layout.isObjectEnabled( obj );
            
            radiusSpringback = true;
        
            boolean isPieCut = false;
            // Pie-cut tubes use segment lengths with springback off and the pie-cut flag on, both
            // here and in the G-code header.
            if( obj.getType() == ObjectType.PIE_CUT_TUBE )
            {
                isPieCut = true;
                radiusSpringback = false;
            }
            
            boolean materialTypeOk = false;
            // A material id of -1 accepts every tube; any other id processes only tubes with
            // exactly that id.
            if( materialId == -1 || materialId == obj.getPhysicalMaterialId() ) 
                 materialTypeOk = true;
            
            boolean isSelected = false;
            if( selection.length == 1 && obj.getId() != selection[ 0 ] + 1 )
            {
            }
                
            CoordinateSystem arcCS = layout.getCoords( obj ).duplicate();
            Mat4 outerTransMat4 = arcCS.duplicate().fromLocal();            
            ObjectInfo[] children = originalInfo.getChildren();
            // Only enabled tubes of the wanted material with at least one child are processed. A
            // tube whose children are all filtered out below still gets G-code with a header and
            // no notch blocks.
            if( children.length > 0 && enabled && materialTypeOk )
            {
                Object obj3d = obj.getObject();
                // The tube must also be an ArcObject, be visible and not be hidden by its parent.
                if (obj3d instanceof ArcObject && obj.isVisible() && ! obj.isHiddenByParent())
                {
                    ArcObject arc = (ArcObject)obj3d;
                    arcObjectCount++;
                    
                    Vector<Double> segmentAngles = arc.getSegmentBendAngles();
                    
                    // Developed lengths of the tube pieces. The code reads three entries per
                    // vertex-to-vertex segment: the sum of the first i*3 entries is taken as the
                    // length up to vertex i.
                    Vector<Double> arcSegmentLengths = arc.getArcSegmentLength( radiusSpringback, isPieCut );
                    Vector<Double> arcSegmentLengthsCurvatureCompensate = new Vector<Double>();
                    Vector<Double> arcSegmentLengthsUsed = new Vector<Double>();
                    Vector <UnrolledNotch> unrolledNotches = new Vector<UnrolledNotch>();
                    ObjectInfo objInfo = sceneObjects.elementAt( oi );
                    OrderFeatures orderFeatures = new OrderFeatures();
                    orderFeatures.orderArcTube( objInfo );

                    double lenTot = 0;
                    for( int o=0; o<arcSegmentLengths.size(); o++ )
                    {
                        double len = arcSegmentLengths.elementAt( o );
                        lenTot += len;
                    }
                    
                    // Straight offsets per segment. Entry i-1, when it exists, is subtracted from
                    // a notch's developed position on segment i.
                    Vector<Double> segmentOffsetsCompensate = arc.getArcSegmentStraightOffsets( radiusSpringback, isPieCut );
                    
                    for( int o=0; o<segmentOffsetsCompensate.size(); o++ )
                    {
                        double len = segmentOffsetsCompensate.elementAt( o );
                    }

                    CoordinateSystem coords = layout.getCoords( obj );
                    
                    
                    Mesh mesh = arc;
                    Vec3 verts[] = mesh.getVertexPositions();
                    Vec3 vertsOriginal[] = mesh.getVertexPositions();
                    
                    double segmentLengthAccumulation = 0;
                    double segmentLengthAccumulationPre = 0;   
                    double arcStartX = 0;
                    Vec3 firstArcPoint = null;
                    // The world position of the first tube vertex is the reference from which
                    // notches are ordered by distance. It stays null only for a tube with no
                    // vertices, and then no ordering distances are recorded.
                    if( verts.length > 0 )
                    {
                        Vec3 firstVert = new Vec3( verts[0] );
                        Mat4 mat4 = coords.duplicate().fromLocal();
                        mat4.transform( firstVert );
                        arcStartX = firstVert.x;
                        firstArcPoint = new Vec3( firstVert );
                    }
                    
                    HashMap <ObjectInfo, Double> notchDistanceOrder = new HashMap <ObjectInfo, Double>();
                    // Each position is copied before it is transformed to world space, so the Vec3
                    // objects returned by the mesh are not changed in place.
                    for( int i=0; i<verts.length; i++ )
                    {
                        Vec3 vertA = new Vec3( verts[i] );

                        Mat4 mat4 = coords.duplicate().fromLocal();
                        mat4.transform( vertA );

                        verts[i] = vertA;   
                        vertsOriginal[i] = new Vec3( vertA );  
                    }
                    
                    // One box per vertex-to-vertex segment, built in world space before
                    // straightening and grown by the tube radius, so a notch on that segment's
                    // wall has its centre inside. Box b covers vertices b and b+1.
                    Vector <brinetro.math.BoundingBox> segmentsBound = new Vector();
                    for( int i=1; i<verts.length; i++ )
                    {
                       Vec3 vertA = new Vec3( verts[i-1] );
                       Vec3 vertB = new Vec3( verts[i] );

                       BoundingBox segmentBounds = new BoundingBox( vertA.x, vertB.x, vertA.y, vertB.y, vertA.z, vertB.z );  
                       segmentBounds.expandMargin( arc.getTubeDiameter() / 2 );
                       segmentsBound.addElement( segmentBounds );
                    }
                    
                     // World-space points of each notch, keyed by the scene notch. The
                     // straightening pass replaces an entry each time it turns that notch.
                     HashMap <ObjectInfo, Vec3[]> notchVerts = new HashMap <ObjectInfo, Vec3[]>();
                    for( int ci = 0; ci < children.length; ci++ )
                    {
                        ObjectInfo childNotchInfo = children[ ci ];

                        // A notch is a Curve child that is not a mirror plane, is visible and is
                        // not hidden by a parent. The same test selects notches in every later
                        // loop.
                        if( childNotchInfo.getObject() instanceof brinetro.object.Curve  && ! (childNotchInfo.getObject() instanceof brinetro.object.MirrorPlaneObject) && childNotchInfo.isVisible() && ! childNotchInfo.isHiddenByParent() )
                        {
                            Curve childCurve = (Curve) childNotchInfo.getObject();

                            CoordinateSystem childNotchCS = layout.getCoords( childNotchInfo ).duplicate();
                            
                            Mesh childMesh = childCurve;
                            Vec3 childVerts[] = childMesh.getVertexPositions();
                            
                            for(int cv=0; cv<childVerts.length; cv++)
                            {
                                Vec3 childNotchVec = new Vec3( childVerts[ cv ] );
                                Mat4 childMat4 = childNotchCS.duplicate().fromLocal();
                                childMat4.transform( childNotchVec );
                                
                                childVerts[ cv ] = childNotchVec;
                            }
                            notchVerts.put( childNotchInfo, childVerts );
                            
                            // Straight-line distance from the first tube vertex to the centre of
                            // the notch's translated bounds, used later to sort notches.
                            if( firstArcPoint != null)
                            {
                                BoundingBox notchCenterBounds = childNotchInfo.getTranslatedBounds();
                                Vec3 notchCenter =  notchCenterBounds.getCenter();

                                double distToArcStart = firstArcPoint.distance( notchCenter );
                                notchDistanceOrder.put( childNotchInfo, distToArcStart );
                            }
                        }
                    }

                    // Straighten the tube bend by bend from the far end, carrying the notch points along with each segment.
                    HashMap <ObjectInfo, Integer> notchSegment = new HashMap <ObjectInfo, Integer>();
                    // Each step handles the bend at vertex i-1 between A→B and B→C. The angle
                    // between A−B and B−C is the bend, and C and every later vertex are turned by
                    // -angle about the axis (A−B)×(B−C) through B. Example: A (0,0,0), B (1,0,0)
                    // and C (1,1,0) give a bend of π/2 about +Z. Working from the far end, the
                    // vertices already straightened beyond C move rigidly with it.
                    for( int i=verts.length-1; i>= 2; i-- )
                    {
                        Vec3 vertA = new Vec3( verts[i-2] );
                        Vec3 vertB = new Vec3( verts[i-1] );
                        Vec3 vertC = new Vec3( verts[i] );
                        
                        Vec3 segmentNormal = new Vec3( vertA );
                        segmentNormal.subtract( vertB );
                        segmentNormal.normalize();
                        
                        Vec3 segmentNormal2 = new Vec3( vertB );
                        segmentNormal2.subtract( vertC );
                        segmentNormal2.normalize();
                        
                        double angle = segmentNormal.getAngle( segmentNormal2 );
                        
                        Vec3 perpendicular= segmentNormal.cross( segmentNormal2 );
                        perpendicular.normalize();
                        Vec3 newC = new Vec3( vertC );
                        newC.subtract( vertB );
                        Mat4 crossMat4 = Mat4.axisRotation( perpendicular, -angle );
                        crossMat4.transform( newC );
                        newC.add( vertB );
                        verts[i] = newC;
                        
                        // rotate all remaining vertices after current segment
                        for( int ff=i+1; ff<verts.length; ff++ )
                        {
                            Vec3 vertD = verts[ ff ];
                            Vec3 newD = new Vec3( vertD );
                            newD.subtract( vertB );
                            
                            crossMat4.transform( newD );
                            newD.add( vertB );
                            
                            verts[ ff ] = newD;
                        }
                        
                        // Notches move with the part of the tube being turned. The centre used
                        // here comes from the notch's scene bounds, not from its turned points, so
                        // it is compared against the boxes built before straightening, for segment
                        // B→C and every later segment.
                        for( int ci = 0; ci < children.length; ci++ )
                        {
                            ObjectInfo childNotchInfo = children[ ci ];

                            if( childNotchInfo.getObject() instanceof brinetro.object.Curve && ! (childNotchInfo.getObject() instanceof brinetro.object.MirrorPlaneObject) && childNotchInfo.isVisible() && ! childNotchInfo.isHiddenByParent() )
                            {
                                Curve childCurve = (Curve) childNotchInfo.getObject();

                                CoordinateSystem notchCS = layout.getCoords( childNotchInfo ).duplicate();

                                Vec3 childVerts[] = notchVerts.get( childNotchInfo );
                                BoundingBox notchCenterBounds = childNotchInfo.getTranslatedBounds();
                                Vec3 notchCenter =  notchCenterBounds.getCenter();
                                
                                Vec3 closestSegmentPoint = getClosestSegmentPoint( vertA, vertB, notchCenter );
                                
                                double closestToEndDist = closestSegmentPoint.distance( vertB );
                                
                                double currSectionDist = notchCenter.distance( vertB );
                                double currSegPos = segmentLengthAccumulation - closestToEndDist;
                                
                                boolean inBounds = false;
                                for( int b=i-1; b <segmentsBound.size(); b++ )
                                {
                                     BoundingBox bound = segmentsBound.elementAt( b );
                                     if( bound.contains( notchCenter ) )
                                         inBounds = true;
                                }
                                
                                if( inBounds )
                                {
                                     Vec3 va = new Vec3( vertA );
                                     Vec3 vb = new Vec3( vertB );
                                     Vec3 vn = new Vec3( notchCenter );
                                     va.subtract( vb );
                                     va.normalize();
                                     vn.subtract( vb );
                                     vn.normalize();
                                     double abnAng = va.getAngle( vn );
                                     abnAng = Math.PI - abnAng;
                                     abnAng = Math.toDegrees( abnAng );
                                     
                                     Vec3 vc = new Vec3( vertC );
                                     vc.subtract( vb );
                                     vc.normalize();
                                     double bcnAng = vc.getAngle( vn );
                                     bcnAng = Math.toDegrees( bcnAng );
                                     
                                     double abDist = vertA.distance( vertB );
                                     double bcDist = vertB.distance( vertC );
                                     
                                     double notchADist = notchCenter.distance( vertA );
                                     double notchCDist = notchCenter.distance( vertC );
                                     
                                     // aSide and cSide tell how much shorter the notch's distance
                                     // to A and to C is than each segment's length. The notch is
                                     // rejected when aSide is larger and at least one of them is
                                     // positive. Example: with both segments 10 long, a notch 2
                                     // from A and 12 from C gives 8 and -2 and is rejected; 12
                                     // from A and 3 from C gives -2 and 7 and is kept.
                                     double aSide = abDist - notchADist;
                                     double cSide = bcDist - notchCDist;
                                     
                                     if( aSide > cSide && (aSide > 0 || cSide > 0) )
                                         inBounds = false; // not this segment
                                }
                                
                                if( inBounds )
                                {
                                     Vector<Vec3> debugCurvePoints = new Vector<Vec3>();
                                     // The notch's current points get the same turn about B as
                                     // vertex C, so the outline stays attached to the segment it
                                     // sits on.
                                     for(int cv=0; cv<childVerts.length; cv++)
                                     {
                                          Vec3 childNotchVec = new Vec3( childVerts[ cv ] );
                                         
                                          Vec3 newP = new Vec3( childNotchVec );
                                          newP.subtract( vertB );
                                          
                                          crossMat4.transform( newP );
                                          newP.add( vertB );
                                          debugCurvePoints.addElement( newP );
                                     }
                                     
                                     Vec3 xCurvePoints[] = new Vec3[ debugCurvePoints.size() ];
                                     for( int cv=0; cv < debugCurvePoints.size(); cv++ )
                                     {
                                            Vec3 vec = debugCurvePoints.elementAt( cv );
                                            xCurvePoints[ cv ] = vec;
                                     }

                                     // Set Notch Points before unroll
                                     notchVerts.put( childNotchInfo, xCurvePoints );
                                     

                                     // Because i counts down, the first index recorded is the
                                     // highest one that turned the notch. The later pass places
                                     // the notch only on segment i-1→i, which is B→C at this step.
                                     if( notchSegment.get( childNotchInfo ) == null )
                                     {
                                          notchSegment.put( childNotchInfo, i );
                                     }

                                     if( firstArcPoint != null)
                                     {
                                         double distToArcStart = firstArcPoint.distance( notchCenter );
                                         notchDistanceOrder.put( childNotchInfo, distToArcStart );
                                     }
                                }
                            }
                        } 
                    }
                    
                    // Sorts notches by ascending distance from the first tube vertex.
                    // Collections.sort is stable, so equal distances keep the HashMap's iteration
                    // order.
                    Comparator<Map.Entry<ObjectInfo, Double>> valueComparator = new Comparator<Map.Entry<ObjectInfo, Double>>() {
                                  @Override
                                  public int compare(Map.Entry<ObjectInfo, Double> e1, Map.Entry<ObjectInfo, Double> e2) {
                                    Double v1 = e1.getValue();
                                    Double v2 = e2.getValue();
                                    return v1.compareTo(v2);
                                  }
                    };
                    
                    List<Map.Entry<ObjectInfo, Double> > listOfEntries = new ArrayList<>();
                    for (Map.Entry<ObjectInfo, Double> entry : notchDistanceOrder.entrySet())
                    {
                        listOfEntries.add(entry);
                    }
                    
                    Collections.sort( listOfEntries, valueComparator );
                    
                    LinkedHashMap<ObjectInfo, Double> sortedByValue = new LinkedHashMap<>(listOfEntries.size());
                    
                    for (Map.Entry<ObjectInfo, Double> entry : listOfEntries) 
                    {
                           sortedByValue.put(entry.getKey(), entry.getValue());
                    }
                    
                    int assignedSortedPolyOrder = 0;
                     
                     for(Map.Entry<ObjectInfo,Double> closeness : sortedByValue.entrySet()) 
                     {
                             ObjectInfo notch = closeness.getKey();
                             Double dist = closeness.getValue();
                             
                             notch.getCncPolyOrder();
                             
                             assignedSortedPolyOrder++;
                     }
                    
                    
                    
                    // Ids of notches already emitted. The ordering step below writes the sorted
                    // notches into the front of children while later slots keep their old entries,
                    // so a notch can appear twice in the array. This map also stops a notch whose
                    // centre lies in two overlapping boxes from being emitted twice.
                    HashMap<Integer, ObjectInfo> duplicateChildren = new HashMap<Integer, ObjectInfo>();
                    
                    // Second pass over the straightened vertices. Segment i runs from vertex i-1
                    // to vertex i, and each notch found on it is turned to lie along +X and moved
                    // to its developed position.
                    for( int i=1; i<verts.length; i++ )
                    {
                       Vec3 vertOrigin = new Vec3( verts[0] );
                       Vec3 vertA = new Vec3( verts[i-1] );
                       Vec3 vertB = new Vec3( verts[i] );
                       
                       // Box around the straightened segment, grown by the tube radius. A notch's
                       // centre must lie inside it for the notch to be placed on this segment.
                       BoundingBox segmentBounds = new BoundingBox( vertA.x, vertB.x, vertA.y, vertB.y, vertA.z, vertB.z );  
                       segmentBounds.expandMargin( arc.getTubeDiameter() / 2 );
                       
                       // Direction from B back to A; the notch is turned so that this direction
                       // lines up with +X.
                       Vec3 segmentNormal = new Vec3( vertA );
                       segmentNormal.subtract( vertB );
                       segmentNormal.normalize();
                       
                       Vec3 targetNormal = new Vec3( 1, 0, 0 );
                       segmentNormal.cross( targetNormal );
                       
                       double debugAngle = segmentNormal.getAngle( targetNormal );
                       
                       Vec3 segmentCenter = vertA.midPoint( vertB );
                       
                       double segSize = vertA.distance( vertB );
                       
                       double arcSegLengths = 0;
                       // Developed length up to vertex i (the first i*3 entries) and up to vertex
                       // i-1 (the first (i-1)*3 entries), each capped at the list size. Example:
                       // lengths 5, 1, 5, 6, 1, 6 with i = 2 give 24 and 11.
                       for( int j=0; j<i*3 && j < arcSegmentLengths.size(); j++ )
                       {
                           double l = arcSegmentLengths.elementAt( j );
                           arcSegLengths += l;
                       }
                       
                       segmentLengthAccumulation = arcSegLengths;
                       
                       double arcSegLengthsPre = 0;
                       for( int j=0; j<(i-1)*3 && j < arcSegmentLengths.size(); j++ )
                       {
                           double l = arcSegmentLengths.elementAt( j );
                           arcSegLengthsPre += l;
                       }
                       segmentLengthAccumulationPre = arcSegLengthsPre;
                       
                       // Compensation for this segment is entry i-1 of the straight offsets, or 0
                       // when the list is shorter than that.
                       double compensation = 0;
                       if( i > 0 && i <= segmentOffsetsCompensate.size() )
                       {
                            compensation = segmentOffsetsCompensate.elementAt( i-1 );
                       }
                       
                        // Get Ordered Children
                        ArrayList<ObjectInfo> orderedNotches = new ArrayList<ObjectInfo>();
                        // Collections.sort uses ObjectInfo's natural ordering, and the sorted
                        // notches overwrite children from index 0 onward. Example: if n1 sorts
                        // before n2, [plane, n2, n1] becomes [n1, n2, n1].
                        for( int ci = 0; ci < children.length; ci++ )
                        {
                            ObjectInfo childNotchInfo = children[ ci ];
                            if( childNotchInfo.getObject() instanceof brinetro.object.Curve && ! (childNotchInfo.getObject() instanceof brinetro.object.MirrorPlaneObject) && childNotchInfo.isVisible() && ! childNotchInfo.isHiddenByParent() )
                            {
                                orderedNotches.add( childNotchInfo );
                            }
                        }
                        
                        Collections.sort( orderedNotches );
                        for( int ci = 0; ci < orderedNotches.size(); ci++ )
                        {
                            ObjectInfo coi = orderedNotches.get( ci );
                            children[ ci ] = coi;
                        }
                        
                        double segmentOffsetDebug = 0;

                        for( int ci = 0; ci < children.length; ci++ )
                        {
                            ObjectInfo childNotchInfo = children[ ci ];
                            
                            boolean isDuplicate =  false;
                            if( duplicateChildren.containsKey( childNotchInfo.getId() ))
                                isDuplicate = true;
                            
                            // orient notch to be placed at origin
                            if( childNotchInfo.getObject() instanceof brinetro.object.Curve && ! (childNotchInfo.getObject() instanceof brinetro.object.MirrorPlaneObject) && childNotchInfo.isVisible() && ! childNotchInfo.isHiddenByParent() && ! isDuplicate)
                            {
                                Curve childCurve = (Curve) childNotchInfo.getObject();

                                CoordinateSystem notchCS = layout.getCoords( childNotchInfo ).duplicate();

                                Vec3 childVerts[] = notchVerts.get( childNotchInfo );
                                
                                Vec3 nVecs[] = notchVerts.get( childNotchInfo );
                                
                                // The centre is the midpoint of the straightened points' extent on
                                // each axis, not the scene bounds centre used in the first pass.
                                double minX = 999;
                                double maxX = -999;
                                double minY = 999;
                                double maxY = -999;
                                double minZ = 999;
                                double maxZ = -999;
                                for( int nv=0; nv<nVecs.length; nv++ )
                                {
                                    Vec3 notchVec = nVecs[ nv ];
                                    if( notchVec.x > maxX )
                                        maxX = notchVec.x;
                                    if( notchVec.x < minX )
                                        minX = notchVec.x;
                                    if( notchVec.y > maxY )
                                        maxY = notchVec.y;
                                    if( notchVec.y < minY )
                                        minY = notchVec.y;
                                    if( notchVec.z > maxZ )
                                        maxZ = notchVec.z;
                                    if( notchVec.z < minZ )
                                        minZ = notchVec.z;
                                }
                                
                                Vec3 notchCenter = new Vec3();
                                notchCenter.x = minX + ((maxX-minX) / 2);
                                notchCenter.y = minY + ((maxY-minY) / 2);
                                notchCenter.z = minZ + ((maxZ-minZ) / 2);
                                
                  
                                // Nearest of the evenly spaced samples along A→B to the notch
                                // centre.
                                Vec3 closestSegmentPoint = getClosestSegmentPoint( vertA, vertB, notchCenter );
                         
                                double closestToEndDist = closestSegmentPoint.distance( vertB );
                                double closestToStartDist = closestSegmentPoint.distance( vertA );
                                
                                double currSegPos = segmentLengthAccumulation - closestToEndDist;

                                // Developed position of the notch centre: the length up to vertex
                                // i-1, plus how far the nearest sample lies from A, minus the
                                // segment compensation. Example: 11 + 3 − 1.5 = 12.5.
                                currSegPos = segmentLengthAccumulationPre + closestToStartDist;
                                
                                currSegPos -= compensation;

                                boolean inBoundsByAngle = true;
                                 
                                // A notch that was given a segment during straightening is placed
                                // only on that segment. A notch never given one may go on any
                                // segment whose box holds its centre.
                                Integer notchSectionId = (Integer) notchSegment.get( childNotchInfo );
                                if( notchSectionId != null && notchSectionId != i )
                                    inBoundsByAngle = false;
                                
                                if( segmentBounds.contains( notchCenter ) && inBoundsByAngle )
                                {
                                     Vector<Vec3> debugCurvePoints = new Vector<Vec3>();
                                     
                                     for(int cv=0; cv<childVerts.length; cv++)
                                     {
                                          Vec3 childNotchVec = new Vec3( childVerts[ cv ] );
                                          // Make the closest centreline point the origin, then
                                          // turn the point about segmentNormal × X by the angle
                                          // between those two directions; about Z when that cross
                                          // is zero, so a tube along +X is turned end for end.
                                          childNotchVec.subtract( new Vec3( closestSegmentPoint ) );

                                          double angle = segmentNormal.getAngle( targetNormal );

                                          Vec3 cross = segmentNormal.cross( targetNormal );
                                          cross.normalize();
                                          if( cross.length() == 0 )
                                              cross = Vec3.vz();


                                          Mat4 notchRotation = Mat4.axisRotation( cross, angle );
                                          notchRotation.transform( childNotchVec );
                                          
                                          Vec3 xOriginalVec = new Vec3( childNotchVec );
                                          // After the turn, x is the offset along the segment.
                                          // Subtracting currSegPos, scaling and the later sign
                                          // flip give scale × (currSegPos − x′). Example:
                                          // currSegPos 12.5, x′ −0.5 and scale 1 give 13.0.
                                          childNotchVec.x -= currSegPos;

                                          // y and z are scaled by the same factor, so for a
                                          // positive scale the angle that the unroll later reads
                                          // from them does not change.
                                          childNotchVec.scale(scale);
                                          
                                          debugCurvePoints.addElement( childNotchVec );
                                     }
                                     
                                     double minX1 =  99999;
                                     double maxX1 = -99999;
                                     for(int r=0; r<debugCurvePoints.size(); r++ )
                                     {
                                          Vec3 v = debugCurvePoints.elementAt( r );

                                          if( v.x < minX1 )
                                             minX1 = v.x;
                                          if( v.x > maxX1 )
                                             maxX1 = v.x;
                                     }
                                     
                                     // flip all x values for unroll operation.
                                     for(int r=0; r<debugCurvePoints.size(); r++ )
                                     {
                                          Vec3 v = debugCurvePoints.elementAt( r );

                                          v.x = -v.x;
                                     }
                                   
                                    UnrolledNotch notchContainer = new UnrolledNotch();
                                    notchContainer.parent = obj.duplicate();
                                    notchContainer.notch = childNotchInfo.duplicate();
                                    notchContainer.points = debugCurvePoints;

                                    unrolledNotches.addElement( notchContainer );
                                    
                                    // The id is recorded only after emission, so a notch rejected
                                    // on one segment can still be emitted on a later one.
                                    duplicateChildren.put( childNotchInfo.getId(), childNotchInfo );
                                    
                                    if( scene != null )
                                    {
                                         Vec3 curvePointArray[] = new Vec3[ debugCurvePoints.size() ];
                                         float[] smoothness = new float[ debugCurvePoints.size() ];
                                         for( int dd=0; dd < debugCurvePoints.size(); dd++ )
                                         {
                                                curvePointArray[ dd ] = new Vec3( debugCurvePoints.elementAt( dd ) );
                                                smoothness[ dd ] = 0;
                                         }
                                         // In debug mode each flattened notch, before unrolling,
                                         // is added to the scene as a curve named with the segment
                                         // index and the notch name.
                                         if( debugMode )
                                         {
                                             Curve debugLine = new Curve(curvePointArray, smoothness, 0, true);
                                             scene.addObject(debugLine, new CoordinateSystem(), "Debug " + i + " " + childNotchInfo.getName(), null);
                                         }
                                    }
                                }
                            }
                        } 
                    }
                    
                    for( int a=0; a<unrolledNotches.size(); a++ )
                    {
                        UnrolledNotch notchContainer = unrolledNotches.elementAt( a );
                        
                        // Cutting points get this cut depth as y. tipSize is added to it only on
                        // the non-continuous path and is zero here.
                        double cutDepth = .100;
                        double tipSize =0.0;
                        String notchName = notchContainer.notch.getName();
                        Vector <Vec3> unrolled;
                        // The radius passed is half the unscaled tube diameter, while the points
                        // are already scaled. The name suffix joins the scene index and the notch
                        // name, which label the debug curves and point comments.
                        if( continuousMode )
                             unrolled = unrollAlignedNotchContinuous( notchContainer.points, width, arc.getTubeDiameter() / 2, cutDepth, "-" + oi + "_"+notchName, debugMode);
                        else
                             unrolled = unrollAlignedNotch( notchContainer.points, width, arc.getTubeDiameter() / 2, cutDepth + tipSize, "-" + oi + "_"+notchName, debugMode);
                        
                        notchContainer.points = unrolled;
                        unrolledPolygons.addElement( notchContainer );
                    }
                    
                    // The nested offset comes from the piece allocation. A tube that is not in it,
                    // or any tube in per-part mode, gets 0.
                    double xOffset = 0;
                    if( objectXOffset.containsKey( obj.getId() ))
                        xOffset = objectXOffset.get( obj.getId() );
                    
                    // In per-part mode this call also writes the file. displayGCode is false here,
                    // so no viewer opens.
                    String gc = writeUnrolledNotchGCode( unrolledPolygons, obj.getName(), displayGCode, obj, xOffset, individualFiles  );
                    // The text is kept by id for the nested join below. The returned map is keyed
                    // by the tube's duplicate, not by the scene object.
                    objectGCode.put( obj.getId(), gc );
                    objectNotchData.put( obj, unrolledPolygons );
                    
                    
                }
            }
           
        }
        
        // Nested join. Each section gets a header with its 1-based number and rounded length, then
        // each piece's text in allocation order, or an error note for a piece that produced none.
        // Each section ends with an M0 pause line.
        if( ! individualFiles && materialId > -1 )
        {
            for( int i=0; i< allocation.size(); i++ )
            {
                 TubeNesting.TubeSection section = allocation.elementAt( i );
                 sceneGCode += ("; Section: " + (i+1) + " Length: " + window.getScene().roundThree( section.length ) + " \n\n");
                 double xOffset = 0;
                 for( int j=0; j< section.pieces.size(); j++ )
                 {
                     TubeNesting.TubePiece piece = section.pieces.elementAt( j );
                     sceneGCode += ("; Part: " + piece.info.getName() + "\n\n" );
                     String objGCode = objectGCode.get( piece.info.getId() );
                     if( objGCode != null )
                     {
                          sceneGCode += (objGCode + "\n\n");
                     }
                     else
                          sceneGCode += ("; Error: Could not generate GCode for " + piece.info.getName() + "\n\n" );
                 }
                 sceneGCode += ( "\n" );
                 sceneGCode += ( "M0 S120 \n; Pause to reload material. \n\n" );
            }

            // Any exception in this block is caught and shown to the user, and then neither the
            // file nor the success sound results.
            try {  
                // The scene name up to its first ".ads" names both the folder and the file.
                // Folders are created one level at a time because File.mkdir does not create
                // missing parents.
                String fileName = scene.getName();

                int extensionPos = fileName.indexOf( ".ads" );
                if( extensionPos != -1 )
                    fileName = fileName.substring( 0, extensionPos );
                String dir = scene.getDirectory() + System.getProperty("file.separator") + fileName;

                File dirFile;
                dirFile = new File( dir );
                if( ! dirFile.exists() )
                    dirFile.mkdir();

                dir = scene.getDirectory() + System.getProperty("file.separator") + fileName + System.getProperty("file.separator") + "tubenesting";
                dirFile = new File( dir );
                if( ! dirFile.exists() )
                    dirFile.mkdir();

                dir = scene.getDirectory() + System.getProperty("file.separator") + fileName + System.getProperty("file.separator") + "tubenesting" + System.getProperty("file.separator") + "parts";
                dirFile = new File( dir );
                if( ! dirFile.exists() )
                    dirFile.mkdir();

                String gcodeFile = dir + System.getProperty("file.separator") +  fileName + "";
                
                if( materialId != -1 )
                {
                    PhysicalMaterial.MaterialContainer mc = materials.getMaterialById( materialId );
                    // The file name joins the scene name, the material's name, od and wall with
                    // underscores. PrintWriter replaces any existing file of that name.
                    gcodeFile +=  "_" + mc.name + "_" +  mc.od + "_" + mc.wall;
                    gcodeFile += ".gcode";
                    PrintWriter writer = new PrintWriter(gcodeFile, "UTF-8");
                    writer.println( sceneGCode );
                    writer.close(); 
                    // The success sound plays only once the file has been written and closed
                    // without an exception.
                    Sound.playSound("success.wav");  
                }
                
            } catch (Exception e) {
                JOptionPane.showMessageDialog( null, "Nested GCode not written. Error: " + e.toString(), "ArcTube Notch GCode", JOptionPane.ERROR_MESSAGE );
            }
        }
        
        // Refreshes the view and the object tree so that debug curves added during the export
        // appear.
        if( window != null )
        {
            window.updateImage();
            window.updateTree();
        }
        
        return objectNotchData;
    }
    
    /**
     * Standalone form of the side test used while straightening. It returns false when aSide
     * exceeds cSide with at least one of them positive, returns true otherwise, and prints both
     * values.
     */
    public boolean inBoundsByAngle( Vec3 vertA, Vec3 vertB, Vec3 vertC, Vec3 notchCenter )
    {
        boolean inBounds = true;
        
        Vec3 va = new Vec3( vertA );
        Vec3 vb = new Vec3( vertB );
        Vec3 vn = new Vec3( notchCenter );
        va.subtract( vb );
        va.normalize();
        vn.subtract( vb );
        vn.normalize();
        double abnAng = va.getAngle( vn );
        abnAng = Math.PI - abnAng;
        abnAng = Math.toDegrees( abnAng );

        Vec3 vc = new Vec3( vertC );
        vc.subtract( vb );
        vc.normalize();
        double bcnAng = vc.getAngle( vn );
        bcnAng = Math.toDegrees( bcnAng );

        double abDist = vertA.distance( vertB );
        double bcDist = vertB.distance( vertC );

        double notchADist = notchCenter.distance( vertA );
        double notchCDist = notchCenter.distance( vertC );

        double aSide = abDist - notchADist;
        double cSide = bcDist - notchCDist;
        
        System.out.println( "     --- aSide: " + aSide + "  -  cSide: " + cSide );
        if( aSide > cSide && (aSide > 0 || cSide > 0) )
            inBounds = false; // not this segment
        
        return inBounds;
    }
    
    /**
     * Adds a two-point curve to the scene for inspection. The given points are put into the curve
     * array directly, without copying.
     */
    public void addDebugLine( String name, Vec3 a, Vec3 b)
    {
         Vec3 curvePointArray[] = new Vec3[ 2 ];
         float[] smoothness = new float[ 2 ];

         curvePointArray[ 0 ] = a;
         curvePointArray[ 1 ] = b;
         smoothness[ 0 ] = 0;
         smoothness[ 1 ] = 0;

         Curve debugLine = new Curve(curvePointArray, smoothness, 0, true);
         scene.addObject(debugLine, new CoordinateSystem(), "" + name, null);
    }

    /**
     * unrollAlignedNotch
     * 
     * Unrolls notch points around the tube into a flat polygon, inserting
     * raised moves where the outline jumps across the seam.
     */
   
    public Vector<Vec3> unrollAlignedNotch( Vector<Vec3> notchPoints, double width, double radius, double cutDepth, String name, boolean debugMode )
    {    
        // Works on copies of the points, so the caller's vectors are not changed. The returned
        // path holds these copies plus the inserted moves.
        Vec3 verts[] = new Vec3[ notchPoints.size() ];
        for( int i=0; i<notchPoints.size(); i++ )
        {
            verts[ i ] = new Vec3( notchPoints.elementAt( i ) );
        }
        
        boolean localDebug =  true;

        // The circumference used for seam inserts is 2πr times the width field, read here rather
        // than taken from the width argument. Example: r 1 and a width of 5.5 give about 34.56.
        double circumference = 2 * Math.PI * radius;
        
        // Offsets for 3D objects.   like arc tube.
        double centreX = 0;
        double centreY = 0;
        double centreZ = 0;
        
        double scale = 1;
        
        // The rates are truncated to int and assigned to each point's f. writeUnrolledNotchGCode
        // never reads f and takes its F words from the fields.
        int fastRate = (int) getDouble( jRapidRateField.getText() );
        int slowRate = (int) getDouble( jFeedRateField.getText() );
        
        double widthDist = getDouble( jUnrollDistanceField.getText() );
        
        circumference *= widthDist;
        
        // Chord lengths between consecutive input points before unrolling; the last slot stays 0.
        // They are the yardstick for spotting seam jumps.
        double[] vertDistances = new double[ verts.length ];
       
        // analize current shape to know if gap needs to be added.
        for( int v=0; v < verts.length-1; v++ )
        {
            Vec3 vertA = verts[ v ];
            Vec3 vertB = verts[ v + 1 ];
            double distance =  vertA.distance( vertB );
            vertDistances[ v ] = distance;
        }
        
        double unrolledFirstToLast =  verts[ 0 ].distance( verts[ verts.length-1 ] );
        
        boolean drillLowered = false;
        double drillLowerDistance = 0;
        Vec3 vec0 = null;
        Vec3 vec1 = null;

        Vector<Vec3> polygon = new Vector<Vec3>();

        int v = 0;
        // Each point is unrolled in place. The degrees from scene.getAngle for (z, y) become z =
        // angle/360 × width, y is set to the cut depth, and x is kept. Example: 90° with a width
        // of 5.5 gives z 1.375. The first point gets the rapid rate.
        for( Vec3 vert : verts )
        {
            double angle = scene.getAngle(vert.z - centreZ, vert.y - centreY);

            vert.z = angle / 360 * width;

            vert.y = cutDepth;

            vert.x *= scale;
            vert.y *= scale;
            vert.z *= scale;

            vert.f = slowRate;
            
            if( v == 0 )
                vert.f = fastRate;
            
            boolean splitPoly = false;
            // A step that unrolls to more than six times its original chord is taken as a jump
            // across the seam. Example: points 0.1 apart at 359° and 1°, with a width of 5.5,
            // unroll 5.47 apart, well over 0.6. The path then rises 0.5 at the previous point (c),
            // crosses raised to above the current point (d) and drops onto it. A jump toward lower
            // z first repeats the previous point (b).
            if( v > 0 )
            {
                Vec3 previousVert = verts[ v - 1 ];
                Vec3 currVert = verts[ v ];
                Vec3 secondPrevVert = null;
                if( v > 1 )
                   secondPrevVert = verts[ v - 2 ];
                
                double distance = currVert.distance( previousVert );
                double unrolledDistance = vertDistances[ v-1 ];
                if( distance > unrolledDistance * 6 )
                {
                    // gap found
                    if( vert.z > previousVert.z )
                    {
                        Vec3 connectSplitInsert = new Vec3( vert.x, vert.y, -circumference + vert.z);
                        connectSplitInsert.comment = "a";
                        connectSplitInsert.f = 40;
                    }
                    else
                    {
                        // End section
                        Vec3 connectSecondInsert = new Vec3( previousVert.x, previousVert.y, previousVert.z);
                        connectSecondInsert.comment = "b";
                        polygon.addElement( connectSecondInsert );
                        
                        // Begin section
                        double split = 0;
                        split = circumference - vert.z;       
                                    
                        Vec3 connectSplitInsert = new Vec3( vert.x, vert.y, vert.z + split );
                        connectSplitInsert.comment = "b2";
                    }

                    drillLowered = false;
                    drillLowerDistance = 0.5;
                    splitPoly = true;
                    Vec3 vertInsert = new Vec3( previousVert.x, previousVert.y + drillLowerDistance, previousVert.z);
                    vertInsert.f = fastRate;
                    vertInsert.comment = "c";
                    polygon.addElement( vertInsert );

                    drillLowered = false;
                    drillLowerDistance = 0.5;
                    Vec3 vertInsertUp = new Vec3( vert.x, vert.y + drillLowerDistance, vert.z);
                    vertInsertUp.comment = "d";
                    vertInsertUp.f = fastRate;
                    polygon.addElement( vertInsertUp );

                    drillLowered = true;
                    drillLowerDistance = 0;
                }
            }

            vert.comment = "-";
            polygon.addElement( vert );

            // The start is followed by a copy of itself at the cut depth, at feed rate and
            // labelled with the name. vec0 and vec1 keep the start and that copy for closing the
            // path.
            if( v == 0 )
            {
                drillLowered = true;
                drillLowerDistance = 0;

                double y = cutDepth * scale;

                Vec3 vertInsert = new Vec3( vert.x, y + drillLowerDistance, vert.z);
                vertInsert.f = slowRate;

                vertInsert.comment = "zero " + name;

                polygon.addElement( vertInsert );
                
                vec0 = vert;
                vec1 = vertInsert;

            }

            // At the last point, when it ends within six times the last chord of the start copy,
            // the path closes back to the start copy at feed (L3) and then the start at rapid
            // (L4). Otherwise a point 0.5 above the start (L2 gap) is added only when the
            // last-to-start distance is at most six times the original first-to-last distance.
            if( v == verts.length -1 )
            {
                Vec3 currVert = vert;
                Vec3 previousVert = verts[ v - 1 ];
                
                double distance = currVert.distance( previousVert );
                double prevSegmentDistance = distance;
                distance = vec1.distance( currVert );
                double unrolledDistance = vertDistances[ v-1 ];

                if( distance > unrolledDistance * 6 )
                {
                    drillLowered = false;
                    drillLowerDistance = 0.5;
                    splitPoly = true;

                    double nextDist =  currVert.distance( vec0 );
                    System.out.println( " --  unrolledFirstToLast " + unrolledFirstToLast + " nextDist " + nextDist );
                    if( nextDist > unrolledFirstToLast * 6 )
                    {
                        Vec3 insertX = new Vec3( vec0.x, vec0.y, vec0.z, fastRate );
                        insertX.comment = "L1_X_1 gap";
                        
                        insertX = new Vec3( vec0.x, vec0.y + drillLowerDistance, vec0.z, fastRate );
                        insertX.comment = "L1_X_2 gap";
                    }
                    else
                    {
                        Vec3 vertInsert = new Vec3( vec0.x, vec0.y, vec0.z);
                        vertInsert.f = fastRate;
                        vertInsert.comment = "L1 gap";
                        
                        Vec3 insert = new Vec3( vec0.x, vec0.y + drillLowerDistance, vec0.z, fastRate );  
                        insert.comment = "L2 gap";
                        polygon.addElement( insert );
                    }
                    
                    Vec3 insert = new Vec3( vec0.x, vec0.y, vec0.z, fastRate );  
                    insert.comment = "L2 gap";
                }
                else
                {
                    Vec3 insetVec = new Vec3( vec1.x, vec1.y, vec1.z, slowRate );
                    insetVec.comment = "L3 close";
                    polygon.addElement( insetVec );
                    
                    Vec3 insetVec2 = new Vec3( vec0.x, vec0.y, vec0.z, fastRate );
                    insetVec2.comment = "L4 close";
                    polygon.addElement( insetVec2 );
                }
                
                Vec3 insetVec = new Vec3( vec0.x, vec0.y, vec0.z, fastRate );
                insetVec.comment = "L4";
            }

            v++;
        }
        
        Vec3 curvePointArray[] = new Vec3[ polygon.size() ];
        float[] smoothness = new float[ polygon.size() ];
        for( int dd=0; dd < polygon.size(); dd++ )
        {
               curvePointArray[ dd ] = polygon.elementAt( dd ) ;
               smoothness[ dd ] = 0;
        }

        Curve debugLine = new Curve(curvePointArray, smoothness, 0, true);
        // The unrolled path is added to the scene as a curve only in debug mode.
        if( debugMode )
            scene.addObject( debugLine, new CoordinateSystem(), "UNROLLED * " + name, null );
        
        int insertAtPos = 0;
        boolean insertAtEnd = false;

        return polygon;
    }
    
    
     /**
     * unrollAlignedNotchContinuous
     * 
     * Unrolls a closed notch outline as one continuous path, tracking
     * revolutions so the unrolled outline stays connected across the seam.
     */
   
    public Vector<Vec3> unrollAlignedNotchContinuous( Vector<Vec3> notchPoints, double width, double radius, double cutDepth, String name, boolean debugMode )
    {    
        // One slot more than the input: the first point is repeated at the end so the unrolled
        // path returns to its start.
        Vec3 verts[] = new Vec3[ notchPoints.size() + 1 ];
        for( int i=0; i<notchPoints.size(); i++ )
        {
            verts[ i ] = new Vec3( notchPoints.elementAt( i ) );
        }
        
        verts[ notchPoints.size() ] = new Vec3( notchPoints.elementAt( 0 ) );
        
        boolean localDebug =  true;

        double circumference = 2 * Math.PI * radius;
        
        // Offsets for 3D objects.   like arc tube.
        double centreX = 0;
        double centreY = 0;
        double centreZ = 0;
        
        double scale = 1;
        
        int fastRate = (int) getDouble( jRapidRateField.getText() );
        int slowRate = (int) getDouble( jFeedRateField.getText() );
        
        double widthDist = getDouble( jUnrollDistanceField.getText() );
        
        circumference *= widthDist;
        
        boolean drillLowered = false;
        double drillLowerDistance = 0;
        Vec3 vec0 = null;
        Vec3 vec1 = null;

        Vector<Vec3> polygon = new Vector<Vec3>();

        // Counts seam crossings, meaning steps whose angle changes by more than 180°. Landing
        // above 180° (5° to 355°) decrements the count and landing below it increments; z is then
        // shifted by +width at revolution 1 and −width at −1. Example: width 5.5 with 355° then 5°
        // gives z 5.42 and 0.08, and the second becomes 5.58, so the path stays connected.
        int revolution = 0;
        double prevAngle = -1;
        int v = 0;
      
        for( Vec3 vert : verts )
        {
            double angle = scene.getAngle(vert.z - centreZ, vert.y - centreY);

            vert.z = angle / 360 * width;
            vert.y = cutDepth;
           
            if( v > 0 )
            {
                double rotationChange = Math.abs( angle - prevAngle );

                if( rotationChange > 180 )
                {
                    if( angle > 180 )
                        revolution--;
                    if( angle < 180 )
                        revolution++;
                }
            }
            prevAngle = angle;

            vert.x *= scale;
            vert.y *= scale;
            vert.z *= scale;

            vert.f = slowRate; 
            
            if( v == 0 )
                vert.f = fastRate;
            
            // The path starts 0.5 above the first point, labelled with the name, then drops to the
            // cut depth ("activate"). The first point itself is not added again.
            if( v == 0 )
            {
                drillLowered = true;
                drillLowerDistance = 0.5;

                double y = cutDepth * scale;

                Vec3 vertInsert = new Vec3( vert.x, y + drillLowerDistance, vert.z);
                vertInsert.f = slowRate;

                vertInsert.comment = "  " + name;

                polygon.addElement( vertInsert );
                
                vec0 = vert;
                vec1 = vertInsert;
                
                
                 drillLowerDistance = 0;
                 Vec3 vertInsertLow = new Vec3( vert.x, y + drillLowerDistance, vert.z);
                 vertInsertLow.comment = " activate ";
                 polygon.addElement( vertInsertLow );
            }
            
            
            // Every later point is added in order, after the revolution shift, with its index in
            // the comment.
            if( v != 0 )
            {
                Vec3 previousVert = verts[ v - 1 ];
                
                if( revolution == 1 )
                    vert.z += width;
                
                if( revolution == -1)
                    vert.z -= width;
                
                vert.comment = "- " + v;

                polygon.addElement( vert );
                
                verts[ v ] = vert;
            }

            // The closing copy of the first point is followed by a rise of 0.5 ("done"), so the
            // path ends raised.
            if( v == verts.length -1 )
            {
                double y = cutDepth * scale;
                vert = verts[ v ]; 
                drillLowerDistance = .5;
                
                Vec3 vertInsert = new Vec3( vert.x, y + drillLowerDistance, vert.z);
                vertInsert.comment = " done ";
                polygon.addElement( vertInsert );
            }
            
            v++;
        }
        
        Vec3 curvePointArray[] = new Vec3[ polygon.size() ];
        float[] smoothness = new float[ polygon.size() ];
        for( int dd=0; dd < polygon.size(); dd++ )
        {
               curvePointArray[ dd ] = polygon.elementAt( dd ) ; 
               smoothness[ dd ] = 0;
        }

        Curve debugLine = new Curve(curvePointArray, smoothness, 0, true);
        if( debugMode )
            scene.addObject( debugLine, new CoordinateSystem(), "UNROLLED * " + name, null );
        
        int insertAtPos = 0;
        boolean insertAtEnd = false;

        return polygon;
    }
    
    /**
     * Builds the G-code text for one tube and, in per-part mode, writes it to
     * tubenotches/parts/<name>.gcode under the scene folder. Unrolled z becomes Y and unrolled y
     * becomes Z, and xOffset is added to every X so that nested parts sit along the stock.
     */
    public String writeUnrolledNotchGCode( Vector <UnrolledNotch> unrolledPolygons, String name, boolean displayGCode, ObjectInfo arcOI, double xOffset, boolean individualFiles )
    {
        String gcode = "";
        boolean writeFile = true;
        
        double widthScale = 1;
        // Offsets for 3D objects.   like arc tube.
        double centreX = 0;
        double centreY = 0;
        double centreZ = 0;
        
        double boundsMinX = 9999;
        double boundsMaxX = -9999;
        double boundsMinY = 9999;
        double boundsMaxY = -9999;
        double boundsMinZ = 9999;
        double boundsMaxZ = -9999;
               
        
        double minX = 9999;
        double minY = 9999;
        double minZ = 9999;
        double maxX = -9999;
        double maxY = -9999;
        double maxZ = -9999;
        
        // The enable, pierce delay and disable texts are copied as typed into every notch block.
        String enableCode = jEnableCodeField.getText();
        String pierceDelayString = jPierceDelayField.getText();
        String disableCode = jDisableCodeField.getText();
        
        double feedRate = getDouble( jFeedRateField.getText() );
        double speedRate = getDouble( jRapidRateField.getText() );
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy");
        String date = sdf.format( new Date() );
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss");  
        LocalDateTime now = LocalDateTime.now();
        
        ScaleSettings scaleSettings = new ScaleSettings(window);
        String unitSymbol = scaleSettings.getSymbol();
      
        // Header lines are ';' comments: fixed title lines, the scene file, the part, then the
        // day/month/year and the time of export.
        gcode += ( "; Sample Works Ltd.\n" );
        gcode += ( "; Arc Tube Notcher\n" );
        gcode += ( "; File Name: " + scene.getName() + "\n" );
        gcode += ( "; Part: " + name + "\n" );  
        gcode += ( "; Date: " + date + "\n" );
        gcode += ( "; Time " + dtf.format(now) + "\n" );
        
        // For an ArcObject the header adds the diameter, wall, total length and every developed
        // segment length, rounded to three places with the unit symbol. Springback is on unless
        // the tube is pie-cut, matching the lengths the export used.
        if( arcOI.getObject() instanceof ArcObject) 
        {
            ArcObject arc = (ArcObject)arcOI.getObject();
            gcode += ( "; Outer Diameter: "+ window.getScene().roundThree( arc.getTubeDiameter() ) + unitSymbol + "\n" );
            gcode += ( "; Wall Thickness: "+ window.getScene().roundThree( arc.getTubeWall() ) + unitSymbol + "\n" );
            
            boolean isPieCut = false;
            if( arcOI.getType() == ObjectType.PIE_CUT_TUBE )
                isPieCut = true;
            gcode += ( "; Total Length: "+ window.getScene().roundThree( arc.getLength( !isPieCut, isPieCut ) )  + unitSymbol + "  \n" ); 
             gcode += ( "; Segment Triples: " ); 
            Vector<Double> arcSegmentLengths = arc.getArcSegmentLength( !isPieCut, isPieCut );
            for( int i=0; i<arcSegmentLengths.size(); i++ )
            {
                double seg = arcSegmentLengths.elementAt( i );
                if( i > 0 )
                    gcode += ( ", " );
                else
                    gcode += ( "" );
                gcode += ( scene.roundThree( seg ) );
            }
            
            gcode += ( "\n" );
        }
    
        gcode += ("G1;\n");
        
        minX = 0;
        minZ = 0;
        
        for( int i=0; i< unrolledPolygons.size(); i++ )
        {
            UnrolledNotch notchContainer = unrolledPolygons.elementAt( i );
            Vector<Vec3> polygon = notchContainer.points;
            boolean drillLowered = false;
            double drillLowerDistance = 0;
            gcode += ("\n");

            gcode += ("; Notch Polygon \n");

            // For each notch, lowered tracks whether cutting is on and picks the feed or rapid
            // rate. prevHeight starts at -1, so no enable or disable is written around the first
            // move by the height checks.
            boolean lowered = false;
            double prevHeight = -1;
            Vec3 firstPoint = null;
            for( int pt=0; pt < polygon.size(); pt++ )
            {
                Vec3 point = polygon.elementAt( pt );

                point.x += -minX;
                point.z += -minZ;

                boolean splitPoly = false;
                // From the third point on, a move down to a positive height writes an enable with
                // the pierce delay before the move.
                if( pt > 1 && point.y > 0 && prevHeight > -1 && point.y < prevHeight )
                {
                    gcode += enableCode + " P" + pierceDelayString + "; enable resume\n" ;
                    lowered = true;
                }
                
                // Example: x 13.0, z 1.375 and y 0.1 with xOffset 30 give X from 43, Y from 1.375
                // and Z from 0.1, each rounded to three places.
                gcode += "G1 X"+ scene.roundThree( point.x + xOffset ) + " Y" + scene.roundThree( point.z * widthScale ) + " Z" + scene.roundThree( point.y ); 
                
                if( lowered ) 
                    gcode += " F" + feedRate + "";
                else
                    gcode += " F" + speedRate + "";
                
                gcode += "; " + point.comment + " \n";
                
                // A rise at any point but the last writes the disable code after the move. Trace
                // through a seam jump: cut at 0.1, lift c to 0.6 at feed then disable, d at 0.6 at
                // rapid, next point at 0.1 with enable resume before it and feed on it.
                if( pt < polygon.size()-1 && prevHeight > -1 && point.y > prevHeight )
                {
                    gcode += disableCode + "; disable reposition\n" ;
                    lowered = false;
                }
                
                // The enable with pierce delay follows the first move, so cutting starts at the
                // first point. In continuous mode that first point is the raised start.
                if( pt == 0 )
                {
                    gcode += enableCode + " P" + pierceDelayString + "; enable start\n";
                    lowered = true;
                }

                prevHeight = point.y;
            }
            
            // Every notch block ends with the disable code.
            gcode += disableCode + "; disable end\n" ;
        }
        
        // Write File:
        String fileName = scene.getName();
        // A scene with no name returns an empty string before any folder is made. The nested join
        // then appends that empty text rather than its error note.
        if( fileName == null )
            return "";
        int extensionPos = fileName.indexOf( ".ads" );
        if( extensionPos != -1 )
            fileName = fileName.substring( 0, extensionPos );
        String dir = scene.getDirectory() + System.getProperty("file.separator") + fileName;

        File dirFile;
        dirFile = new File( dir );
        if( ! dirFile.exists() )
            dirFile.mkdir();

        dir = scene.getDirectory() + System.getProperty("file.separator") + fileName + System.getProperty("file.separator")+ "tubenotches";
        dirFile = new File( dir );
        if( ! dirFile.exists() )
            dirFile.mkdir();

        // The tubenotches folder is created in both modes, but the file is written only in
        // per-part mode. A write failure is only printed, and the text is still returned.
        if( writeFile && individualFiles )
        {
             try 
             {            
                    dir = scene.getDirectory() + System.getProperty("file.separator") + fileName + System.getProperty("file.separator")+ "tubenotches" + System.getProperty("file.separator") + "parts";
                    dirFile = new File( dir );
                    if( ! dirFile.exists() )
                        dirFile.mkdir();


                    // Parts with the same name write to the same path, and PrintWriter replaces
                    // any existing file.
                    String gcodeFile = dir + System.getProperty("file.separator") +  name + ".gcode";
                    PrintWriter writer = new PrintWriter(gcodeFile, "UTF-8");
                    writer.println( gcode );
                    writer.close();    

             } catch (Exception e) {
                 System.out.println( "Error: " + e.toString() );
             }
        }
        
        if( displayGCode )
        {
            TextViewer textViewer = new TextViewer();
            textViewer.setText(  gcode.toString() );
            textViewer.setAlwaysOnTop( true );
            textViewer.toFront();
            textViewer.repaint();
        }
        
        return gcode;
    }
    
    
    
    /**
     * Samples A→B at 2049 evenly spaced points, the two ends plus 2047 midpoints, and returns the
     * nearest. The true closest point is at most half a step, 1/4096 of the length, away. Ties
     * keep the earlier sample, and the result may be a or b itself.
     */
    public Vec3 getClosestSegmentPoint( Vec3 a, Vec3 b, Vec3 targetPoint )
    {
        Vector<Vec3> segmentPoints = new Vector<Vec3>();
        segmentPoints.addElement( a );
        segmentPoints.addElement( b );
        
        segmentPoints = subdivideSegment( segmentPoints, a, b, 0 );
        
        double closestDistance = Double.MAX_VALUE;
        Vec3 closestVec = new Vec3( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE );
        
        int closestIndex = -1;
        for( int i=0; i<segmentPoints.size(); i++ )
        {
            Vec3 currVec = segmentPoints.elementAt( i );
            double dist = currVec.distance( targetPoint );
            if( dist < closestDistance )
            {
                closestDistance = dist;
                closestVec = currVec;
                closestIndex = i;
            }  
        }

        return closestVec;
    }
    
    /**
     * Adds the midpoint and recurses on both halves until depth exceeds 10. Starting from depth 0
     * this adds 2^11 − 1 = 2047 points in pre-order, not sorted along the segment.
     */
    public Vector<Vec3> subdivideSegment( Vector<Vec3> points, Vec3 a, Vec3 b, int depth )
    {
        if( depth > 10 )
            return points;
        
        Vec3 mid = a.midPoint( b );
        points.addElement( mid );
        
        points = subdivideSegment( points, a, mid, depth+1 );
        points = subdivideSegment( points, mid, b, depth+1 );
 
        return points;
    }
    
     /**
      * Straight-tube export. For each enabled scene object with children, it unrolls the curve
      * children around the centre of the object's mesh bounds and writes <object name>.gcode into
      * <scene name>_notch under the scene directory. Each child becomes one polygon, polygons are
      * ordered by CNC poly order, and all polygons of an object share one shift.
      */
     public void exportTubeGCode( double width )
    {
        LayoutModeling layout = new LayoutModeling();
        
        System.out.println( "Export tube width: " + width );
        
        int fastRate = (int) getDouble( jRapidRateField.getText() );
        int slowRate = (int) getDouble( jFeedRateField.getText() );

        // The folder name uses the full scene name, and only this single level is created.
        String dir = scene.getDirectory() + System.getProperty("file.separator") + scene.getName() + "_notch";
        File dirFile = new File( dir );
        if( ! dirFile.exists() )
            dirFile.mkdir();

        double scale = scene.getScale();
        for( ObjectInfo obj : scene.getObjects() )
        {
             boolean enabled = layout.isObjectEnabled( obj );
            
            ObjectInfo[] children = obj.getChildren();
            if( children.length > 0 && enabled )
            {
                System.out.println( "   --- Object: " + obj.getName() + " count: " + children.length );
                try {
                    boolean writeFile = false;
                    String gcode = ""; 
                     
                  
                    gcode += ( "; Sample Works Ltd.\n" );
                    gcode += ( "; Tube Notcher\n" );
                    gcode += ( "; File: " + scene.getName() + " \n" );
                    gcode += ( "; Part: " + obj.getName() + "\n" );   
                    
                    gcode += ("G1;\n");

                   Vector  polygons = new Vector(); 
                       
                    // Offsets for 3D objects.   like arc tube.
                    double centreX = 0;
                    double centreY = 0;
                    double centreZ = 0;
                    
                    double boundsMinX = 9999;
                    double boundsMaxX = -9999;
                    double boundsMinY = 9999;
                    double boundsMaxY = -9999;
                    double boundsMinZ = 9999;
                    double boundsMaxZ = -9999;
                    
                         
                    double minX = 9999;
                    double minY = 9999;
                    double minZ = 9999;
                    double maxX = -9999;
                    double maxY = -9999;
                    double maxZ = -9999;
                    
                    HashMap <Vector, Integer> polygonOrder = new HashMap <Vector, Integer>();                   
                    
                    double widthScale = 1;
                    // Work is done on a duplicate with layout view turned off. Its coordinates are
                    // taken from the layout before any vertices are transformed.
                    ObjectInfo objClone = obj.duplicate();
                    objClone.setLayoutView( false );
                    
                    Object clonedObject = objClone.getObject();
                    
                    if ( clonedObject instanceof Mesh && objClone.isVisible())
                    {
                        CoordinateSystem coords = layout.getCoords( objClone );
                        objClone.setCoords( coords );
                        
                        Mesh mesh = (Mesh) objClone.getObject();
                        Vec3 verts[] = mesh.getVertexPositions();
                        
                        for (Vec3 vert : verts)
                        {
                             Mat4 mat4 = coords.duplicate().fromLocal();
                             mat4.transform( vert );

                            if( vert.x > boundsMaxX )
                                boundsMaxX = vert.x;
                            if( vert.x < boundsMinX )
                                boundsMinX = vert.x;
                            if( vert.y > boundsMaxY )
                                boundsMaxY = vert.y;
                            if( vert.y < boundsMinY )
                                boundsMinY = vert.y;
                            if( vert.z > boundsMaxZ )
                                boundsMaxZ = vert.z;
                            if( vert.z < boundsMinZ )
                                boundsMinZ = vert.z;
                        }
                        
                        
                        // The tube axis is taken as X. The centre is the midpoint of the Y and Z
                        // extents, the radius is half the Z extent, and widthScale maps the real
                        // circumference onto the width. Example: a Z extent of 2 gives radius 1,
                        // circumference about 6.283 and, for a width of 5.5, widthScale about
                        // 0.875.
                        centreY = boundsMinY + ( (boundsMaxY-boundsMinY) / 2 ); 
                        centreZ = boundsMinZ + ( (boundsMaxZ-boundsMinZ) / 2 );
                        
                        double radius = (( boundsMaxZ  - boundsMinZ ) / 2);
                        double circumference = 2 * Math.PI * radius;
                        widthScale = width / circumference;
                        
                        for( ObjectInfo child : children )
                        {
                            ObjectInfo childClone = child.duplicate();
                            childClone.setLayoutView( false );
                                    
                            clonedObject = childClone.getObject();
                            
                            boolean child_enabled = layout.isObjectEnabled( child );
                            
                            // A child counts when its duplicate is both a Mesh and a Curve and the
                            // child is visible and enabled. Any such child causes the object's
                            // file to be written.
                            if (clonedObject instanceof Mesh && child.isVisible() && clonedObject instanceof Curve && child_enabled)
                            {
                                writeFile = true;
                                Vector<Vec3> polygon = new Vector<Vec3>();
                                
                                coords = layout.getCoords( childClone );                            
                                childClone.setCoords( coords );
                                
                                // The cut depth for this polygon comes from the layout, per child.
                                double cutDepth = layout.getPolyDepth( child );
                                
                                mesh = (Mesh)childClone.getObject();
                                verts = mesh.getVertexPositions();

                                // Chord lengths are measured on the child's positions before its
                                // transform is applied.
                                double[] vertDistances = new double[ verts.length ];
                                
                                for( int v=0; v < verts.length-1; v++ )
                                {
                                    Vec3 vertA = verts[v];
                                    Vec3 vertB = verts[v+1];
                                    double distance =  Math.sqrt( Math.pow( vertA.x - vertB.x, 2 ) + Math.pow( vertA.y - vertB.y, 2 )+ Math.pow( vertA.z - vertB.z, 2 ) );
                                    vertDistances[ v ] = distance;
                                }
                                
                                boolean drillLowered = false;
                                double drillLowerDistance = 0;
                                Vec3 vec0 = null;
                                Vec3 vec1 = null;
                                
                                
                                int v = 0;
                                for (Vec3 vert : verts)
                                {        
                                    Mat4 mat4 = coords.duplicate().fromLocal();
                                    mat4.transform( vert );
                                    // z becomes the arc length around the tube, angle/360 ×
                                    // circumference, and Y is later multiplied by widthScale.
                                    // Example: 90° with circumference 6.283 gives z 1.571 and Y
                                    // 1.571 × 0.875 ≈ 1.375.
                                    double angle = scene.getAngle(vert.z - centreZ, vert.y - centreY);
                                    vert.z = angle / 360 * circumference;
                                    
                                    vert.y = cutDepth;
                                    
                                    if( ! drillLowered )
                                       drillLowerDistance = .5;
                                    
                                    // The first point is raised 0.5 above the cut depth before
                                    // scaling. Every value, y included, is then multiplied by the
                                    // scene scale.
                                    if( v == 0 )
                                    {
                                        drillLowerDistance = .5;
                                        vert.y += drillLowerDistance;
                                    }
                                    
                                    vert.x *= scale;
                                    vert.y *= scale;
                                    vert.z *= scale;
                                    
                                    vert.f = slowRate;
                                    
                                    if( v == 0 )
                                        vert.f = fastRate;

                                    boolean splitPoly = false;
                                    if( v > 0 )
                                    {
                                        Vec3 previousVert = verts[ v - 1 ];
                                        Vec3 currVert = verts[ v ];
                                        
                                        Vec3 secondPrevVert = null;
                                        if( v > 1 )
                                           secondPrevVert = verts[ v - 2 ];
                                        
                                        double distance = Math.sqrt( Math.pow( currVert.x - previousVert.x, 2 ) + Math.pow( currVert.y - previousVert.y, 2 ) + Math.pow( currVert.z - previousVert.z, 2 ) );
                                        double unrolledDistance = vertDistances[ v-1 ];
                                        // The threshold here is eight times the chord. A jump
                                        // toward higher z inserts the point moved back by one
                                        // circumference at rate 40. A jump toward lower z repeats
                                        // the previous point and adds one whose z equals the
                                        // circumference. Both branches then add raised moves at
                                        // the previous and current points before the current one.
                                        if( distance > unrolledDistance * 8 )
                                        {
                                            if( vert.z > previousVert.z )
                                            {
                                                Vec3 connectSplitInsert = new Vec3( vert.x, vert.y, -circumference + vert.z);
                                                connectSplitInsert.f = 40;
                                                polygon.addElement( connectSplitInsert );
                                            }
                                            else
                                            {
                                                // End section
                                                Vec3 connectSecondInsert = new Vec3( previousVert.x, previousVert.y, previousVert.z);
                                       
                                                polygon.addElement( connectSecondInsert );
                                                // Begin section
                                                double split = 0;
                                                split = circumference - vert.z;                                              
                                                Vec3 connectSplitInsert = new Vec3( vert.x, vert.y, vert.z + split);
                                                polygon.addElement( connectSplitInsert );
                                            }
                                            
                                            drillLowered = false;
                                            drillLowerDistance = 0.5;
                                            splitPoly = true;
                                            Vec3 vertInsert = new Vec3( previousVert.x, previousVert.y + drillLowerDistance, previousVert.z);
                                            vertInsert.f = fastRate;
                                            polygon.addElement( vertInsert );

                                            drillLowered = false;
                                            drillLowerDistance = 0.5;
                                            Vec3 vertInsertUp = new Vec3( vert.x, vert.y + drillLowerDistance, vert.z);
                                            vertInsertUp.f = fastRate;
                                            polygon.addElement( vertInsertUp );
                                            
                                            drillLowered = true;
                                            drillLowerDistance = 0;
                                        }
                                    }

                                    polygon.addElement( vert );
                                    
                                    // A copy of the start at the cut depth follows it at the slow
                                    // rate. vec0 is the raised start and vec1 is this lowered
                                    // copy.
                                    if( v == 0 )
                                    {
                                        drillLowered = true;
                                        drillLowerDistance = 0;
                                        
                                        double y = cutDepth * scale;
                                        
                                        Vec3 vertInsert = new Vec3( vert.x, y + drillLowerDistance, vert.z);
                                        vertInsert.f = slowRate;
                                                                                                                                        
                                        polygon.addElement( vertInsert );

                                        vec0 = vert;
                                        vec1 = vertInsert;
                                    }

                                    if( v == verts.length -1 )
                                    {
                                        Vec3 currVert = vert;
                                        Vec3 previousVert = verts[ v - 1 ];

                                        double distance = Math.sqrt( Math.pow( currVert.x - previousVert.x, 2 ) + Math.pow( currVert.y - previousVert.y, 2 ) + Math.pow( currVert.z - previousVert.z, 2 ) );
                                        distance = Math.sqrt( Math.pow( vec1.x - currVert.x, 2 ) + Math.pow( vec1.y   - currVert.y, 2 ) + Math.pow( vec1.z   - currVert.z, 2 ) );
                                        double unrolledDistance = vertDistances[ v-1 ];

                                        // Closing uses four times the last chord. A far end rises
                                        // 0.5 and returns to the raised start at rapid, while a
                                        // near end returns to the lowered start copy at the slow
                                        // rate. In both cases the raised start is added last.
                                        if( distance > unrolledDistance * 4 )
                                        {
                                            drillLowered = false;
                                            drillLowerDistance = 0.5;
                                            splitPoly = true;
                                            Vec3 vertInsert = new Vec3( currVert.x, currVert.y + drillLowerDistance, currVert.z);
                                            vertInsert.f = fastRate;
                                            polygon.addElement( vertInsert );

                                            System.out.println(" ^ ");
                                            polygon.addElement( new Vec3( vec0.x, vec0.y, vec0.z, fastRate ) );
                                        }
                                        else
                                        {
                                            System.out.println(" | ");
                                            polygon.addElement( new Vec3( vec1.x, vec1.y, vec1.z, slowRate ) );
                                        }
                                        
                                        polygon.addElement( new Vec3( vec0.x, vec0.y, vec0.z, fastRate ) );
                                    }

                                    // The bounds track only the curve vertices, not the inserted
                                    // moves, and they accumulate across all children of this
                                    // object.
                                    double x = vert.x;
                                    double y = vert.y;
                                    double z = vert.z;
                                    
                                    if( x < minX )
                                        minX = x;
                                    if( x > maxX )
                                        maxX = x;
                                    if( y < minY )
                                        minY = y;
                                    if( y > maxY )
                                        maxY = y;
                                    if( z < minZ )
                                        minZ = z;
                                    if( z > maxZ )
                                        maxZ = z;

                                     v++;
                                }
                                
                                // A reverse flag of 1 from the layout reverses the point order
                                // before the start offset is applied.
                                if( layout.getReverseOrder( child.getId() + "") == 1 )
                                {
                                    Collections.reverse( polygon );
                                }
                                
                                // The CNC point offset is wrapped into 0..size−1 and the list is
                                // rotated left by it, so the point at that index comes first.
                                // Example: with size 10, an offset of 13 gives 3 and −2 gives 8.
                                int start_offset = child.getCncPointOffset();
                                while( start_offset > polygon.size()-1 )
                                    start_offset -= polygon.size();
                                while( start_offset < 0 )
                                    start_offset += polygon.size();
                                
                                if( start_offset != 0 && polygon.size() > 0 )
                                {
                                    for( int i=0; i<start_offset; i++ )
                                    {
                                        Vec3 vert = polygon.elementAt( 0 );
                                        polygon.remove( 0 );
                                        polygon.add(  vert );
                                    }
                                }
                                
                                int polyOrder = child.getCncPolyOrder();
                                int defaultPolyOrder = child.getDefaultPolyOrder();
                                
                                polygonOrder.put( polygon, polyOrder );
                                System.out.println( "  ****  " + child.getId() + "  polyOrder: " + polyOrder + " default order: " + defaultPolyOrder );
                                
                                // loop all poly lists to find correct order to place this polygon
                                int insertAtPos = 0;
                                boolean insertAtEnd = false;
                                // Inserts before the first polygon with a higher order, or appends
                                // when the order is above the last polygon's. Example: with orders
                                // 1 and 3 already placed, 2 goes between them and 5 goes at the
                                // end.
                                for( int pos =0; pos < polygons.size(); pos++ )
                                {
                                    Vector poly = (Vector) polygons.elementAt( pos );
                                    if( poly == null || polygonOrder == null)
                                        continue;
                                    
                                    Object currPolyPos = polygonOrder.get( poly );
                                    if( currPolyPos == null )
                                        continue;
                                    int currPolyPosInt = (int) currPolyPos;
                                    if( polyOrder < currPolyPosInt )
                                    {
                                        insertAtPos = pos;
                                        pos = polygons.size() + 1;
                                    }
                                }
                                
                                if( polygons.size() > 0 )
                                {
                                    Vector lastPoly = (Vector) polygons.elementAt( polygons.size() - 1 );
                                    Object lastPolyPos = polygonOrder.get( lastPoly );
                                    if( lastPolyPos != null )
                                    {
                                        int lastPolyPosInt = (int) lastPolyPos;

                                        if( polyOrder > lastPolyPosInt )
                                        {
                                            insertAtEnd = true;
                                        }
                                    }
                                }
                                
                                
                                if( insertAtEnd )
                                    polygons.addElement( polygon );
                                else
                                    polygons.insertElementAt( polygon, insertAtPos );
                                
                                
                                
                            }
                        }
                    }
                    
                    // Every polygon is shifted by the object's minimum x and z so that the
                    // smallest vertex values become 0. The points are changed in place.
                    for( int p=0; p < polygons.size(); p++ )
                    {      
                        gcode += "; Polygon \n";
                        Vector polygon = (Vector) polygons.elementAt( p );
                         boolean lowered = false;
                        double prevHeight = 99;
                        Vec3 firstPoint = null;
                        for( int pt=0; pt < polygon.size(); pt++ )
                        {
                            Vec3 point = (Vec3) polygon.elementAt( pt );
                           
                            point.x += -minX;
                            point.z += -minZ;

                            boolean splitPoly = false;

                            // M4 and M5 are fixed here instead of the field codes. M4 is written
                            // before a move to exactly 0, and M5 after any move to a different
                            // positive y. prevHeight starts at 99, so the first point counts as a
                            // change.
                            if( point.y == 0 && prevHeight != point.y )  // enable when lowered to zero height
                                gcode += ("M4;\n");

                            gcode += "G1 X"+ scene.roundThree( point.x ) + " Y" + scene.roundThree( point.z * widthScale ) + " Z" + scene.roundThree( point.y );

                            // F is written from the point's f only when that value is positive.
                            if( point.f > 0 )
                                gcode += " F" + point.f + "";

                            gcode += ";\n";
                            
                            if( point.y > 0 && prevHeight != point.y )
                                gcode += ("M5;\n");

                            if( ! lowered )
                            { 
                                lowered = true;
                                firstPoint = point;
                            }

                            polygon.setElementAt( point, pt );
                            
                            prevHeight = point.y;
                        }
                        
                            gcode += ("M5;\n");
                    }
                    
                
                    // The file is written only if at least one child qualified, and the object
                    // name becomes the file name.
                    if( writeFile )
                    {
                        try 
                        {            
                            String gcodeFile = dir + System.getProperty("file.separator") +  obj.getName() + ".gcode";
                            PrintWriter writer = new PrintWriter(gcodeFile, "UTF-8");
                            writer.println( gcode );
                            writer.close(); 
                        } catch (Exception e) {
                            System.out.println( "Error: " + e.toString() );
                        }
                       
                    }
                } 
                catch ( Exception e ) 
                {
                     System.out.println( "Error: " + e);
                     e.printStackTrace();
                }
            }
        }
        
        
    }
    
    /**
     * Lets callers of the one-argument constructor choose the unroll mode before exporting.
     */
    public void setContinuous( boolean c )
    {
        jContinuousModeCheck.setSelected( c );
    }
    
    /**
     * Double.parseDouble ignores surrounding whitespace, throws NumberFormatException on blank or
     * non-numeric text and NullPointerException on null. Nothing is caught here, so callers stop
     * at the first bad field.
     */
    public double getDouble( String value )
    {
        double result = 0;
        result = Double.parseDouble( value );
        return result;
    }
    
    /**
     * Reads ads.properties from the settings folder into the shared set and copies each known key
     * into its field. A missing key leaves that field unchanged. If the file cannot be read, the
     * stack trace is printed and every field keeps its current value.
     */
    public void load()
    {
        try{
            String path = FileSystem.getSettingsPath();
            String propertyFileName = path + System.getProperty("file.separator") + "ads.properties";
            InputStream input = new FileInputStream( propertyFileName );
            prop.load(input);
            input.close();
            
            setBooleanProperty( prop, jContinuousModeCheck, "ads.export_tube_notch_continous" );
            setBooleanProperty( prop, jDebugMarkupCheck, "ads.export_tube_notch_debug" );
            
            setStringProperty( prop, jUnrollDistanceField, "ads.export_tube_notch_unroll_distance" );
            setStringProperty( prop, jFeedRateField, "ads.export_tube_notch_feed_rate" );
            setStringProperty( prop, jRapidRateField, "ads.export_tube_notch_rapid_rate" );
            setStringProperty( prop, jEnableCodeField, "ads.export_tube_notch_enable_code" );
            setStringProperty( prop, jPierceDelayField, "ads.export_tube_notch_pierce_delay" );
            setStringProperty( prop, jDisableCodeField, "ads.export_tube_notch_disable_code" ); 
            setStringProperty( prop, jStockLengthField, "ads.export_tube_notch_stock_length" ); 
            setStringProperty( prop, jCncCapacityLengthField, "ads.export_tube_notch_cnc_capacity_length" ); 
            setStringProperty( prop, jfixtureLengthField, "ads.export_tube_notch_fixture_length" ); 
            
        }catch(IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Empty values are applied as well; only a missing key or a null field is skipped.
     */
    public void setStringProperty( Properties prop, JTextField field, String property )
    {
            String value = prop.getProperty( property );
            if( value != null && field != null )
                    field.setText( value );
    }
    
    /**
     * Only the exact text "true" or "false" changes the checkbox; any other value leaves it as it
     * is.
     */
    public void setBooleanProperty( Properties prop, JCheckBox field, String property )
    {
            String value = prop.getProperty( property );
            if( value != null && field != null )
            {
                    if( value.equals("false") )
                        field.setSelected( false );
                    if( value.equals("true") )
                        field.setSelected( true );
            }
    }
    
    /**
     * Reads from the in-memory set, which reflects the last load or save rather than the file on
     * disk.
     */
    public String getProperty( String property )
    {
        String value = prop.getProperty( property );
        return value;
    }

    /**
     * Runs on every keystroke or checkbox click. The file is re-read first so that its other keys
     * are kept, and if that read fails the in-memory set is written anyway. The file is then
     * truncated and every key in prop is stored, with this dialog's eleven keys taken from the
     * current fields.
     */
    public void save()
    {
        InputStream input;
         try{
                String path = FileSystem.getSettingsPath();
                String propertyFileName = path + System.getProperty("file.separator") + "ads.properties";
                input = new FileInputStream( propertyFileName );
                prop.load(input);
         }
         catch(IOException ex) {
                ex.printStackTrace();
         }  
         
         OutputStream output = null;
        try 
        {
            String path = FileSystem.getSettingsPath();
            String propertyFileName = path + System.getProperty("file.separator") + "ads.properties";
            output = new FileOutputStream( propertyFileName );
            
            prop.setProperty( "ads.export_tube_notch_continous", "" + jContinuousModeCheck.isSelected() );
            prop.setProperty( "ads.export_tube_notch_debug", "" + jDebugMarkupCheck.isSelected() );         
            prop.setProperty( "ads.export_tube_notch_unroll_distance", "" + jUnrollDistanceField.getText() );
            prop.setProperty( "ads.export_tube_notch_feed_rate", "" + jFeedRateField.getText() );
            prop.setProperty( "ads.export_tube_notch_rapid_rate", "" + jRapidRateField.getText() );
            prop.setProperty( "ads.export_tube_notch_enable_code", "" + jEnableCodeField.getText() );
            prop.setProperty( "ads.export_tube_notch_pierce_delay", "" + jPierceDelayField.getText() );
            prop.setProperty( "ads.export_tube_notch_disable_code", "" + jDisableCodeField.getText() );
            prop.setProperty( "ads.export_tube_notch_stock_length", "" + jStockLengthField.getText() );
            prop.setProperty( "ads.export_tube_notch_cnc_capacity_length", "" + jCncCapacityLengthField.getText() );
            prop.setProperty( "ads.export_tube_notch_fixture_length", "" + jfixtureLengthField.getText() );
            
            prop.store(output, null);

        } catch (IOException io) {
           io.printStackTrace();
        }
    }

}
