package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.object.TriangleMesh.Face;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Exporter for tessellated geometry in STEP format.
 * Handles:
 * - Triangulated faces and surfaces
 * - Vertex normals
 * - Tessellated shells
 */
public class TessellatedShapeExporter {

  /**
   * Private constructor to prevent instantiation of utility class.
   */
  private TessellatedShapeExporter() {
  }

  /**
   * Write a triangle mesh in tessellated format.
   *
   * @param mesh     The triangle mesh to write
   * @param obj      ObjectInfo containing the name and coordinate system
   * @param out      Print writer for output
   * @param entityId Entity ID counter
   * @param geoContextId Geometric representation context ID
   * @return The tessellated shell ID
   */
  public static int writeMesh(TriangleMesh mesh, ObjectInfo obj,
      PrintWriter out, AtomicInteger entityId, int geoContextId) {
    // Objects without a name are exported as "MeshObject" in the product definition.
    String name = obj.name != null ? obj.name : "MeshObject";

    // Write basic product structure
    STEPExporterUtils.writeProductDefinition(out, entityId, name);

    // Write shape representation -- just write a dummy placeholder; it will be filled in later
    String tessellatedShellShapeRep = writeShapeRepresentation(out, entityId, obj);

    // Write tessellated shell
    CoordinateSystem csys = obj.getCoords();
    // The shell is written before the shape representation is printed, because its id is only
    // known here. The representation line therefore appears after the shell even though its id was
    // allocated earlier.
    Integer id = writeMeshTessellatedShells(mesh, csys, out, entityId);

    // Write the shape representation with the proper tessellated shell ID
    out.print(
        tessellatedShellShapeRep.replace("$TESSELLATED_SHELL_ID$", "#" + id.toString()).replace(
            "#$GEOMETRIC_REPRESENTATION_CONTEXT-ID$", "#" + geoContextId));

    // Returns the tessellated shell id, not the shape representation id.
    return id;
  }

