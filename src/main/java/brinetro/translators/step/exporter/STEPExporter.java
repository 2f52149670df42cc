package brinetro.translators.step.exporter;

import brinetro.BrineTro;
import brinetro.Scene;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.object.TriangleMesh;
import brinetro.ui.ComponentsDialog;
import brinetro.ui.ValueField;

import buoy.widget.BCheckBox;
import buoy.widget.BComboBox;
import buoy.widget.BFileChooser;
import buoy.widget.BFrame;
import buoy.widget.BStandardDialog;
import buoy.widget.Widget;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages the process of exporting an BrineTro model to a STEP (ISO 10303-AP242) file.
 * This class handles the overall file structure, user dialogs, and delegates the conversion
 * of specific object types (curves, meshes, textures) to specialized exporter classes.
 */
public class STEPExporter {

    /**
     * These values fill the FILE_DESCRIPTION and FILE_NAME header records.
     */
    private static final String STEP_VERSION = "AP242";
    private static final String FILE_DESCRIPTION = "BrineTro STEP export";
    private static final String AUTHOR = "BrineTro";

    // Timestamp format used in the file header.
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Initiates the export process by showing dialogs and managing file I/O.
     */
    public static void exportFile(BFrame parent, Scene theScene) {
        // --- User Dialogs for input ---

        ValueField toleranceField = new ValueField(0.01, 3);
        BCheckBox exportTexturesBox = new BCheckBox("Export Textures", true);
        BComboBox exportChoice = new BComboBox(new String[]{"Export Whole Scene", "Export Selected Objects Only"});

        // Titles pair with widgets by position, so both arrays must keep the same length and
        // order.
        ComponentsDialog dialog = new ComponentsDialog(
                parent,
                "Export to STEP",
                new Widget[]{
                        exportChoice,
                        toleranceField,
                        exportTexturesBox
                },
                new String[]{
                        "",              // dropdown → no title
                        "Tolerance",     // tolerance → label
                        ""               // checkbox with its own label → no title
                }
        );
        // Cancelling writes nothing and leaves the remembered directory unchanged.
        if (!dialog.clickedOk()) {
            return;
        }
        // Index 0 is "Export Whole Scene"; any other index exports only objects whose selected
        // flag is set.
        boolean wholeScene = (exportChoice.getSelectedIndex() == 0);

        double tolerance = toleranceField.getValue();
        boolean exportTextures = exportTexturesBox.getState();

        // --- File Output Dialog ---
        BFileChooser chooser = new BFileChooser(BFileChooser.SAVE_FILE, "Export to STEP");
        // The scene name plus ".step" is only a suggestion; whatever name the user picks is used
        // as is.
        chooser.setSelectedFile(new File(theScene.getName() + ".step"));
        if (BrineTro.getCurrentDirectory() != null) {
            chooser.setDirectory(new File(BrineTro.getCurrentDirectory()));
        }
        if (!chooser.showDialog(parent)) {
            return;
        }
        File file = chooser.getSelectedFile();
        // The remembered directory is updated before writing, so it changes even if the export
        // then fails.
        BrineTro.setCurrentDirectory(chooser.getDirectory().getAbsolutePath());

        // --- Write the STEP File ---
        // STEP reals take a point whatever the default locale, so every printf through this
        // writer formats with Locale.ROOT.
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file))) {
            @Override
            public PrintWriter format(String format, Object... args) {
                return format(Locale.ROOT, format, args);
            }
        }) {
            // Only opening the FileWriter can raise IOException here; PrintWriter does not throw
            // on write failures, so errors while writing never reach this catch.
            writeSTEPFile(theScene, out, file.getName(), wholeScene, tolerance, exportTextures);
        } catch (IOException ex) {
            new BStandardDialog("Error",
                    new String[]{"Error exporting scene:", ex.getMessage()}, BStandardDialog.ERROR).showMessageDialog(parent);
        }
    }

    /**
     * Writes the entire STEP file structure (header, data section) for the scene.
     */
    private static void writeSTEPFile(Scene scene, PrintWriter out, String fileName, boolean wholeScene, double tolerance, boolean exportTextures) {
        // One shared counter hands out every #id in the file, and every exporter must take its ids
        // from it so no two entities collide. Starting at 1 makes the protocol definition #1 and
        // the application context #2, which product contexts refer to by that fixed number.
        AtomicInteger entityId = new AtomicInteger(1);

        // Holds entries only for objects whose export returned an id; the material writer reads
        // it.
        Map<ObjectInfo, Integer> objectToShapeId = new HashMap<>();

        // 1. Write Header
        writeHeader(out, fileName);

        // 2. Write Data Section
        out.println("DATA;");

        // Application Protocol Definition
        int appProtocolId = entityId.getAndIncrement();
        int appContextId = entityId.getAndIncrement();
        out.println("#" + appProtocolId + "=APPLICATION_PROTOCOL_DEFINITION('international standard','ap242_managed_model_based_3d_engineering',2013,#" + appContextId + ");");
        out.println("#" + appContextId + "=APPLICATION_CONTEXT('Managed model based 3d engineering');");

        // Geometric Context (Must be created before objects reference it)
        int geoContextId = GeometricContextExporter.writeGeometricContext(out, entityId, tolerance);

        // Export objects
        for (ObjectInfo info : scene.getObjects()) {
            // The list holds children too; they go out only through exportObject's recursion
            // together with an exported ancestor, whatever their own selected flag. A selected
            // child with no selected ancestor goes out on its own.
            ObjectInfo ancestor = info.getParent();
            while (ancestor != null && !wholeScene && !ancestor.selected) ancestor = ancestor.getParent();
            if (ancestor == null && (wholeScene || info.selected)) {
                exportObject(info, out, tolerance, exportTextures, entityId, objectToShapeId, geoContextId);
            }
        }
        // Runs once, after every object, over the whole map.
        if (exportTextures) {
            TextureMaterialExporter.writeMaterialRepresentations(out, entityId, objectToShapeId, geoContextId);
        }

        // ENDSEC closes the DATA section, and END-ISO-10303-21 must be the last line.
        out.println("ENDSEC;");
        out.println("END-ISO-10303-21;");
    }

    /**
     * Writes the file header section.
     */
    private static void writeHeader(PrintWriter out, String fileName) {
        // Local time, written with no zone offset.
        String timeStamp = DATE_FORMAT.format(new Date());
        out.println("ISO-10303-21;");
        out.println("HEADER;");
        out.println("FILE_DESCRIPTION(('" + FILE_DESCRIPTION + "'),'2;1');");
        out.println("FILE_NAME('" + fileName.replace("'", "''") + "','" + timeStamp + "',('BrineTro User'),('" + AUTHOR + "'),'BrineTro " + BrineTro.getVersion() + "','BrineTro " + BrineTro.getVersion() + "','');");
        out.println("FILE_SCHEMA(('AP242_MANAGED_MODEL_BASED_3D_ENGINEERING_MIM_LF { 1 0 10303 442 1 1 4 }'));");
        out.println("ENDSEC;");
    }

    /**
     * The core logic for converting a single ObjectInfo (and its children) into STEP entities.
     */
    private static void exportObject(ObjectInfo info, PrintWriter out, double tolerance, boolean exportTextures, AtomicInteger entityId, Map<ObjectInfo, Integer> objectToShapeId, int geoContextId) {
        Object3D obj = info.getObject();
        // -1 means no shape was written; such objects get no map entry and so no material. A
        // failure below is only logged to stderr: entities already printed for this object stay in
        // the output, and the ids they took are not reused.
        int shapeId = -1;

        // Wrap complex geometry calls in a try-catch block to handle exceptions thrown by exporters.
        try {
            // --- 1. CURVES (OBJECT_CURVE, ARC, CIRCLE) ---
            if (obj instanceof Curve) {
                // An arc goes out as a triangle mesh whenever one can be built; the analytic arc
                // writer is used only when conversion returns null.
                if (obj instanceof ArcObject arc) {
                    TriangleMesh arcMesh = obj.convertToTriangleMesh(tolerance);
                    if (arcMesh != null) {
                        shapeId = TessellatedShapeExporter.writeMesh(arcMesh, info, out, entityId, geoContextId);
                    } else {

                        shapeId = ArcObjectExporter.writeArcObject(arc, info, out, entityId, geoContextId);
                    }
                } else {
                    // Every other Curve is written as a curve entity, even if it could be meshed.
                    shapeId = CurveExporter.writeCurve((Curve) obj, info, out, entityId, geoContextId);
                }
            }

            // --- 2. COMPLEX GEOMETRY EXPORT (Sphere, Cylinder, Cube) ---
            else if (obj instanceof Sphere || obj instanceof Cylinder || obj instanceof Cube) {
                if (obj instanceof Sphere sphere) {

                    // Bounding sizes are compared exactly: 2×2×2 counts as a sphere, while
                    // 2×2×2.0001 takes the mesh path.
                    Vec3 ellipsoidDimension = sphere.getBounds().getSize();
                    boolean isEllipsoid = ellipsoidDimension.x != ellipsoidDimension.y ||
                            ellipsoidDimension.y != ellipsoidDimension.z;

                    if (!isEllipsoid) {
                        // Export as Sphere (using SPHERICAL_SURFACE)
                        shapeId = writeComplexGeometry(obj, info, out, entityId, geoContextId);
                    } else {
                        // Ellipsoid fallback: Export as triangular mesh
                        if (obj.canConvertToTriangleMesh() == 2) {
                            // Reached only when canConvertToTriangleMesh returned 2; for any other
                            // value the ellipsoid writes nothing and shapeId stays -1.
                            TriangleMesh mesh = obj.convertToTriangleMesh(tolerance);
                            if (mesh != null) {
                                shapeId = TessellatedShapeExporter.writeMesh(mesh, info, out, entityId, geoContextId);
                            }
                        }
                    }
                } else if (obj instanceof Cylinder cylinder && cylinder.getRatio() != 1
                        && !cylinder.getPropertyValue(0).equals(cylinder.getPropertyValue(1))) {
                    // An elliptical cone has no STEP surface, so like the ellipsoid it goes out as
                    // a triangle mesh.
                    TriangleMesh mesh = obj.convertToTriangleMesh(tolerance);
                    if (mesh != null) {
                        shapeId = TessellatedShapeExporter.writeMesh(mesh, info, out, entityId, geoContextId);
                    }
                } else {
                    // Export Cube and Cylinder via their custom exporter methods
                    shapeId = writeComplexGeometry(obj, info, out, entityId, geoContextId);
                }
            }

            // --- 3. OBJECTS REQUIRING TESSELLATION ---
            else {
                // Both 1 and 2 allow tessellation. Any other value skips the object silently,
                // though its children are still exported.
                if (obj.canConvertToTriangleMesh() == 1 || obj.canConvertToTriangleMesh() == 2) {
                    TriangleMesh mesh = obj.convertToTriangleMesh(tolerance);
                    if (mesh != null) {
                        shapeId = TessellatedShapeExporter.writeMesh(mesh, info, out, entityId, geoContextId);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Log the error for the complex geometry failure and continue export.
            System.err.println("Error writing complex geometry: " + e.getMessage());
        }

        // Store the final shapeId mapping for later lookup (for textures/materials)
        if (shapeId != -1) {
            objectToShapeId.put(info, shapeId);
        }

        // Children are visited even when the parent failed or wrote nothing, and each gets its own
        // map entry.
        for (ObjectInfo child : info.getChildren()) {
            exportObject(child, out, tolerance, exportTextures, entityId, objectToShapeId, geoContextId);
        }
    }

    /**
     * Delegates the writing of complex surface entities by checking the underlying Object type.
     */
    private static int writeComplexGeometry(Object3D obj, ObjectInfo info, PrintWriter out, AtomicInteger entityId, int geoContextId) {
        // For any other type this method throws a RuntimeException, which exportObject catches, so
        // only that object is skipped.
        if (obj instanceof Sphere) {
            return SphericalSurfaceExporter.writeSphere((Sphere) obj, info, out, entityId, geoContextId);
        }
        if (obj instanceof Cylinder) {
            return CylindricalSurfaceExporter.writeCylinder((Cylinder) obj, info, out, entityId, geoContextId);
        }
        if (obj instanceof Cube) {
            return CubicalSurfaceExporter.writeCube((Cube) obj, info, out, entityId, geoContextId);
        }
        // Should only be called if the object is Sphere/Cylinder/Cube, so this path should not be hit.
        throw new RuntimeException("Unsupported complex geometry type: " + obj.getClass().getSimpleName());
    }
}
