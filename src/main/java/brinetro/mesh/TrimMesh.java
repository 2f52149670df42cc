/*
 * Trims meshes against the other visible objects in the scene. Spline-mesh border points are moved
 * to where the line toward their inward neighbour meets another object's triangles, and
 * triangle-mesh edges are split where they cross such triangles. Two routes lead in:
 * trimSelectedObjects passes each selected object to the per-object methods, which write results
 * straight into the ObjectInfo, while trimSplineMesh and trimTriangleMesh work on the object open
 * in a mesh editor window and hand results to that editor. Every route converts local vertices to
 * world space with LayoutModeling coordinates, asks edgeIntersectsScene for a hit in world space,
 * and maps the hit back to local space with toLocal before storing it.
 */
package brinetro.mesh;

import brinetro.ADSWindow;
import brinetro.Intersect2;
import brinetro.LayoutModeling;
import brinetro.MeshEditorWindow;
import brinetro.Scene;
import brinetro.SplineMeshEditorWindow;
import brinetro.TriMeshEditorWindow;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Holds no fields; every method is static, so the only state passed between calls is the scene,
 * the ObjectInfo and the editor objects handed in.
 */
public class TrimMesh {

    /**
     * Scene-level trim: sorts the selected objects by mesh type, trims each one, and reports how
     * many objects changed. Selected objects of other types are silently ignored.
     */
    public static void trimSelectedObjects(ADSWindow window) {
        LayoutModeling layout = new LayoutModeling();
        Scene scene = window.getScene();
        int[] sel = window.getSelectedIndices();
        // With nothing selected, the method shows a notice and returns before touching any object.
        if (sel.length < 1) {
            //message: No object is selected
            ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
            // UIManager.put changes the look-and-feel default, so this minimum size also applies
            // to any option pane shown afterwards, not just this one.
            UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
            JOptionPane.showMessageDialog(null, "Select one or more mesh objects to trim.", "Note",
            JOptionPane.INFORMATION_MESSAGE, iconImage);
            return;
        }

        
        // Collecting into two lists first means that all triangle meshes are trimmed before any
        // spline mesh, whatever order the selection is in.
        Vector<ObjectInfo> triangleMeshList = new Vector<ObjectInfo>();
        Vector<ObjectInfo> splineMeshList = new Vector<ObjectInfo>();

        Vector<ObjectInfo> sceneObjects = scene.getObjects();
        for (int i = 0; i < sel.length; i++) {
            // The selected indices index the scene's object vector directly.
            ObjectInfo info = sceneObjects.elementAt(sel[i]);
            Object3D obj = info.getObject();
            if (obj instanceof SplineMesh) {
                splineMeshList.addElement(info);
            }
            if (obj instanceof TriangleMesh) {
                triangleMeshList.addElement(info);
            }
        }


        // Counts objects, not points: each per-object call adds 0 or 1, so three trimmed meshes
        // give 3.
        int changes = 0;

        for (int j = 0; j < triangleMeshList.size(); j++) {
            ObjectInfo currInfo = triangleMeshList.elementAt(j);
            changes += trimTriangleMeshObject(window, currInfo);
        }

        for (int j = 0; j < splineMeshList.size(); j++) {
            ObjectInfo currInfo = splineMeshList.elementAt(j);
            changes += trimSplineMeshObject(window, currInfo);
        }
    
        // Both branches show the same text; with no change the dialog reads "0 Objects updated."
        if (changes > 0) {
        //message: Objects updated
            ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
            UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
            JOptionPane.showMessageDialog(null, changes + " Objects updated.", "Note",
            JOptionPane.INFORMATION_MESSAGE, iconImage);
        } else {
        //message: No change made.
            ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
            UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
            JOptionPane.showMessageDialog(null, changes + " Objects updated.", "Note",
            JOptionPane.INFORMATION_MESSAGE, iconImage);
        }
        
    }