  /**
   * Write tessellated shells for a mesh.
   *
   * @param mesh  mesh instance
   * @param csys  local coordinate system
   * @param out   print writer to write to
   * @param entityId entity ID
   * @return entity ID of set of tessellated shells
   */
  private static Integer writeMeshTessellatedShells(final TriangleMesh mesh,
      final CoordinateSystem csys, final PrintWriter out, final AtomicInteger entityId) {

    MeshVertex[] vertices = mesh.getVertices();
    Face[] faces = mesh.getFaces();
    int vertexCount = vertices.length;
    int faceCount = faces.length;

    // Collect vertex coordinates
    // STEP tessellated geometry requires coordinates in a specific format
    List<String> coordStrings = new ArrayList<>();
    for (MeshVertex vertex : vertices) {
      Vec3 point = vertex.r;
      // Transform from local to world coordinates
      Vec3 transformedPoint = csys.fromLocal().times(point);
      coordStrings.add(
          String.format(Locale.ROOT, "(%.6f,%.6f,%.6f)", transformedPoint.x, transformedPoint.y,
              transformedPoint.z));
    }

    // Write coordinates_list entity
    int coordsListId = entityId.getAndIncrement();
    // Vertices keep their array order, so vertices[i] becomes point i+1 of this list.
    out.printf("#%d=COORDINATES_LIST('',%d,( %s ));%n", coordsListId, vertexCount,
        String.join(",", coordStrings));

    // Get or compute vertex normals
    Vec3[] normals = mesh.getNormals();
    // Normals are recomputed whenever there is not exactly one per vertex.
    if (normals == null || normals.length != vertexCount) {
      // Compute normals if not provided
      normals = new Vec3[vertexCount];

      // Initialize
      for (int i = 0; i < vertexCount; i++) {
        // Each vertex normal starts at zero so that face normals can be summed into it.
        normals[i] = new Vec3(0, 0, 0);
      }

      // Accumulate face normals to vertices
      for (Face face : faces) {
        int v1Index = face.getVertex(0);
        int v2Index = face.getVertex(1);
        int v3Index = face.getVertex(2);

        Vec3 v1 = vertices[v1Index].r;
        Vec3 v2 = vertices[v2Index].r;
        Vec3 v3 = vertices[v3Index].r;

        // Calculate face normal
        Vec3 edge1 = v2.minus(v1);
        Vec3 edge2 = v3.minus(v1);
        // The face normal is normalized before it is added, so every face contributes equally
        // whatever its area.
        Vec3 faceNormal = edge1.cross(edge2).getNormal();

        // Add to vertex normals
        normals[v1Index] = normals[v1Index].plus(faceNormal);
        normals[v2Index] = normals[v2Index].plus(faceNormal);
        normals[v3Index] = normals[v3Index].plus(faceNormal);
      }

      // Normalize
      for (int i = 0; i < vertexCount; i++) {
        normals[i] = normals[i].getNormal();
      }
    }

    // Collect normal directions
    // Transform from local to world coordinates
    List<String> directionStrings = new ArrayList<>();
    for (Vec3 normal : normals) {
      // The normal is normalized again after the transform so that each written direction stays
      // unit length.
      Vec3 transformedNormal = csys.fromLocal().timesDirection(normal).getNormal();
      directionStrings.add(
          String.format(Locale.ROOT, "(%.6f,%.6f,%.6f)", transformedNormal.x, transformedNormal.y,
              transformedNormal.z));
    }

    // In STEP tessellated geometry, pnindex values start at 1, not 0
    List<String> pnIndices = new ArrayList<>();
    // This is an identity mapping with one normal per point: pnindex entry i+1 refers to
    // coordinate i+1.
    for (int i = 0; i < vertexCount; i++) {
      pnIndices.add(String.valueOf(i + 1));  // Add 1 to make it 1-based indexing
    }

    // The max value should be the number of vertices
    int pnmax = vertexCount;

    // Group triangles by color
    Map<RGBColor, List<Integer>> trianglesByColor = new HashMap<>();

    for (int i = 0; i < faceCount; i++) {
      Face face = faces[i];
      // Faces without a colour fall back to 0.8 grey. Faces are grouped only when their RGBColor
      // values are equal under equals/hashCode.
      RGBColor color = mesh.getFaceColor(i);
      // If no color defined, use default gray
      if (color == null) {
        color = new RGBColor(0.8, 0.8, 0.8);
      }

      // Add face index to appropriate color group
      trianglesByColor.computeIfAbsent(color, k -> new ArrayList<>()).add(i);
    }

    // Create triangulated faces and style them, grouped by color
    List<Integer> faceIds = new ArrayList<>();
    // HashMap order is unspecified, so the face order and the entity ids per colour can differ
    // between runs.
    for (Map.Entry<RGBColor, List<Integer>> entry : trianglesByColor.entrySet()) {
      RGBColor color = entry.getKey();
      List<Integer> triangleIndices = entry.getValue();

      // Create color
      int colorRGB = entityId.getAndIncrement();
      out.printf("#%d=COLOUR_RGB('Color', %.6f, %.6f, %.6f);%n", colorRGB, color.getRed(),
          color.getGreen(), color.getBlue());

      // Create shader / style
      int surfaceColor = entityId.getAndIncrement();
      out.printf("#%d=FILL_AREA_STYLE_COLOUR('',#%d);%n", surfaceColor, colorRGB);

      int fillArea = entityId.getAndIncrement();
      out.printf("#%d=FILL_AREA_STYLE('',(#%d));%n", fillArea, surfaceColor);

      int fillAreaStyle = entityId.getAndIncrement();
      out.printf("#%d=SURFACE_STYLE_FILL_AREA(#%d);%n", fillAreaStyle, fillArea);

      int sideStyles = entityId.getAndIncrement();
      out.printf("#%d=SURFACE_SIDE_STYLE('',(#%d));%n", sideStyles, fillAreaStyle);

      int surfStyleUsage = entityId.getAndIncrement();
      out.printf("#%d=SURFACE_STYLE_USAGE(.BOTH.,#%d);%n", surfStyleUsage, sideStyles);

      int styleAssignment = entityId.getAndIncrement();
      out.printf("#%d=PRESENTATION_STYLE_ASSIGNMENT((#%d));%n", styleAssignment, surfStyleUsage);

      // Write triangulated faces for this group
      List<String> triangleIndicesList = new ArrayList<>();
      for (Integer idx : triangleIndices) {
        Face face = faces[idx];

        // Add 1 to each vertex index for STEP format
        int v1 = face.getVertex(0) + 1;
        int v2 = face.getVertex(1) + 1;
        int v3 = face.getVertex(2) + 1;

        String triangleIndex = String.format("(%d,%d,%d)", v1, v2, v3);
        triangleIndicesList.add(triangleIndex);
      }

      // Write triangulated face
      int faceId = entityId.getAndIncrement();
      // Every colour group repeats the full normal list and pnindex list, and only the triangles
      // differ. Output size therefore grows with the number of colours times the number of
      // vertices.
      out.printf("#%d=TRIANGULATED_FACE('%s',#%d,%d,( %s ),$, (%s), (%s) );%n", faceId,
          mesh.name != null ? mesh.name.replace("'", "''") : "MeshFace", coordsListId, pnmax, String.join(",",
              directionStrings), String.join(",", pnIndices),
          String.join(",", triangleIndicesList));

      faceIds.add(faceId);

      int styledface = entityId.getAndIncrement();
      out.printf("#%d=STYLED_ITEM('',(#%d),#%d);%n", styledface, styleAssignment, faceId);
    }

    // The shell id is allocated after all faces, so it is always higher than theirs.
    int tessellatedShell = entityId.getAndIncrement();

    // Build the comma-separated list of face entity references
    String entityRefs = faceIds.stream().map(id -> "#" + id).collect(Collectors.joining(","));

    // A mesh with no faces produces a shell with an empty face list "()".
    out.printf("#%d=TESSELLATED_SHELL('%s',(%s),$);%n", tessellatedShell,
        mesh.name != null ? mesh.name.replace("'", "''") : ("UntitledMesh" + tessellatedShell), entityRefs);

    return tessellatedShell;
  }

