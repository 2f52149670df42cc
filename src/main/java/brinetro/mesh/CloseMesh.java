package brinetro.mesh;

import brinetro.ADSWindow;
import brinetro.LayoutModeling;
import brinetro.MeshEditorWindow;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.texture.FaceParameterValue;
import brinetro.texture.ParameterValue;
import brinetro.texture.VertexParameterValue;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Closes an open region of a triangle mesh by adding one vertex at the average of the selected
 * points and a fan of triangles joining consecutive boundary points to it.
 */
public class CloseMesh {

	public static void closeTriangleMesh(ADSWindow window, MeshEditorWindow editorWindow) {
		
		LayoutModeling layout = new LayoutModeling();
		
		int pointsUpdated = 0;
		ObjectInfo currObject = editorWindow.getObject();//geometry being edited
		Object3D obj = currObject.getObject();//object3D of the object being editted
		if (obj instanceof TriangleMesh) {
			//this is the selected mesh to update
			TriangleMesh triangleMesh = (TriangleMesh) obj;
			int selectionMode = editorWindow.getSelectionMode();
			// Mode 0 is point selection; any other mode shows a note and leaves the mesh
			// unchanged.
			if (selectionMode != 0) {//point
				//only point selection is supported
				ImageIcon iconImage = null;
				iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
				// UIManager.put changes the default for every later option pane, not only this
				// one.
				UIManager.put("OptionPane.minimumSize", new Dimension(400, 80));
				JOptionPane.showMessageDialog(null, "Only Point Selection is supported.", "Note", JOptionPane.INFORMATION_MESSAGE, iconImage);
				return;
			}

			boolean [] selection = editorWindow.getSelection();
			//Search for the actual object in the scene
			ObjectInfo realCurrObject = null;
			Scene scene = window.getScene();
			Vector<ObjectInfo> sceneObjects = scene.getObjects();
			//iterate through the scene and get the object with the current ID
			for (int j = 0; j < sceneObjects.size();j++) {
				ObjectInfo compareInfo = sceneObjects.elementAt(j);
				if (compareInfo.getId() == currObject.getId() ) {
					realCurrObject = compareInfo;
				}
			}
			CoordinateSystem cs = layout.getCoords(realCurrObject);
			cs.duplicate().fromLocal();
			cs.duplicate().toLocal();
			Vec3[] vertexPositions = triangleMesh.getVertexPositions();
			MeshVertex[] verts = triangleMesh.getVertices();
			Vector<Vec3> worldVerts = new Vector<Vec3>();
			//copy vertex positions from the mesh
			for (int v = 0; v< verts.length; v++) {
				// Copies, so summing into centerPoint and walking the boundary never move the
				// mesh's own vertices.
				Vec3 vert = new Vec3(verts[v].r);
				worldVerts.addElement(vert);
			}
			//get edges and faces
			TriangleMesh.Edge[] edges = triangleMesh.getEdges();
			TriangleMesh.Face[] faces = triangleMesh.getFaces();
			//get selected points
			Vector<Vec3> selectedPoints = new Vector<Vec3>();
			Vector<Integer> selectedInd = new Vector<Integer>();
			Vec3 centerPoint = new Vec3();
			for (int i = 0; i < selection.length; i++) {
				if (selection[i]) {
					//add to selected points vector
					selectedInd.addElement(i);
					selectedPoints.addElement(worldVerts.elementAt(i));
					centerPoint.add(worldVerts.elementAt(i));
				}
			}
			// Fewer than three points cannot enclose a region, so the else branch only shows a
			// note.
			if (selectedPoints.size() > 2 ) {
				centerPoint.divideBy(selectedPoints.size());
				//add center point
				TriangleMesh.Vertex newVertex = triangleMesh.new Vertex(centerPoint);
				TriangleMesh.Vertex[] v = (TriangleMesh.Vertex[]) triangleMesh.getVertices();
				TriangleMesh.Vertex[] newVerts = new TriangleMesh.Vertex[verts.length + 1];
				for (int i = 0; i < verts.length ; i++) {
					newVerts[i] = v[i];
				}
				// Appended last, so the new vertex has index verts.length, the third corner of
				// every fan triangle.
				newVerts[verts.length] = newVertex;
				//loop through the edges and find connected points
				Vector<Vec3> processedSelectionPoints = new Vector<Vec3>();
				Vector<Integer> processedSelectedIndexes = new Vector<Integer>();
				// Walks from the first selected vertex along edges to selected neighbours not yet
				// visited, listing the boundary in order. One pass over the edges may advance
				// currIndex several times; limit caps the walk at 99 passes.
				int currIndex = selectedInd.elementAt(0);
				boolean done = false;
				int limit = 99;
				while(!done && limit > 0) {
					Vec3 currPoint = worldVerts.elementAt(currIndex);
					//add point to processed Point list
					if (!processedSelectionPoints.contains(currPoint)) {
						processedSelectionPoints.addElement(currPoint);
						processedSelectedIndexes.addElement(currIndex);
					}
					//try and find next level of edges connected to this point
					int found = 0;
					for (int e = 0; e < edges.length; e++) {
						TriangleMesh.Edge currEdge = edges[e];
						int nextIndex = -1;
						if ((currEdge.v1 == currIndex)) {
							//check v2 for a selection
							if (selectedInd.contains(currEdge.v2)) {
								nextIndex = currEdge.v2;
							}
						}
						else if ((currEdge.v2 == currIndex)) {
							//check for a selection
							if (selectedInd.contains(currEdge.v1)) {
								nextIndex = currEdge.v1;
							}
						}
						if (nextIndex > -1) {
							//check that this point was not already processed
							Vec3 nextVec = worldVerts.elementAt(nextIndex);
							if (!processedSelectionPoints.contains(nextVec)) {
								currIndex = nextIndex;
								currPoint = worldVerts.elementAt(currIndex);
								processedSelectionPoints.addElement(currPoint);
								processedSelectedIndexes.addElement(currIndex);
								found++;
							}
						}
					}
					if (found == 0 ) {
						done = true;
					}
					limit--;
				}
				for (int i = 1; i < processedSelectionPoints.size(); i++) {
					Vec3 pA = processedSelectionPoints.elementAt(i-1);
					Vec3 pB = processedSelectionPoints.elementAt(i);
				}
				// n boundary points give n new triangles: n - 1 between consecutive points and one
				// closing the loop. For 4 points: (p0,p1,c), (p1,p2,c), (p2,p3,c), (p3,p0,c).
				int[][] updatedFaces = new int[faces.length + processedSelectionPoints.size()][3];
				//add faces
				for (int i = 0; i < faces.length; i++) {
					TriangleMesh.Face face = faces[i];
					updatedFaces[i][0] = face.v1;
					updatedFaces[i][1] = face.v2;
					updatedFaces[i][2] = face.v3;
				}
				for (int i = 1; i < processedSelectedIndexes.size(); i++) {
					//connect consecutive boundary points to the center point
					int pA = processedSelectedIndexes.elementAt(i-1);
					int pB = processedSelectedIndexes.elementAt(i);
					int newPointIndex = faces.length;			
					//create new face
					updatedFaces[faces.length + i -1][0] = pA;
					updatedFaces[faces.length + i -1][1] = pB;
					updatedFaces[faces.length + i -1][2] = verts.length;
				}
				//add last face
				int pA = processedSelectedIndexes.elementAt(processedSelectedIndexes.size()-1);
				int pB = processedSelectedIndexes.elementAt(0);
				int newPointIndex = faces.length;			
				//create new face
				updatedFaces[faces.length + processedSelectedIndexes.size()-1][0] = pA;
				updatedFaces[faces.length + processedSelectedIndexes.size()-1][1] = pB;
				updatedFaces[faces.length + processedSelectedIndexes.size()-1][2] = verts.length;
				//update mesh with new points and faces
				triangleMesh.setShape(newVerts, updatedFaces);
				editorWindow.setMesh(triangleMesh);
				editorWindow.updateImage();
				ParameterValue[] paramValue = triangleMesh.getParameterValues();
				//add parameter values
				for  (int i =0; i < paramValue.length; i++) {
					ParameterValue pv = paramValue[i];
					if (pv instanceof FaceParameterValue) {
						FaceParameterValue fpv = (FaceParameterValue) pv;
						double [] oldValue = fpv.getValue();
						double [] newValue = new double[oldValue.length + processedSelectedIndexes.size()];
						//copy old to new
						for (int j = 0; j<oldValue.length; j++) {
							newValue[j] = oldValue[j];
						}
						for (int j = 0; j<processedSelectedIndexes.size(); j++) {
							newValue[oldValue.length + j] = oldValue[oldValue.length-1];
						}
						fpv.setValue(newValue);
					}
					if (pv instanceof VertexParameterValue) {
						VertexParameterValue vpv = (VertexParameterValue) pv;
						double [] oldValue = vpv.getValue();
						double [] newValue = new double[oldValue.length + 1];
						//copy old to new
						for (int j = 0; j<oldValue.length; j++) {
							newValue[j] = oldValue[j];
						}
						//the one new vertex, at the centre of the selected points, gets their mean value
						for (int j = 0; j<selectedInd.size(); j++) {
							newValue[oldValue.length] += oldValue[selectedInd.elementAt(j)] / selectedInd.size();
						}
						vpv.setValue(newValue);
					}
				}
				//apply change to currObject
				currObject.setObject(triangleMesh);
				// Cached meshes are cleared so the view is rebuilt from the new shape.
				currObject.clearCachedMeshes();
				editorWindow.getView().repaint();
			}
			else {
				ImageIcon iconImage = null;
				iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
				UIManager.put("OptionPane.minimumSize", new Dimension(400, 80));
				JOptionPane.showMessageDialog(null, "Select three or more points to close.", "Note", JOptionPane.INFORMATION_MESSAGE, iconImage);
			}
		}
	}
}
