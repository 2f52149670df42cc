package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.LoopEdge;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a MANIFOLD_SOLID_BREP into a single ObjectInfo. Structural errors throw
 * IllegalArgumentException, and null means no geometry could be built.
 */
public class ManifoldSolidBRepImporter {
  private ManifoldSolidBRepImporter() {}

  // Create object from a MANIFOLD_SOLID_BREP entity
  public static ObjectInfo createObjectFromManifoldSolidBrep(
      STEPEntity itemEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
    if (!"MANIFOLD_SOLID_BREP".equals(itemEntity.getType()))
      throw new IllegalArgumentException("Expected MANIFOLD_SOLID_BREP entity");

    // Get the outer shell
    Object outerShellRefObj = itemEntity.getParameter(1);
    // Parameter 1 must be an entity id string that is a key in entities; anything else is
    // rejected.
    if (!(outerShellRefObj instanceof String))
      throw new IllegalArgumentException("MANIFOLD_SOLID_BREP outer shell reference is invalid");
    String outerShellRef = (String) outerShellRefObj;

    STEPEntity outerShellEntity = entities.get(outerShellRef);
    if (outerShellEntity == null) throw new IllegalArgumentException("Outer shell entity not found");

    // Process the outer shell
    return createObjectFromShell(itemEntity, outerShellEntity, entities, name, coords);
  }

  // Create object from a CLOSED_SHELL or OPEN_SHELL entity
  private static ObjectInfo createObjectFromShell(
      STEPEntity manifoldSolidBrepEntity,
      STEPEntity shellEntity,
      Map<String, STEPEntity> entities,
      String name,
      CoordinateSystem coords) {
    if (!"CLOSED_SHELL".equals(shellEntity.getType()) && !"OPEN_SHELL".equals(shellEntity.getType()))
      throw new IllegalArgumentException("Expected CLOSED_SHELL or OPEN_SHELL entity");

    // Try to handle specific shapes first
    if ("CLOSED_SHELL".equals(shellEntity.getType()) && isCubicalShape(shellEntity, entities))
      // Handle cubical shape
      return CubicalSurfaceImporter.handleCubicalSurface(manifoldSolidBrepEntity, entities, name);

    // Try to detect and handle conical surfaces
    ObjectInfo info =
        CylindricalSurfaceImporter.handleConicalSurface(shellEntity, entities, name);
    if (info != null) return info;

    // Try to detect and handle cylindrical surfaces
    info =
        CylindricalSurfaceImporter.handleCylindricalSurface(shellEntity, entities, name);
    if (info != null) return info;

    // If no special handling is needed and no faces were processed by
    // specialized methods,
    // proceed with standard processing of each face
    List<Object> faceRefs = shellEntity.getListParameter(1); // Faces list
    if (faceRefs == null || faceRefs.isEmpty())
      throw new IllegalArgumentException("Shell has no faces");

    // Process each face; the triangles of all mesh faces are gathered into one mesh, sharing
    // equal points, while a face of another kind (e.g. a sphere) is the object itself.
    List<Vec3> vertexList = new ArrayList<>();
    List<int[]> faceIndexList = new ArrayList<>();
    Map<String, Integer> vertexIndexMap = new HashMap<>();
    for (Object faceRefObj : faceRefs) {
      // Non-string references and faces that are missing or not ADVANCED_FACE are skipped.
      if (!(faceRefObj instanceof String)) continue;
      String faceRef = (String) faceRefObj;

      STEPEntity faceEntity = entities.get(faceRef);
      if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

      ObjectInfo faceInfo = processAdvancedFace(faceEntity, entities, coords, name);
      if (faceInfo == null) continue;
      if (!(faceInfo.getObject() instanceof TriangleMesh)) return faceInfo;
      Vec3[] points = ((TriangleMesh) faceInfo.getObject()).getVertexPositions();
      int[] index = new int[points.length];
      for (int i = 0; i < points.length; i++)
        index[i] = STEPImporterUtils.addVertex(coords.toLocal().times(faceInfo.getCoords().fromLocal().times(points[i])), vertexList, vertexIndexMap);
      for (TriangleMesh.Face f : ((TriangleMesh) faceInfo.getObject()).getFaces())
        faceIndexList.add(new int[] {index[f.v1], index[f.v2], index[f.v3]});
    }
    if (faceIndexList.isEmpty()) return null; // No valid face found
    return new ObjectInfo(new TriangleMesh(vertexList.toArray(new Vec3[0]), faceIndexList.toArray(new int[0][])), coords, name);
  }

