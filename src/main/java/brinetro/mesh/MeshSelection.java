package brinetro.mesh;

import brinetro.ADSWindow;
import brinetro.LayoutModeling;
import brinetro.MeshEditorWindow;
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

public class MeshSelection {

	public static void selectionExtend(ADSWindow window, MeshEditorWindow editorWindow) {

		LayoutModeling layout = new LayoutModeling();

		/**
		 * The object being edited.
		 */
		ObjectInfo currObject = editorWindow.getObject();

		
		Object3D obj = currObject.getObject();
		int selectionMode = editorWindow.getSelectionMode();


		// 0 is point selection mode
		if (selectionMode != 0) {
			ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
			/**
			 * The minimum size of the dialog window; 400x80 px
			 */
			UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
			// UIManager.put changes the default for every later JOptionPane, not only this one.
			JOptionPane.showMessageDialog(null, "Only Point Selection is supported.", "Note", JOptionPane.INFORMATION_MESSAGE, iconImage);

			// In any other selection mode the selection is left unchanged.
			return;
		}

		boolean[] selection = editorWindow.getSelection();

		// Behavior for Splines
		if (obj instanceof SplineMesh) 
		{
			// Things we need to know
			SplineMesh splineMesh = ((SplineMesh) obj);
			int uSize = splineMesh.getUSize();
			int vSize = splineMesh.getVSize();

			// Find the first two selected points
			int firstIndex = -1;
			int secondIndex = -1;
			// The scan is ascending, so secondIndex is always greater than firstIndex and the
			// differences tested below are positive. Any selected points after the second are
			// ignored.
			for (int i=0; i<selection.length; i++) {
				boolean currSel = selection[i];
				if (firstIndex == -1 && currSel) {
					firstIndex = i;
				}
				else if (secondIndex == -1 && currSel) {
					secondIndex = i;
				}

			} // end for selection.length


			if (firstIndex != -1 && secondIndex != -1) 
			{

				/** 
				 * We have two points, now we can see if they are 'adjacent'.
				 * They are 'adjacent' if they are neighbours in the same row,
				 * the same column or along a diagonal.
				 */
				if (secondIndex - firstIndex == 1) {
					// Same row, select the whole row.

					/**
					 * x = index modulo the u size.
					 * y = index divided by the u size.
					 */
					for (int x=0; x< uSize; x++) {
						// With uSize 4 and firstIndex 5: y=1, so points 4 to 7 are selected.
						int y = firstIndex/uSize;
						int epointIndex = y*uSize + x;
						selection[epointIndex] = true;
						// The same array is passed on each pass, so the window always holds the
						// growing selection.
						editorWindow.setSelection(selection);
					}

				}
				else if ((firstIndex+uSize == secondIndex)) {
					// Same column, select the whole column.
					for (int y=0; y < vSize; y++) {
						// With uSize 4 and firstIndex 5: x=1, so points 1, 5, 9 and so on are
						// selected, one per row.
						int x = firstIndex%uSize;

						int epointIndex = y*uSize + x;
						selection[epointIndex] = true;
						editorWindow.setSelection(selection);
					}
				}
				else if (firstIndex+uSize+1 == secondIndex) {
					// Diagonal neighbour: extend along the diagonal where x and y grow together.

					if (uSize >= vSize) {
						int y = firstIndex/uSize;
						// This is x minus y, the column where this diagonal meets row 0. It may be
						// negative, and the range checks below skip those steps. With uSize 5,
						// vSize 3 and firstIndex 7: y=1, x=2, firstX=1, so points 1, 7 and 13 are
						// selected.
						int firstX = firstIndex%uSize - y;

						for (int i=0; i< vSize; i++) {
							int x = firstX + i;
							y = i;

							if (x < 0) continue;
							if (x >= uSize) continue;

							if (y < 0) continue;
							if (y >= vSize) continue;


							int epointIndex = y*uSize + x;
							// With x and y in range the index is below uSize*vSize. This also
							// keeps it inside the selection array.
							if (epointIndex < 0) continue;
							if (epointIndex >= selection.length) continue;

							selection[epointIndex] = true;
							editorWindow.setSelection(selection);
						}
					}
					else {
						// The v direction is bigger


						int x = firstIndex%uSize;
						// This is y minus x, the row where the diagonal meets column 0. The loop
						// runs over uSize because u is the shorter side here.
						int firstY = firstIndex/uSize - x;

						for (int i=0; i<uSize; i++) {
							int y = firstY + i;
							x = i;

							if (x < 0) continue;
							if (x >= uSize) continue;

							if (y < 0) continue;
							if (y >= vSize) continue;


							int epointIndex = y*uSize + x;
							if (epointIndex < 0) continue;
							if (epointIndex >= selection.length) continue;

							selection[epointIndex] = true;
							editorWindow.setSelection(selection);
						}
					}


				}
				else if (firstIndex+uSize-1 == secondIndex) {
					// Diagonal neighbour: extend along the diagonal where x shrinks as y grows.

					if (uSize >= vSize) {
						int y = firstIndex/uSize;
						// On this diagonal x+y stays constant, so firstX is where it meets row 0.
						// With uSize 5 and firstIndex 7: x=2, y=1, firstX=3, so points 3, 7 and 11
						// are selected.
						int firstX = firstIndex%uSize + y;

						for (int i=0; i< vSize; i++) {
							int x = firstX - i;
							y = i;

							if (x < 0) continue;
							if (x >= uSize) continue;

							if (y < 0) continue;
							if (y >= vSize) continue;


							int epointIndex = y*uSize + x;
							if (epointIndex < 0) continue;
							if (epointIndex >= selection.length) continue;

							selection[epointIndex] = true;
							editorWindow.setSelection(selection);
						}
					}
					else {
						// The v direction is bigger


						int x = firstIndex%uSize;
						// x+y gives the row where this diagonal meets column 0. Rows outside
						// 0..vSize-1 are skipped below.
						int firstY = firstIndex/uSize + x;

						for (int i=0; i<uSize; i++) {
							int y = firstY - i;
							x = i;

							if (x < 0) continue;
							if (x >= uSize) continue;

							if (y < 0) continue;
							if (y >= vSize) continue;


							int epointIndex = y*uSize + x;
							if (epointIndex < 0) continue;
							if (epointIndex >= selection.length) continue;

							selection[epointIndex] = true;
							editorWindow.setSelection(selection);
						}
					}

				}
				else {
					ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
					/**
					 * The minimum size of the dialog window; 400x80 px
					 */
					UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
					JOptionPane.showMessageDialog(null, "Select two points that are side by side", "Note", JOptionPane.INFORMATION_MESSAGE, iconImage);

				}


			}
			else {
				ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
				/**
				 * The minimum size of the dialog window; 400x80 px
				 */
				UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
				// This is reached when fewer than two points are selected.
				JOptionPane.showMessageDialog(null, "Select two points to extent the selection.", "Note", JOptionPane.INFORMATION_MESSAGE, iconImage);

			}



		}

		/// ---------------------------------------------------------------------------

		/////////////////--------------- triangle mesh
		/// ---------------------------------------------------------------------------
		///
		if (obj instanceof TriangleMesh) {

			TriangleMesh triangleMesh = (TriangleMesh) obj;
			MeshVertex[] verts = triangleMesh.getVertices();
			TriangleMesh.Edge[] edges = triangleMesh.getEdges();
			triangleMesh.getFaces();

			Vector < Integer > selPoints = new Vector < Integer > ();

			/**
			 * Get the world coord system, in order to transform points into
			 * world space (not the object's local space) when measuring
			 * angles between edges.
			 */
			CoordinateSystem cs = layout.getCoords(currObject);
			Mat4 mat4 = cs.duplicate().fromLocal();

			// Find the first two selected points
			int firstIndex = -1;
			int secondIndex = -1;
			for (int i=0; i<selection.length; i++) {
				boolean currSel = selection[i];
				if (firstIndex == -1 && currSel) {
					firstIndex = i;
				}
				else if (secondIndex == -1 && currSel) {
					secondIndex = i;
				}

			} // end for selection.length

			if (firstIndex != -1 && secondIndex != -1) 
			{	
				// The points are adjacent if an edge connects them.

				boolean pointsAreAdjacent = false;

				// check for such an edge
				for (int e=0; e<edges.length; e++) {

					TriangleMesh.Edge edge = edges[e];
					// An edge may list the two points in either order, so both orders are checked.
					if (edge.v1 == firstIndex && edge.v2 == secondIndex) {
						pointsAreAdjacent = true;
					}
					else if (edge.v1 == secondIndex && edge.v2 == firstIndex) {
						pointsAreAdjacent = true;
					}

				}

				// Follow the edge loop through the two points in both directions.

				// 1. We need to compute all the points in world space.
				Vector < Vec3 > worldVerts = new Vector < Vec3 > ();

				// worldVerts keeps the vertex order, so a vertex index can be passed straight to
				// elementAt.
				for (int v = 0; v < verts.length; v++) {
					// A new Vec3 is transformed, so the mesh vertex positions stay untouched.
					Vec3 vert = new Vec3(verts[v].r);
					mat4.transform(vert);
					worldVerts.addElement(vert);
				}

				// 2. Go left and right and look at each edge.
				if (pointsAreAdjacent) 
				{

					////////////////////////
					// 1. Go Left
					///////////////

					boolean leftDone = false;
					boolean rightDone = false;

					// The left walk starts at the first point, coming from the second. The right
					// walk starts at the second point, coming from the first. So the two walks
					// move away from each other.
					int leadingLeftIndex = firstIndex;
					int leadingRightIndex = secondIndex;
					// which points are the corners
					int trailLeftIndex = secondIndex;
					int trailRightIndex = firstIndex;
					// One counter is shared by both walks, so together they take at most 5000
					// steps. A closed loop therefore still ends, and the right walk gets only the
					// steps the left walk left unused.
					int count = 0;


					while (!leftDone && count < 5000) {

						count++;

						// for each edge that has the leading corner, find its farther vertex
						int leftFound = 0;
						int rightFound = 0;

						int index3L = -1;
						int index2L = -1;
						int index1L = -1;

						// The best angle is reset for every step, so each step picks its own
						// straightest edge.
						double bestAngle = 99999;
						// The straightest edge is only taken once all edges at the leading vertex
						// have been judged from it.
						int bestLeftIndex = -1;

						for (int e=0; e<edges.length; e++) {

							TriangleMesh.Edge edge = edges[e];

							if (edge.v1 == leadingLeftIndex) {

								index3L = edge.v2;
								index2L = edge.v1;
								index1L = trailLeftIndex;

								Vec3 a = worldVerts.elementAt(index1L);
								Vec3 b = worldVerts.elementAt(index2L);
								Vec3 c = worldVerts.elementAt(index3L);

								double angle = Vec3.getAngle(a, b, c);
								// This turns the angle at the leading vertex into its bend away
								// from a straight line, in degrees, as the 180 shows. Only an edge
								// bending less than 30 degrees continues the loop, and the
								// straightest such edge wins.
								angle = 180 - angle;

								// Always select the best angle.
								if (angle < 30 && angle < bestAngle) {

									bestAngle = angle;
									bestLeftIndex = index3L;

									leftFound++;
								}

							} // end LeadingLeftIndex
							else if (edge.v2 == leadingLeftIndex) {

								index3L = edge.v1;
								index2L = edge.v2;
								index1L = trailLeftIndex;


								Vec3 a = worldVerts.elementAt(index1L);
								Vec3 b = worldVerts.elementAt(index2L);
								Vec3 c = worldVerts.elementAt(index3L);

								double angle = Vec3.getAngle(a, b, c);
								angle = 180 - angle;

								// Always select the best angle.
								if (angle < 30 && angle < bestAngle) {

									bestAngle = angle;
									bestLeftIndex = index3L;

									leftFound++;
								}

							} // end LeadingLeftIndex


						}


						// The walk stops when no edge at the leading vertex bends less than 30
						// degrees.
						if (leftFound == 0) {
							leftDone = true;
						}
						else {
							selection[trailLeftIndex] = true;
							selection[leadingLeftIndex] = true;
							selection[bestLeftIndex] = true;
							editorWindow.setSelection(selection);
							selPoints.addElement(bestLeftIndex);
							selPoints.addElement(leadingLeftIndex);
							selPoints.addElement(trailLeftIndex);

							// update the left pointers
							trailLeftIndex = leadingLeftIndex;
							leadingLeftIndex = bestLeftIndex;
						}

					} // end while left not finished


					////////////////////////////--------------
					// GO DOWN RIGHT Side
					///////////////////////////--------------


					while (!rightDone && count < 5000) {

						count++;

						// for each edge that has the leading corner, find its farther vertex
						int rightFound = 0;

						int index3R = -1;
						int index2R = -1;
						int index1R = -1;

						double bestAngle = 99999;
						// The straightest edge is only taken once all edges at the leading vertex
						// have been judged from it.
						int bestRightIndex = -1;

						for (int e=0; e<edges.length; e++) {

							TriangleMesh.Edge edge = edges[e];

							if (edge.v1 == leadingRightIndex) {

								index3R = edge.v2;
								index2R = edge.v1;
								index1R = trailRightIndex;

								Vec3 a = worldVerts.elementAt(index1R);
								Vec3 b = worldVerts.elementAt(index2R);
								Vec3 c = worldVerts.elementAt(index3R);

								double angle = Vec3.getAngle(a, b, c);
								angle = 180 - angle;

								// Always select the best angle.
								if (angle < 30 && angle < bestAngle) {

									bestAngle = angle;
									bestRightIndex = index3R;

									rightFound++;
								}

							} // end LeadingRightIndex
							else if (edge.v2 == leadingRightIndex) {

								index3R = edge.v1;
								index2R = edge.v2;
								index1R = trailRightIndex;

								Vec3 a = worldVerts.elementAt(index1R);
								Vec3 b = worldVerts.elementAt(index2R);
								Vec3 c = worldVerts.elementAt(index3R);

								double angle = Vec3.getAngle(a, b, c);
								angle = 180 - angle;

								// Always select the best angle.
								if (angle < 30 && angle < bestAngle) {

									bestAngle = angle;
									bestRightIndex = index3R;

									rightFound++;
								}
							} // end LeadingRightIndex

						}



						if (rightFound == 0) {
							rightDone = true;
						}
						else {
							selection[trailRightIndex] = true;
							selection[leadingRightIndex] = true;
							selection[bestRightIndex] = true;
							editorWindow.setSelection(selection);
							selPoints.addElement(bestRightIndex);
							selPoints.addElement(leadingRightIndex);
							selPoints.addElement(trailRightIndex);

							// update the right pointers
							trailRightIndex = leadingRightIndex;
							leadingRightIndex = bestRightIndex;
						}

					} // end --- while RIGHT not Done


				} // end pointAreAdjacent == true
				else {
					// Points not adjacent
					ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
					/**
					 * The minimum size of the dialog window; 400x80 px
					 */
					UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
					JOptionPane.showMessageDialog(null, "Select two points that are side by side", "Note", JOptionPane.INFORMATION_MESSAGE, iconImage);

				}


			} // end two points selected
			else {
				// Fewer than two points selected
				ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
				/**
				 * The minimum size of the dialog window; 400x80 px
				 */
				UIManager.put("OptionPane.minimumSize",new Dimension(400,80));
				JOptionPane.showMessageDialog(null, "Select two adjacent points to extent the selection.", "Note", JOptionPane.INFORMATION_MESSAGE, iconImage);


			}


		} // end is triangle mesh

	}

}