    /**
     * Moves each border vertex of a spline mesh's u-by-v control grid onto the first scene hit
     * found on the line toward its inward neighbour. Returns 1 if at least one vertex moved and 0
     * otherwise, including when the object is not a SplineMesh.
     */
    public static int trimSplineMeshObject(ADSWindow window, ObjectInfo info) {
        LayoutModeling layout = new LayoutModeling();
        Scene scene = window.getScene();
        Object3D obj = info.getObject();
        int pointsUpdated = 0;
        int pointsFailed = 0;

        if (obj instanceof SplineMesh) {
            SplineMesh splineMesh = (SplineMesh) obj;

            //establish CoordinateSystem
            
            CoordinateSystem cs = layout.getCoords(info);
            // mat4 maps local positions to world space for the intersection test, and mat4To maps
            // a world-space hit back to the mesh's local space for storage.
            Mat4 mat4 = cs.duplicate().fromLocal();
            Mat4 mat4To = cs.duplicate().toLocal();

            // This array is written back through setVertexPositions; only entries at trimmed
            // indices are replaced.
            Vec3[] vertexPositions = splineMesh.getVertexPositions();

            MeshVertex[] verts = splineMesh.getVertices();

            // Built once before the loop and never refreshed, so every neighbour lookup below uses
            // world positions from before any trimming in this call.
            Vector<Vec3> worldVerts = new Vector<Vec3>();
            for (int v = 0; v < verts.length; v++) {
                Vec3 vert = new Vec3(verts[v].r);
                mat4.transform(vert);
                worldVerts.addElement(vert);
            }

            
            int uSize = splineMesh.getUSize();
            int vSize = splineMesh.getVSize();

            // For example, with uSize 4 and vSize 3, vertex 6 sits at x = 6 % 4 = 2 and y = 6 / 4
            // = 1.
            for (int i = 0; i < verts.length; i++) {
                // Each border point is trimmed along the line towards its neighbour one step inward.
                // The point index maps to grid coordinates as x = i % uSize, y = i / uSize.
                int pointIndexX = i % uSize;
                int pointIndexY = i / uSize;

                Vec3 selPoint = worldVerts.elementAt(i);
                Vec3 edgePoint = null;


                boolean leftEdge = false;
                boolean rightEdge = false;
                boolean topEdge = false;
                boolean bottomEdge = false;

                // A corner vertex sets two flags, such as left and bottom for vertex 0, which
                // sends it to the corner cases further down.
                if (pointIndexX == 0) {
                    leftEdge = true;
                }
                if (pointIndexX == uSize - 1) {
                    rightEdge = true;
                }
                if (pointIndexY == 0) {
                    bottomEdge = true;
                }
                if (pointIndexY == vSize - 1) {
                    topEdge = true;
                }
                

                // Non-corner border points pick the neighbour one step inward along the same row
                // or column. With uSize 4 and vSize 3, vertex 4 (x 0, y 1) is a left-edge point
                // and picks index 1 * 4 + 1 = 5.
                if (leftEdge && !topEdge && !bottomEdge) {
                    int edgeX = 1;
                    int edgeY = pointIndexY;
                    int edgePointIndex = (edgeY * uSize) + edgeX;
                    edgePoint = worldVerts.elementAt(edgePointIndex);
                }
                if (rightEdge && !topEdge && !bottomEdge) {
                    int edgeX = uSize - 2;
                    int edgeY = pointIndexY;
                    int edgePointIndex = (edgeY * uSize) + edgeX;
                    edgePoint = worldVerts.elementAt(edgePointIndex);
                }
                if (topEdge && !leftEdge && !rightEdge) {
                    int edgeX = pointIndexX;
                    int edgeY = vSize - 2;
                    int edgePointIndex = (edgeY * uSize) + edgeX;
                    edgePoint = worldVerts.elementAt(edgePointIndex);
                }
                if (bottomEdge && !leftEdge && !rightEdge) {
                    int edgeX = pointIndexX;
                    int edgeY = 1;
                    int edgePointIndex = (edgeY * uSize) + edgeX;
                    edgePoint = worldVerts.elementAt(edgePointIndex);
                }


                // Corner points pick the diagonal inward neighbour. With uSize 4 and vSize 3,
                // vertex 0 picks 1 * 4 + 1 = 5, and vertex 11 (x 3, y 2, right-top) picks 1 * 4 +
                // 2 = 6.
                if (leftEdge && bottomEdge) {
                    int edgeX = 1;
                    int edgeY = 1;
                    int edgePointIndex = (edgeY * uSize) + edgeX;
                    edgePoint = worldVerts.elementAt(edgePointIndex);
                }
                if (leftEdge && topEdge) {
                    int edgeX = 1;
                    int edgeY = vSize - 2;
                    int edgePointIndex = (edgeY * uSize) + edgeX;
                    edgePoint = worldVerts.elementAt(edgePointIndex);
                }

                if (rightEdge && bottomEdge) {
                    int edgeX = uSize - 2;
                    int edgeY = 1;
                    int edgePointIndex = (edgeY * uSize) + edgeX;
                    edgePoint = worldVerts.elementAt(edgePointIndex);
                }
                if (rightEdge && topEdge) {
                    int edgeX = uSize - 2;
                    int edgeY = vSize - 2;
                    int edgePointIndex = (edgeY * uSize) + edgeX;
                    edgePoint = worldVerts.elementAt(edgePointIndex);
                }


                // Interior points match none of the cases, keep a null edgePoint, and are left
                // untouched.
                if (edgePoint != null) {
                    // The border point is passed as the fixed point and the inward neighbour as
                    // the second point; any hit comes back in world coordinates.
                    Vec3 trimmedPoint = edgeIntersectsScene(info, selPoint, edgePoint, window);
                    if (trimmedPoint != null) {
                        // The hit is converted in place to local space, because vertexPositions
                        // holds local coordinates.
                        mat4To.transform(trimmedPoint);
                        vertexPositions[i] = trimmedPoint;
                        pointsUpdated++;
                        // The positions are written back, cached meshes cleared and the view
                        // redrawn after each moved point, not once at the end.
                        splineMesh.setVertexPositions(vertexPositions);
                        info.setObject(splineMesh);
                        info.clearCachedMeshes();

                        window.updateImage();
                    }    
                    if (trimmedPoint == null) {
                        pointsFailed++;
                    }
                }
            }
        }

        // Only 0 or 1 is returned, whatever the number of points moved, so that the caller counts
        // objects.
        int result = 0;  //greater than 0 means object(s) updated.
        if (pointsUpdated > 0) {
            result = 1;
        }
        return result;
    }