  // Process an ADVANCED_FACE entity
  private static ObjectInfo processAdvancedFace(
      STEPEntity faceEntity, Map<String, STEPEntity> entities, CoordinateSystem coords, String name) {
    // Get face bounds
    List<Object> boundRefs = faceEntity.getListParameter(1);

    if (boundRefs == null || boundRefs.isEmpty()) return null;

    // Get the surface
    Object surfaceRefObj = faceEntity.getParameter(2);
    if (!(surfaceRefObj instanceof String)) return null;

    String surfaceRef = (String) surfaceRefObj;
    STEPEntity surfaceEntity = entities.get(surfaceRef);
    if (surfaceEntity == null) return null;

    // getAllTypes covers complex entities that list several types, so B-spline surfaces are
    // recognised even when combined with others. The sphere and extrusion tests look only at the
    // main type.
    List<String> surfaceTypes = surfaceEntity.getAllTypes();

    if ("SPHERICAL_SURFACE".equals(surfaceEntity.getType())) {
      return SphericalSurfaceImporter.handleSphericalSurface(
          faceEntity, surfaceEntity, entities, name);
    } else if (surfaceTypes.contains("B_SPLINE_SURFACE_WITH_KNOTS")
        || surfaceTypes.contains("RATIONAL_B_SPLINE_SURFACE")) {
      // try solving it as an elliptical surface
      ObjectInfo info =
          CylindricalSurfaceImporter.handleEllipticalSurface(
              faceEntity, surfaceEntity, entities, name);
      if (info != null) return info;

      // Fall back to generic B-spline handling
      return BSplineSurfaceImporter.handleBSplineSurface(
          faceEntity, surfaceEntity, entities, name, coords);
    } else if ("SURFACE_OF_LINEAR_EXTRUSION".equals(surfaceEntity.getType())) {
      // If this handler returns null, the method falls through to return null, so extrusion faces
      // never reach bound triangulation.
      ObjectInfo info =
          CylindricalSurfaceImporter.handleSurfaceOfLinearExtrusion(
              faceEntity, surfaceEntity, entities, name);
      if (info != null) return info;
    } else {
      // Process each bound
      List<Vec3> vertexList = new ArrayList<>();
      List<int[]> faceIndexList = new ArrayList<>();
      Map<String, Integer> vertexIndexMap = new HashMap<>();

      for (Object boundRefObj : boundRefs) {
        if (!(boundRefObj instanceof String)) continue;
        String boundRef = (String) boundRefObj;

        STEPEntity faceBoundEntity = entities.get(boundRef);
        if (faceBoundEntity == null
            || (!"FACE_BOUND".equals(faceBoundEntity.getType())
                && !"FACE_OUTER_BOUND".equals(faceBoundEntity.getType()))) continue;

        processFaceBound(faceBoundEntity, entities, vertexList, faceIndexList, vertexIndexMap);
      }

      // Create the mesh from every bound
      if (!vertexList.isEmpty() && !faceIndexList.isEmpty()) {
        Vec3[] vertexArray = vertexList.toArray(new Vec3[0]);
        int[][] faceArray = faceIndexList.toArray(new int[0][]);

        TriangleMesh mesh = new TriangleMesh(vertexArray, faceArray);
        ObjectInfo info = new ObjectInfo(mesh, coords, name);

        return info;
      }
    }
    return null;
  }