  /**
   * Write a shape representation entity with placeholders to be filled later.
   *
   * @param out      Print writer for output
   * @param entityId Entity ID counter
   * @param obj      ObjectInfo containing the shape
   * @return SHAPE_REPRESENTATION entity text containing the placeholders
   */
  private static String writeShapeRepresentation(PrintWriter out,
      AtomicInteger entityId, ObjectInfo obj) {
    // All five ids are reserved up front. The representation gets the lowest id even though it is
    // printed last, by the caller.
    int rep = entityId.getAndIncrement();
    int axisPlacement = entityId.getAndIncrement();
    int refPoint = entityId.getAndIncrement();
    int zDirId = entityId.getAndIncrement();
    int xDirId = entityId.getAndIncrement();

    CoordinateSystem coords = obj.getCoords();
    Vec3 origin = coords.getOrigin();
    Vec3 zdir = coords.getZDirection();
    Vec3 xdir = coords.getXDirection();

    // Make sure direction vectors are normalized
    zdir = zdir.getNormal();
    xdir = xdir.getNormal();

    // instantiate the dummy shape representation entity
    String repstring = String.format(
        "#%d=SHAPE_REPRESENTATION('%s',(#%d,$TESSELLATED_SHELL_ID$), #$GEOMETRIC_REPRESENTATION_CONTEXT-ID$);%n",
        rep, obj.name != null ? obj.name.replace("'", "''") : "", axisPlacement);
    // The placement refers to the point and directions by their reserved ids before those entities
    // are written.
    out.printf("#%d=AXIS2_PLACEMENT_3D('',#%d,#%d,#%d);%n", axisPlacement, refPoint, zDirId, xDirId);

    out.printf("#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n", refPoint, origin.x, origin.y,
        origin.z);
    out.printf("#%d=DIRECTION('',(%.6f,%.6f,%.6f));%n", zDirId, zdir.x, zdir.y, zdir.z);
    out.printf("#%d=DIRECTION('',(%.6f,%.6f,%.6f));%n", xDirId, xdir.x, xdir.y, xdir.z);
    return repstring;
  }

}