    /**
     * Splits every edge of a triangle mesh that crosses another visible object, inserting a vertex
     * at the crossing. Returns 1 if any edge was split, otherwise 0.
     */
    public static int trimTriangleMeshObject(ADSWindow window, ObjectInfo info) {
        LayoutModeling layout = new LayoutModeling();
        Object3D obj = info.getObject();
        int pointsUpdated = 0;
        int pointsFailed = 0;

        if (obj instanceof TriangleMesh) {
            TriangleMesh triangleMesh = (TriangleMesh) obj;

            //establish CoordinateSystem
            CoordinateSystem cs = layout.getCoords(info);
            Mat4 mat4 = cs.duplicate().fromLocal();
            Mat4 mat4To = cs.duplicate().toLocal();

            Vec3[] vertexPositions = triangleMesh.getVertexPositions();

            MeshVertex[] verts = triangleMesh.getVertices();

            Vector<Vec3> worldVerts = new Vector<Vec3>();
            for (int v = 0; v < verts.length; v++) {
                Vec3 vert = new Vec3(verts[v].r);
                mat4.transform(vert);
                worldVerts.addElement(vert);
            }

            // The edge array is taken from the mesh as it was before any split, and the loop walks
            // it by index.
            TriangleMesh.Edge[] edges = triangleMesh.getEdges();
            TriangleMesh.Face[] faces = triangleMesh.getFaces();

            //Loop through the edges
            for (int e = 0; e < edges.length; e++) {
                TriangleMesh.Edge edge = edges[e];


                // Each edge is tested using the world positions of its two end vertices.
                Vec3 intersection = edgeIntersectsScene(info, worldVerts.elementAt(edge.v1), worldVerts.elementAt(edge.v2), window);
                if ( intersection !=null) {
                    // The hit is converted to local space before subdivideEdge receives it.
                    mat4To.transform(intersection);
                    // Each split yields a new mesh, which replaces the working mesh and the object
                    // stored in info, so the next split starts from it.
                    TriangleMesh newmesh = TriangleMesh.subdivideEdge(triangleMesh, e, intersection);
                    triangleMesh = newmesh;
                    info.setObject(newmesh);
                    info.clearCachedMeshes();
                    pointsUpdated++;
                    // World positions are rebuilt from the new mesh's vertices, so that vertex
                    // indices looked up for later edges resolve against the current mesh.
                    verts = newmesh.getVertices();
                    worldVerts.clear();
                    for (int v = 0; v < verts.length; v++) {
                        Vec3 vert = new Vec3(verts[v].r);
                        mat4.transform(vert);
                        worldVerts.addElement(vert);
                    }
                }
            }

            // A single redraw follows the whole edge loop.
            window.updateImage();
        }

        int result = 0;  //greater than 0 means object(s) updated.
        if (pointsUpdated > 0) {
            result = 1;
        }
        return result;
    }