  // Process a FACE_BOUND entity
  private static void processFaceBound(
      STEPEntity faceBoundEntity,
      Map<String, STEPEntity> entities,
      List<Vec3> vertexList,
      List<int[]> faceIndexList,
      Map<String, Integer> vertexIndexMap) {
    // Get the outer loop
    Object boundRefObj = faceBoundEntity.getParameter(1);
    if (!(boundRefObj instanceof String)) return;
    String boundRef = (String) boundRefObj;

    STEPEntity loopEntity = entities.get(boundRef);
    if (loopEntity == null) return;

    // Parameter 1 of an EDGE_LOOP is the list of ORIENTED_EDGE references.
    if ("EDGE_LOOP".equals(loopEntity.getType())) {
      // Get edges
      List<Object> edgeRefs = loopEntity.getListParameter(1); // OrientedEdges list
      if (edgeRefs == null || edgeRefs.isEmpty()) return;

      // Process each edge - collect edges first, then order them
      List<LoopEdge> loopEdges = new ArrayList<>();
      for (Object edgeRefObj : edgeRefs) {
        if (!(edgeRefObj instanceof String)) continue;
        String edgeRef = (String) edgeRefObj;

        STEPEntity edgeEntity = entities.get(edgeRef);
        if (edgeEntity == null || !"ORIENTED_EDGE".equals(edgeEntity.getType())) continue;

        // Registers the edge's endpoints in vertexList and returns their indices; a null result
        // drops the edge.
        LoopEdge loopEdge =
            STEPImporterUtils.processOrientedEdge(edgeEntity, entities, vertexList, vertexIndexMap);
        if (loopEdge != null) loopEdges.add(loopEdge);
      }

      // Order edges to form a continuous loop using start/end vertex indices
      List<Integer> loopVertexIndices = orderEdgesToFormLoop(loopEdges);

      // Create a triangular fan if we have at least 3 vertices in the loop
      if (loopVertexIndices.size() >= 3)
        // Create a triangular fan centered on the first vertex
        for (int i = 1; i < loopVertexIndices.size() - 1; i++) {
          int v0 = loopVertexIndices.get(0); // Center vertex
          int v1 = loopVertexIndices.get(i); // First vertex of the edge
          int v2 = loopVertexIndices.get(i + 1); // Second vertex of the edge

          faceIndexList.add(new int[] {v0, v1, v2});
        }
    } else if ("VERTEX_LOOP".equals(loopEntity.getType())) processVertexLoop(loopEntity, entities, vertexList, faceIndexList, vertexIndexMap);
  }

  // Process a VERTEX_LOOP entity
  private static void processVertexLoop(
      STEPEntity vertexLoopEntity,
      Map<String, STEPEntity> entities,
      List<Vec3> vertexList,
      List<int[]> faceIndexList,
      Map<String, Integer> vertexIndexMap) {
    // Process the vertex
    Object vertexRefObj = vertexLoopEntity.getParameter(1);
    if (!(vertexRefObj instanceof String)) return;
    String vertexRef = (String) vertexRefObj;

    STEPEntity vertexEntity = entities.get(vertexRef);
    if (vertexEntity == null || !"VERTEX_POINT".equals(vertexEntity.getType())) return;

    Vec3 point = STEPImporterUtils.getVertexPointCoordinates(vertexEntity, entities);
    if (point == null) return;

    // A vertex loop adds one vertex and no triangle.
    STEPImporterUtils.addVertex(point, vertexList, vertexIndexMap);
  }

