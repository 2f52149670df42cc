package brinetro.translators.step.exporter;

import brinetro.object.ObjectInfo;
import brinetro.texture.TextureSpec;

import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Exporter for texture and material definitions in STEP format.
 * Handles:
 * - Visual color specifications
 * - Presentation styles and assignments
 * - Line styles and properties
 * - Mechanical design presentation representations
 */
public class TextureMaterialExporter {

  // Constants for style definitions
  private static final double DEFAULT_CURVE_WIDTH = 0.1;
  /**
   * A single grey level used for all three channels of the edge colour.
   */
  private static final double DEFAULT_CURVE_COLOR = 0.15;

  /**
   * Private constructor to prevent instantiation of utility class.
   */
  private TextureMaterialExporter() {
  }

  /**
   * Write material and presentation representations for all objects.
   *
   * @param out        Print writer for output
   * @param entityId   Entity ID counter
   * @param objectMap  Map of objects to their shape IDs
   * @param geoContextId Geometric representation context ID
   */
  public static void writeMaterialRepresentations(PrintWriter out, AtomicInteger entityId,
      Map<ObjectInfo, Integer> objectMap, int geoContextId) {

    // For each object, create appropriate color entities
    for (Map.Entry<ObjectInfo, Integer> entry : objectMap.entrySet()) {
      // The map's iteration order decides the order in which entity ids are assigned to objects.
      ObjectInfo obj = entry.getKey();
      Integer shapeRep = entry.getValue();

      // Get texture
      TextureSpec spec = new TextureSpec();
      if (obj.getObject().getTexture() != null) {
        obj.getObject().getTexture().getAverageSpec(spec, 0.0, null);
      } else {
        // Untextured objects get the same 0.8 grey that the mesh exporter uses for uncoloured
        // faces.
        spec.diffuse.setRGB(0.8f, 0.8f, 0.8f);
      }

      // RGB color entity
      int colorRGB = entityId.getAndIncrement();
      // Colours here are written with nine decimals, while the mesh exporter uses six.
      out.printf("#%d=%s('',%.9f,%.9f,%.9f);%n", colorRGB, "COLOUR_RGB",
          spec.diffuse.getRed(), spec.diffuse.getGreen(), spec.diffuse.getBlue());

      // Curve color (for wireframe edges)
      int curveColor = entityId.getAndIncrement();
      out.printf("#%d=%s('',%.9f,%.9f,%.9f);%n", curveColor, "COLOUR_RGB", DEFAULT_CURVE_COLOR,
          DEFAULT_CURVE_COLOR, DEFAULT_CURVE_COLOR);

      // Draughting pre-defined curve font
      int curveFont = entityId.getAndIncrement();
      out.printf("#%d=DRAUGHTING_PRE_DEFINED_CURVE_FONT('continuous');%n", curveFont);

      // Curve style
      int curveStyle = entityId.getAndIncrement();
      // The width is printed with one decimal, so widths below 0.05 are written as 0.0.
      out.printf("#%d=CURVE_STYLE('',#%d,POSITIVE_LENGTH_MEASURE(%.1f),#%d);%n", curveStyle,
          curveFont, DEFAULT_CURVE_WIDTH, curveColor);

      // Surface styling
      int surfaceColor = entityId.getAndIncrement();
      int fillArea = entityId.getAndIncrement();
      int fillAreaStyle = entityId.getAndIncrement();
      int sideStyles = entityId.getAndIncrement();
      int surfStyleUsage = entityId.getAndIncrement();

      out.printf("#%d=%s('',#%d);%n", surfaceColor, "FILL_AREA_STYLE_COLOUR", colorRGB);
      out.printf("#%d=%s('',(#%d));%n", fillArea, "FILL_AREA_STYLE", surfaceColor);
      out.printf("#%d=%s(#%d);%n", fillAreaStyle, "SURFACE_STYLE_FILL_AREA", fillArea);
      out.printf("#%d=%s('',(#%d));%n", sideStyles, "SURFACE_SIDE_STYLE", fillAreaStyle);
      out.printf("#%d=%s(.BOTH.,#%d);%n", surfStyleUsage, "SURFACE_STYLE_USAGE", sideStyles);

      // Presentation style assignment
      int styleAssignment = entityId.getAndIncrement();
      // One assignment holds both the surface fill style and the curve style.
      out.printf("#%d=%s((#%d,#%d));%n", styleAssignment, "PRESENTATION_STYLE_ASSIGNMENT",
          surfStyleUsage, curveStyle);

      // Styled item
      int styledItem = entityId.getAndIncrement();
      // The style is attached to the id stored for the object in the map.
      out.printf("#%d=%s('color',(#%d),#%d);%n", styledItem, "STYLED_ITEM", styleAssignment,
          shapeRep);

      // Mechanical design presentation
      int presentationRep = entityId.getAndIncrement();
      out.printf("#%d=%s('',(#%d),#%d);%n", presentationRep,
          "MECHANICAL_DESIGN_GEOMETRIC_PRESENTATION_REPRESENTATION", styledItem, geoContextId);
    }
  }
}
