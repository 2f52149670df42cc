/*
 * Reads a STEP text file and builds scene objects from it. Each statement is joined across lines
 * until it ends with a semicolon, and only statements starting with "#" are kept, split at the
 * first '=' into an id and a content string. Every content string is parsed into a STEPEntity.
 * Each shape representation entity is then resolved through its item references into objects,
 * which are added to the scene and grouped under a folder named after the file. importFile only
 * picks the file and remembers its directory before handing over to importSTEP.
 */
package brinetro.translators.step.importer;

import brinetro.BrineTro;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;
import brinetro.ui.Translate;

import buoy.widget.BFileChooser;
import buoy.widget.BFrame;
import buoy.widget.BStandardDialog;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class STEPImporter {

  private STEPImporter() {}

  public static void importFile(BFrame parent, Scene theScene) {
    BFileChooser bFileChooser =
        new BFileChooser(BFileChooser.OPEN_FILE, Translate.text("importSTEP"));
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int width = (int) screenSize.getWidth();
    int height = (int) screenSize.getHeight();
    // The chooser is sized 400 pixels smaller than the screen in each direction, so a 1920x1080
    // screen gives a 1520x680 dialog.
    width -= 400;
    height -= 400;
    bFileChooser.getComponent().setPreferredSize(new Dimension(width, height));
    if (BrineTro.getCurrentDirectory() != null)
      bFileChooser.setDirectory(new File(BrineTro.getCurrentDirectory()));
    if (!bFileChooser.showDialog(parent)) return;

    File stepFile = bFileChooser.getSelectedFile();
    // The chosen directory is stored so the next import dialog opens in the same place.
    BrineTro.setCurrentDirectory(bFileChooser.getDirectory().getAbsolutePath());
    importSTEP(stepFile, theScene);
  }

  public static void importSTEP(File stepFile, Scene theScene) {
    ObjectInfo parentObject =
        new ObjectInfo(new Folder(), new CoordinateSystem(), stepFile.getName());
    try (BufferedReader reader = new BufferedReader(new FileReader(stepFile))) {
      // Read entire file and parse into entities
      Map<String, String> entities = new HashMap<>();

      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty()) continue;

        // Handle multi-line entities
        while (!line.endsWith(";")) {
          // Continuation lines are trimmed and appended with no separator; at end of file the loop
          // stops with whatever partial statement it has.
          String nextLine = reader.readLine();
          if (nextLine == null) break;
          line += nextLine.trim();
        }

        // Parse entity ID and content
        if (line.startsWith("#")) {
          // For "#12=CARTESIAN_POINT('',(0.,0.,0.));" the id is "#12" and the content is
          // "CARTESIAN_POINT('',(0.,0.,0.))", because the last character, the semicolon, is cut
          // off.
          int equalIndex = line.indexOf('=');
          if (equalIndex > 0) {
            String id = line.substring(0, equalIndex).trim();

            String content = line.substring(equalIndex + 1, line.length() - 1).trim();

            // If an id repeats, the later statement replaces the earlier one.
            entities.put(id, content);
          }
        }
      }

      // Parse entities into STEPEntity objects
      Map<String, STEPEntity> parsedEntities = new HashMap<>();
      // Entities come out in HashMap order, not file order, so the order of objects in the folder
      // does not follow the file.
      for (Map.Entry<String, String> entry : entities.entrySet()) {
        String id = entry.getKey();
        String content = entry.getValue();

        STEPEntity entity = STEPEntity.parse(id, content);
        parsedEntities.put(id, entity);
      }
      // Create BrineTro objects from each shape representation entity
      for (STEPEntity entity : parsedEntities.values()) {
        // Only these three representation types start object creation; every other entity is
        // reached only through references from them.
        if ((entity.getType().equals("ADVANCED_BREP_SHAPE_REPRESENTATION")
            || entity.getType().equals("SHAPE_REPRESENTATION")
            || entity.getType().equals("GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION"))) {
          List<ObjectInfo> objInfoList =
              createObjectFromShapeRepresentation(entity, parsedEntities, theScene);
          objInfoList.forEach(
              objInfo -> {
                theScene.addObject(objInfo, null);
                parentObject.addChild(objInfo, Integer.MAX_VALUE);
              });
        }
      }
      // The folder is added last; if an exception occurs first, it is added when objects already
      // went into the scene under it.
      theScene.addObject(parentObject, null);
    } catch (IOException e) {
      // Reading finishes before any object is created, so on a read error nothing has been added
      // to the scene.
      String message = "An error occurred while reading the STEP file: " + e.getMessage();
      BStandardDialog dialog = new BStandardDialog("Import Error", message, BStandardDialog.ERROR);
      dialog.showMessageDialog(null);

    } catch (Exception e) {
      // Objects may already be in the scene at this point, so the folder is added only if it holds
      // some, keeping them grouped under the file name.
      if (parentObject.getChildren().length > 0) theScene.addObject(parentObject, null);
      String message = "An error occurred while importing the STEP file: " + e.getMessage();
      BStandardDialog dialog = new BStandardDialog("Import Error", message, BStandardDialog.ERROR);
      dialog.showMessageDialog(null);
    }
  }

  // Create objects from SHAPE_REPRESENTATION entity
  private static List<ObjectInfo> createObjectFromShapeRepresentation(
      STEPEntity entity, Map<String, STEPEntity> entities, Scene scene) {
    List<ObjectInfo> objectList = new ArrayList<>();
    String name = entity.getName();
    // Representations with no name or a blank name give their objects the name "Unnamed".
    if (name == null || name.isBlank()) name = "Unnamed";

    // Get the ITEMS list
    List<Object> items = entity.getListParameter(1);
    // One coordinate system is taken from the representation and shared by every item in it.
    CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(entity, entities);

    if (items != null)
      for (Object itemRefObj : items) {
        if (itemRefObj instanceof String) {
          String itemRef = (String) itemRefObj;
          STEPEntity itemEntity = entities.get(itemRef);

          // Materials are looked up by the item's own id, so every curve produced from a curve set
          // gets the set's material rather than one of its own.
          if (itemEntity != null) {
            // Process different types of shape representation items
            for (ObjectInfo info :
                processShapeRepresentationItem(itemEntity, entities, coords, name, scene)) {
              // Apply material and texture properties
              TextureMaterialImporter.applyMaterialProperties(
                  info, itemEntity.getId(), entities, scene);
              objectList.add(info);
            }
          }
        }
      }

    return objectList;
  }

  // Process different types of shape representation items; a curve set gives every curve it holds
  private static List<ObjectInfo> processShapeRepresentationItem(
      STEPEntity itemEntity,
      Map<String, STEPEntity> entities,
      CoordinateSystem coords,
      String name,
      Scene scene) {
    String type = itemEntity.getType();
    List<ObjectInfo> infos = new ArrayList<>();
    ObjectInfo info = null;

    // Solid breps and tessellated shells give at most one object each, and supported curve types
    // likewise give at most one.
    if (type.equals("MANIFOLD_SOLID_BREP"))
      info = ManifoldSolidBRepImporter.createObjectFromManifoldSolidBrep(itemEntity, entities, name, coords);
    else if (type.equals("TESSELLATED_SHELL"))
      info = TessellatedShapeImporter.createObjectFromTessellatedShell(itemEntity, entities, coords, name);
    else if (type.equals("GEOMETRIC_CURVE_SET")) {
      // Process GEOMETRIC_CURVE_SET which contains curve segments
      List<Object> elements = itemEntity.getListParameter(1);
      if (elements != null)
        for (Object elemRefObj : elements) {
          if (elemRefObj instanceof String) {
            String elemRef = (String) elemRefObj;
            STEPEntity elemEntity = entities.get(elemRef);
            if (elemEntity != null) {
              // Recursing here flattens nested curve sets into one list, and each element is
              // handled as if it were a top-level item.
              infos.addAll(processShapeRepresentationItem(elemEntity, entities, coords, name, scene));
            }
          }
        }
    } else if (CurveImporter.isSupportedCurveType(type)) info = CurveImporter.createObjectFromCurve(itemEntity, entities, name, null, null, coords);
    // An unrecognised type, or a handler that returns null, leaves the list empty instead of
    // failing.
    if (info != null) infos.add(info);
    return infos;
  }
}