    /**
     * Editor-level spline trim: applies the border-point rule to the selected points of the spline
     * mesh open in the editor, then reports how many points moved.
     */
    public static void trimSplineMesh(ADSWindow window, MeshEditorWindow editorWindow)  {
        LayoutModeling layout = new LayoutModeling();
        int pointsUpdated = 0;
        int pointsFailed = 0;

        ObjectInfo currObject = editorWindow.getObject();
        Object3D obj = currObject.getObject();


        if (obj instanceof SplineMesh) {
            SplineMesh splineMesh = (SplineMesh) obj;
            int selectionMode = editorWindow.getSelectionMode();

            // Only selection mode 0 is accepted; any other mode shows a message and changes
            // nothing.
            if (selectionMode != 0) {
                //message: Only Point Selection is supported.
                ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
                UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
                JOptionPane.showMessageDialog(null, "Only Point Selection is supported.", "Error",
                  JOptionPane.INFORMATION_MESSAGE, iconImage);
                return;
            }

            boolean[] selection = editorWindow.getSelection();
            boolean noSelection = true;


            // Becomes false if at least one entry is selected.
            for (int i=0; i< selection.length; i++) {
                if (selection[i]) {
                    noSelection = false;
                }
            }

            if (noSelection) {
                //Assume if no selection everything is selected
                for (int i=0; i< selection.length; i++) {
                   
                    // The array returned by the editor is filled in place, so with nothing
                    // selected every vertex is treated as selected.
                    selection[i] = true;
                }
            }

            //find the scene's own copy of the edited object.
            ObjectInfo realCurrObject = null;
            // Coordinates come from the scene's ObjectInfo with the same id as the edited one; if
            // several match, the last one found wins.
            Scene scene = window.getScene();
            Vector<ObjectInfo> sceneObjects = scene.getObjects();
            for (int j = 0; j < sceneObjects.size(); j++) {
                ObjectInfo compareInfo = sceneObjects.elementAt(j);
                if (compareInfo.getId() == currObject.getId()) {
                    realCurrObject = compareInfo;
                }
            }

            //establish CoordinateSystem
            CoordinateSystem cs = layout.getCoords(realCurrObject);
            Mat4 mat4 = cs.duplicate().fromLocal();
            Mat4 mat4To = cs.duplicate().toLocal();

            Vec3[] vertexPositions = splineMesh.getVertexPositions();

            MeshVertex[] verts = splineMesh.getVertices();

            Vector<Vec3> worldVerts = new Vector<Vec3>();
            for (int v = 0; v < verts.length; v++) {
                Vec3 vert = new Vec3(verts[v].r);
                mat4.transform(vert);
                worldVerts.addElement(vert);
            }

            int uSize = splineMesh.getUSize();
            int vSize = splineMesh.getVSize();

            // Selection entries line up with vertex indices, so selection[i] governs worldVerts
            // and vertexPositions at i.
            for (int i = 0; i < selection.length; i++) {
                if (selection[i]) {
                    // Each selected border point is trimmed along the line towards its neighbour one step inward.
                    // The point index maps to grid coordinates as x = i % uSize, y = i / uSize.
                    int pointIndexX = i % uSize;
                    int pointIndexY = i / uSize;

                    Vec3 selPoint = worldVerts.elementAt(i);
                    Vec3 edgePoint = null;


                    boolean leftEdge = false;
                    boolean rightEdge = false;
                    boolean topEdge = false;
                    boolean bottomEdge = false;

                    

                    if (pointIndexX == 0) {
                        leftEdge = true;
                    }
                    if (pointIndexX == uSize - 1) {
                        rightEdge = true;
                    }
                    if (pointIndexY == 0) {
                        bottomEdge = true;
                    }
                    if (pointIndexY == vSize - 1) {
                        topEdge = true;
                    }
                    

                    if (leftEdge && !topEdge && !bottomEdge) {
                        int edgeX = 1;
                        int edgeY = pointIndexY;
                        int edgePointIndex = (edgeY * uSize) + edgeX;
                        edgePoint = worldVerts.elementAt(edgePointIndex);
                    }
                    if (rightEdge && !topEdge && !bottomEdge) {
                        int edgeX = uSize - 2;
                        int edgeY = pointIndexY;
                        int edgePointIndex = (edgeY * uSize) + edgeX;
                        edgePoint = worldVerts.elementAt(edgePointIndex);
                    }
                    if (topEdge && !leftEdge && !rightEdge) {
                        int edgeX = pointIndexX;
                        int edgeY = vSize - 2;
                        int edgePointIndex = (edgeY * uSize) + edgeX;
                        edgePoint = worldVerts.elementAt(edgePointIndex);
                    }
                    if (bottomEdge && !leftEdge && !rightEdge) {
                        int edgeX = pointIndexX;
                        int edgeY = 1;
                        int edgePointIndex = (edgeY * uSize) + edgeX;
                        edgePoint = worldVerts.elementAt(edgePointIndex);
                    }


                    if (leftEdge && bottomEdge) {
                        int edgeX = 1;
                        int edgeY = 1;
                        int edgePointIndex = (edgeY * uSize) + edgeX;
                        edgePoint = worldVerts.elementAt(edgePointIndex);
                    }
                    if (leftEdge && topEdge) {
                        int edgeX = 1;
                        int edgeY = vSize - 2;
                        int edgePointIndex = (edgeY * uSize) + edgeX;
                        edgePoint = worldVerts.elementAt(edgePointIndex);
                    }

                    if (rightEdge && bottomEdge) {
                        int edgeX = uSize - 2;
                        int edgeY = 1;
                        int edgePointIndex = (edgeY * uSize) + edgeX;
                        edgePoint = worldVerts.elementAt(edgePointIndex);
                    }
                    if (rightEdge && topEdge) {
                        int edgeX = uSize - 2;
                        int edgeY = vSize - 2;
                        int edgePointIndex = (edgeY * uSize) + edgeX;
                        edgePoint = worldVerts.elementAt(edgePointIndex);
                    }


                    if (edgePoint != null) {
                        // The editor's ObjectInfo is passed only so that its id keeps the mesh
                        // from being tested against its own scene copy.
                        Vec3 trimmedPoint = edgeIntersectsScene(currObject, selPoint, edgePoint, window);
                        if (trimmedPoint != null) {
                            mat4To.transform(trimmedPoint);
                            vertexPositions[i] = trimmedPoint;
                            pointsUpdated++;
                            splineMesh.setVertexPositions(vertexPositions);
                            // The mesh's positions are always updated, but the editor receives the
                            // mesh again only when it is a SplineMeshEditorWindow.
                            if (editorWindow instanceof SplineMeshEditorWindow) {
                                ((SplineMeshEditorWindow) editorWindow).setObject(splineMesh);
                            }
                            editorWindow.repaint();
                        }
                        
                        if (trimmedPoint == null) {
                            pointsFailed++;
                        }
                    }

                }
            }
        }
        // Unlike trimSelectedObjects, no dialog is shown when nothing moved.
        if (pointsUpdated > 0) {
        //message: Points updated
            ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
            UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
            JOptionPane.showMessageDialog(null, pointsUpdated + " points updated.", "Mesh Trim",
            JOptionPane.INFORMATION_MESSAGE, iconImage);
        }
    }