  // Remove an edge from both mapping structures
  private static void removeEdgeFromMaps(
      LoopEdge edge,
      Map<Integer, List<LoopEdge>> startIndexMap,
      Map<Integer, List<LoopEdge>> endIndexMap) {
    // List.remove uses equals and removes one match. Emptied lists are dropped from the maps.
    List<LoopEdge> startEdges = startIndexMap.get(edge.getStartIndex());
    if (startEdges != null) {
      startEdges.remove(edge);
      if (startEdges.isEmpty()) startIndexMap.remove(edge.getStartIndex());
    }

    List<LoopEdge> endEdges = endIndexMap.get(edge.getEndIndex());
    if (endEdges != null) {
      endEdges.remove(edge);
      if (endEdges.isEmpty()) endIndexMap.remove(edge.getEndIndex());
    }
  }

  // Method to order edges to form a continuous loop based on vertex indices
  private static List<Integer> orderEdgesToFormLoop(List<LoopEdge> loopEdges) {
    // Create maps to find edges by their start or end vertex indices for
    // efficient lookup
    Map<Integer, List<LoopEdge>> startIndexMap = new HashMap<>();
    Map<Integer, List<LoopEdge>> endIndexMap = new HashMap<>();

    // Populate maps with edges indexed by their start/end vertices
    for (LoopEdge edge : loopEdges) {
      startIndexMap.computeIfAbsent(edge.getStartIndex(), k -> new ArrayList<>()).add(edge);
      endIndexMap.computeIfAbsent(edge.getEndIndex(), k -> new ArrayList<>()).add(edge);
    }

    // Create the ordered list of vertex indices for the loop
    List<Integer> loopVertexIndices = new ArrayList<>();
    if (loopEdges.isEmpty()) return loopVertexIndices;

    // Start with the first edge
    LoopEdge startingEdge = loopEdges.get(0);
    loopVertexIndices.add(startingEdge.getStartIndex());
    loopVertexIndices.add(startingEdge.getEndIndex());
    // Remove this edge from our maps so it's not processed again
    removeEdgeFromMaps(startingEdge, startIndexMap, endIndexMap);

    // Continue building the loop until we return to the start
    int currentIndex = startingEdge.getEndIndex();
    // Each pass either removes one edge from startIndexMap or breaks, so it runs at most
    // loopEdges.size() times.
    while (true) {
      // Find any edges that start at this vertex
      List<LoopEdge> nextEdges = startIndexMap.get(currentIndex);
      // Stops when no unused edge starts at the current vertex, e.g. an open chain.
      if (nextEdges == null || nextEdges.isEmpty()) break;

      // Take the first available edge
      LoopEdge nextEdge = nextEdges.get(0);
      // Stop once the loop closes back on its first vertex
      if (nextEdge.getEndIndex() == loopVertexIndices.get(0)) break;
      loopVertexIndices.add(nextEdge.getEndIndex());
      currentIndex = nextEdge.getEndIndex();

      // Remove this edge from our maps
      removeEdgeFromMaps(nextEdge, startIndexMap, endIndexMap);
    }
    return loopVertexIndices;
  }

  // Helper method to detect cubical shapes
  private static boolean isCubicalShape(
      STEPEntity shellEntity, Map<String, STEPEntity> entities) {
    // A cubical shape should have 6 faces
    List<Object> faceRefs = shellEntity.getListParameter(1);
    if (faceRefs == null || faceRefs.size() != 6) return false;

    // Check if all faces are planar
    int planeCount = 0;
    for (Object faceRefObj : faceRefs) {
      if (!(faceRefObj instanceof String)) return false;
      String faceRef = (String) faceRefObj;
      STEPEntity faceEntity = entities.get(faceRef);
      if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) return false;
      // Check if face is planar (simplified check)
      List<Object> boundRefs = faceEntity.getListParameter(1);
      if (boundRefs == null || boundRefs.size() != 1) return false;
      // Get surface
      Object surfaceRefObj = faceEntity.getParameter(2);
      if (!(surfaceRefObj instanceof String)) return false;
      String surfaceRef = (String) surfaceRefObj;
      STEPEntity surfaceEntity = entities.get(surfaceRef);
      if (surfaceEntity == null || !"PLANE".equals(surfaceEntity.getType())) return false;
      planeCount++;
    }
    return planeCount == 6;
  }
}