    /**
    * Utility function for trimming. Checks whether the line through fixedEdgePoint and modifyEdgePoint (both in world
    * coordinates) intersects a face of any other visible object in the scene. If an intersection occurs the intersection
    * point is returned, otherwise null.
    */
    public static Vec3 edgeIntersectsScene(ObjectInfo currObject, Vec3 fixedEdgePoint, Vec3 modifyEdgePoint, ADSWindow window) {
        // Stays null, so null is returned whenever no face yields a usable hit.
        Vec3 point = null;
        LayoutModeling layout = new LayoutModeling();
        
        Scene scene = window.getScene();
        Vector<ObjectInfo> sceneObjects = scene.getObjects();
        for (int j = 0; j < sceneObjects.size(); j++) {
            ObjectInfo compareInfo = sceneObjects.elementAt(j);
            // Hidden objects, and objects hidden through a parent, are ignored as obstacles.
            if (compareInfo.isVisible() && !compareInfo.isHiddenByParent()) {
                Object3D currObj = compareInfo.getObject();
                // Comparing ids skips the object being trimmed, even when it is a different
                // ObjectInfo instance with the same id.
                if (currObject.getId() != compareInfo.getId()) {

                    TriangleMesh triangleMesh = null;
                    // Triangle meshes are used as they are; other objects are converted when
                    // canConvertToTriangleMesh returns a nonzero value, and objects that cannot be
                    // converted are skipped.
                    if (currObj instanceof TriangleMesh) {
                        triangleMesh = (TriangleMesh) currObj;
                    }
                    else if (currObj.canConvertToTriangleMesh() != 0) {
                        triangleMesh = currObj.convertToTriangleMesh(0.1);
                    }
                    if (triangleMesh != null) {
                        // The obstacle's vertices are moved into world space with its own
                        // coordinate system, so both sides of the test share one space.
                        CoordinateSystem cs = layout.getCoords(compareInfo);
                        Mat4 mat4 = cs.duplicate().fromLocal();

                        MeshVertex[] verts = triangleMesh.getVertices();

                        Vector<Vec3> worldVerts = new Vector<Vec3>();
                        for (int v = 0; v < verts.length; v++) {
                            Vec3 vert = new Vec3(verts[v].r);
                            mat4.transform(vert);
                            worldVerts.addElement(vert);
                        }

                        //Compare the edgePoint to the faces of the comparing mesh;
                        TriangleMesh.Face[] faces = triangleMesh.getFaces();

                        //loop through the faces;
                        for (int f = 0; f < faces.length; f++) {
                            // Faces are tried in order, and the search stops at the first accepted
                            // hit.
                            TriangleMesh.Face face = faces[f];
                            //check if the face collides with a line passing through the comparing point and the modifying point
                            Vec3 faceA = worldVerts.elementAt(face.v1);
                            Vec3 faceB = worldVerts.elementAt(face.v2);
                            Vec3 faceC = worldVerts.elementAt(face.v3);

                            // The two points define the line and the three world-space face
                            // corners define the triangle; null means no intersection.
                            Vec3 samplePointCollision = Intersect2.getIntersection(fixedEdgePoint, modifyEdgePoint, faceA, faceB, faceC);
                            if (samplePointCollision != null) {
                                // A hit exactly at the origin (0, 0, 0) is treated as a miss. The
                                // result is the first hit in scene-object and face order, not
                                // necessarily the one nearest the fixed point.
                                if (samplePointCollision.x != 0 || samplePointCollision.y != 0 || samplePointCollision.z != 0) {
                                    return samplePointCollision;
                                }
                            }


                        }
                    }   
                }
            }
        }
        return point;
    }


    //Subdivides the edges of the edited triangle mesh where they intersect other objects in the scene.
    public static void trimTriangleMesh(ADSWindow window, MeshEditorWindow editorWindow)  {
        // Processes every edge of the edited triangle mesh, with no check of selection mode or
        // selected points.
        LayoutModeling layout = new LayoutModeling();
        int pointsUpdated = 0;

        ObjectInfo currObject = editorWindow.getObject();
        Object3D obj = currObject.getObject();


        if (obj instanceof TriangleMesh) {
            TriangleMesh triangleMesh = (TriangleMesh) obj;
            int selectionMode = editorWindow.getSelectionMode();
            System.out.println("selectionMode: " + selectionMode);
            boolean[] selection = editorWindow.getSelection();

            //find the scene's own copy of the edited object.
            ObjectInfo realCurrObject = null;
            // As in trimSplineMesh, the scene's ObjectInfo with the matching id supplies the
            // coordinate system; the last match wins.
            Scene scene = window.getScene();
            Vector<ObjectInfo> sceneObjects = scene.getObjects();
            for (int j = 0; j < sceneObjects.size(); j++) {
                ObjectInfo compareInfo = sceneObjects.elementAt(j);
                if (compareInfo.getId() == currObject.getId()) {
                    realCurrObject = compareInfo;
                }
            }

            //establish CoordinateSystem
            CoordinateSystem cs = layout.getCoords(realCurrObject);
            Mat4 mat4 = cs.duplicate().fromLocal();
            Mat4 mat4To = cs.duplicate().toLocal();

            Vec3[] vertexPositions = triangleMesh.getVertexPositions();

            MeshVertex[] verts = triangleMesh.getVertices();

            Vector<Vec3> worldVerts = new Vector<Vec3>();
            for (int v = 0; v < verts.length; v++) {
                Vec3 vert = new Vec3(verts[v].r);
                mat4.transform(vert);
                worldVerts.addElement(vert);
            }

            TriangleMesh.Edge[] edges = triangleMesh.getEdges();
            TriangleMesh.Face[] faces = triangleMesh.getFaces();

            //Loop through the edges
            for (int e = 0; e < edges.length; e++) {
                TriangleMesh.Edge edge = edges[e];


                // The editor's ObjectInfo supplies only the id that excludes this mesh from the
                // obstacle set.
                Vec3 intersection = edgeIntersectsScene(currObject, worldVerts.elementAt(edge.v1), worldVerts.elementAt(edge.v2), window);
                if ( intersection !=null) {
                    mat4To.transform(intersection);
                    // Each split produces a new mesh that becomes the working mesh for later
                    // edges.
                    TriangleMesh newmesh = TriangleMesh.subdivideEdge(triangleMesh, e, intersection);
                    triangleMesh = newmesh;

                    // The scene's ObjectInfo is not updated here; the new mesh reaches the editor,
                    // and the count increases, only when the editor is a TriMeshEditorWindow.
                    if (editorWindow instanceof TriMeshEditorWindow) {
                        ((TriMeshEditorWindow) editorWindow).setMesh(newmesh);
                        pointsUpdated++;
                    }
                    // World positions are rebuilt after each split to match the vertex list of the
                    // new mesh.
                    verts = newmesh.getVertices();
                    worldVerts.clear();
                    for (int v = 0; v < verts.length; v++) {
                        Vec3 vert = new Vec3(verts[v].r);
                        mat4.transform(vert);
                        worldVerts.addElement(vert);
                    }
                }
            }
        
            editorWindow.repaint();
            // The dialog appears only when at least one split reached a TriMeshEditorWindow.
            if (pointsUpdated > 0) {
            //message: Points updated
                ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
                UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
                JOptionPane.showMessageDialog(null, pointsUpdated + " points updated.", "Mesh Trim",
                JOptionPane.INFORMATION_MESSAGE, iconImage);
            }
        }
    }

}
