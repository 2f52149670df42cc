/*
 * Turns each selected ArcObject into a wire-frame tube. Its vertices are moved into world space,
 * then rings of eight points are laid along each straight run, swept around each bend and placed
 * at the final vertex. Every point is then joined to its ring neighbours and to the nearest point
 * of later rings by two-point ArcObject lines. The lines go into a folder named after the source
 * object, nested in a top-level "Tube Mesh" folder that is reused or created. The work runs on a
 * background thread behind a ProgressDialog, and all scene additions share one UndoRecord that is
 * installed at the end. addReferenceMarker separately draws short radial Curve markers at the bend
 * boundaries of the first selected arc, and getArcCenter and getAngle supply the bend geometry.
 */
package brinetro.fea;

import brinetro.ADSWindow;
import brinetro.LayoutModeling;
import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.ui.ProgressDialog;

import java.util.Collection;
import java.util.Vector;

/**
 * Holds only the owning window; every scene change and undo registration in this class goes
 * through it.
 */
public class GenerateArcMesh {
	private ADSWindow window = null;
	/**
	 * The window must be non-null before generate or addReferenceMarker is called, since both
	 * dereference it directly.
	 */
	public GenerateArcMesh(ADSWindow window_){
		window = window_;
	}
	/**
	 * One generated vertex of the tube; the connection phase finds a point by its position in the
	 * points list and reads only its point field.
	 */
	public class GeneratePoint {
		public Vec3 point;
		public ObjectInfo info;
		public int radialIndex = 0;
		public int lengthIndex = 0;
		/**
		 * Running number of the point within its own arc, starting again at 0 for each selected
		 * object.
		 */
		public int count = 0;
	}
	/**
	 * Returns right away after starting a worker thread; the dialog is started and set to 1 first
	 * so it shows before any geometry is built.
	 */
	public void generate(){
		ProgressDialog progressDialog = new ProgressDialog("Generating Mesh");
		progressDialog.start();
		progressDialog.setProgress(1);
		new Thread(){
			public void run(){
				LayoutModeling layout = new LayoutModeling();
				
				// One record collects every addition made by this run and is installed on the
				// window only after all selected objects are processed.
				UndoRecord undo = new UndoRecord(window, false);
				
				// The ring size. Connection indexing assumes every ring holds exactly this many
				// contiguous points, and each ring loop below adds one point per r to keep that
				// true.
				int pointsPerRotation = 8;
				
				ObjectInfo tubeMeshRootFolder = null;
				// The scene object list is fetched once here and used for the folder search.
				Vector<ObjectInfo> objects = window.getScene().getObjects();
				for (int i = 0; i < objects.size(); i++){
					ObjectInfo info = objects.elementAt(i);
					// Only top-level objects are candidates, and the first one named "Tube Mesh"
					// is reused, so repeated runs share one root folder.
					if (info.getParent() != null) continue;
					if (info.getName().equals("Tube Mesh")){
						tubeMeshRootFolder = info;
						break;
					}
				}
				if (tubeMeshRootFolder == null){
					Folder t = new Folder();
					tubeMeshRootFolder = new ObjectInfo(t, new CoordinateSystem(), "Tube Mesh");
					window.addObject(tubeMeshRootFolder, undo);
					System.out.println("Adding Tube Mesh Folder.");
				}
				
				System.out.println("Generate Mesh");
	
				// The selection is taken as an array snapshot before any object of this run is
				// added.
				Collection<ObjectInfo> selected = window.getSelectedObjects();
				Object sel[] = selected.toArray();
				// Stops between objects once the dialog is no longer running; objects already
				// generated stay in the scene and in the undo record.
				for (int oi = 0; oi < sel.length && progressDialog.isRunning(); oi++){
					ObjectInfo info = (ObjectInfo)sel[oi];
					Object3D co = info.getObject();
					
					boolean bendRadiusCompensation = true;
					int currCount = 0;
										
					int edgeCount = 0;
					
					if (co instanceof ArcObject){
						ArcObject arc = (ArcObject)co;
						
						double arcDiameter = arc.getTubeDiameter();
						double arcWallThickness = arc.getTubeWall();
						
						double bendRadius = arc.getBendRadius(bendRadiusCompensation, false);
						double appliedBendRadius = bendRadius;
						
						double tubeRadius = arcDiameter/2.0;
		
						BoundingBox arcBounds = info.getTranslatedBounds();
						Vec3 arcCenter = arcBounds.getCenter();
						
						CoordinateSystem arcObjectCS = layout.getCoords(info);
		
						Vec3 verts[] = arc.getVertexPositions();
						
						double closestMidSectionDistance = 99999;
						Vec3 closestMidSectionVec = arcCenter;
						
						// transform to world
						for (int i = 0; i < verts.length; i++){
							Vec3 vertA = new Vec3(verts[i]);
							// A fresh fromLocal matrix of a duplicate of the object's coordinates
							// maps each local vertex to world space. The transformed copies
							// replace the entries of verts, so all later geometry is in world
							// coordinates.
							Mat4 mat4 = arcObjectCS.duplicate().fromLocal();
							mat4.transform(vertA);
							verts[i] = vertA;
						}
						
						// length calculation
						
						double tubeLength = 0.0;
						double segmentAccumulation = 0.0;
						// tubeLength is the plain polyline length, vertex to vertex, and serves
						// only as the denominator of the progress percentage.
						for (int i = 1; i < verts.length && progressDialog.isRunning(); i++){
							Vec3 vertA = new Vec3(verts[i - 1]);
							Vec3 vertB = new Vec3(verts[i]);
							
							tubeLength += vertA.distance(vertB);
						}
						
						Vector<GeneratePoint> points = new Vector<GeneratePoint>();
						
						// Both lists are read per segment. segmentLengths holds three values per
						// segment at 3k, 3k+1 and 3k+2 (start offset, arc segment length, end
						// length, as read below), and the straight offsets hold one per segment.
						// elementAt throws if either list is too short for verts.length - 1
						// segments.
						Vector<Double> segmentLengths = arc.getArcSegmentLength(true,false);
						Vector<Double> segmentStraightOffsets = arc.getArcSegmentStraightOffsets(true,false);
						
						for (int i = 1; i < verts.length && progressDialog.isRunning(); i++){
							Vec3 vertA = new Vec3(verts[i - 1]);
							Vec3 vertB = new Vec3(verts[i]);
							
							double segmentLength = vertA.distance(vertB);
							
							// Points from B back toward A, so moving forward along the segment
							// means subtracting multiples of it, as the ring placement does.
							Vec3 segmentNormalA = new Vec3(vertA); segmentNormalA.subtract(vertB); segmentNormalA.normalize();
							
							
							int lengthIndex = 0;
							
							double lengthOffset = 0.0;
							// One ring per tube diameter of segment length, plus one. For example,
							// a 100-unit segment with a 30-unit tube gives (int)3.33 + 1 = 4 rings
							// at offsets 0, 30, 60 and 90, before the cut-off below drops any of
							// them.
							int segIndexTotal = (int)(segmentLength / arcDiameter) + 1;
							
							System.out.println("" + segIndexTotal);
							
							// Straight hull
							for (int l = 0; l < segIndexTotal; l++){
								
								lengthOffset = arcDiameter * (double)l;
								
								// Overall percentage from the distance already covered; for
								// example, an accumulation of 200 plus an offset of 30 on a
								// 460-unit tube gives (int)50.0 = 50.
								int progress = (int)(((segmentAccumulation + lengthOffset) / tubeLength) * 100.0);
								progressDialog.setProgress(progress);
								System.out.println(
									"segmentAccumulation " + segmentAccumulation + " lengthOffset " + lengthOffset + " tubeLength " + tubeLength + " progress " + progress
									);
	
								double arcStartOffset = segmentLengths.elementAt((i - 1) * 3);
								double arcSegmentLength = segmentLengths.elementAt((i - 1) * 3 + 1);
								double straightOffset = segmentStraightOffsets.elementAt(i - 1);
								// The limit is the segment's arc segment length less one tube
								// radius. With a length of 80 and a radius of 15 the limit is 65,
								// so offsets 0, 30 and 60 are kept and 90 ends the loop by forcing
								// l past segIndexTotal.
								if (lengthOffset > arcSegmentLength - tubeRadius){
									// Past the straight part of this segment, stop adding rings
									l = 999999;
								} else {
									for (int r = 0; r < pointsPerRotation; r++){
										Vec3 point = new Vec3();
										
										// Crossing the direction with the Y axis gives a vector
										// perpendicular to the segment; when the segment runs
										// along Y that product is near zero, so the X axis is used
										// instead.
										Vec3 perpendicular = segmentNormalA.cross(new Vec3(0, 1, 0));
										if (perpendicular.length() < 1e-6) perpendicular = segmentNormalA.cross(new Vec3(1, 0, 0));
										Mat4 rotateOut = Mat4.axisRotation(perpendicular, Math.toRadians(90));
										rotateOut.transform(perpendicular); perpendicular.normalize();
										// Scaled to tubeRadius, this becomes the ring's first
										// spoke. The rotation below turns it about the segment
										// direction by r eighths of a turn, so r = 3 gives 135
										// degrees.
										perpendicular = perpendicular.times(tubeRadius);
										point.add(perpendicular);
										
										Mat4 rotateMat4 = Mat4.axisRotation(segmentNormalA,Math.toRadians(((double)r / (double)pointsPerRotation) * 360.0));
										rotateMat4.transform(point);
										
										// The spoke is placed at vertA, then pulled forward along
										// the segment by the ring offset plus the segment's start
										// offset and straight offset.
										point.add(vertA);
										
										Vec3 lengthShift = new Vec3(segmentNormalA);
										lengthShift = lengthShift.times(lengthOffset + arcStartOffset + straightOffset);
										point.subtract(lengthShift);
										
										GeneratePoint pt = new GeneratePoint();
										pt.point = point;
										pt.info = info;
										pt.lengthIndex = 0;
										pt.radialIndex = r;
										// Points are appended ring by ring, so index i sits at
										// position i % pointsPerRotation of ring i /
										// pointsPerRotation; the connection phase depends on this
										// order.
										pt.count = currCount++;
										points.addElement(pt);
										
										Vec3 radialCenter = new Vec3(vertA);
										radialCenter.subtract(lengthShift);
									}
								}
							}
							
							// Curved section
							if (verts.length > 2 && i < verts.length - 1){
								// A bend exists at vertB only when a following vertex vertC
								// exists, so the last segment gets no curved section.
								Vec3 vertC = new Vec3(verts[i + 1]);
								
								// The bend circle's centre, around which the ring centres are
								// swept.
								Vec3 centrePoint = getArcCenter(vertA, vertB, vertC, bendRadius);
								
								Vec3 arcStart = new Vec3(vertA);
								double arcStartLength = segmentLengths.elementAt((i - 1) * 3);
								double arcSegmentLength = segmentLengths.elementAt((i - 1) * 3 + 1);
								double arcEndLength = segmentLengths.elementAt((i - 1) * 3 + 2);
								double straightOffset = segmentStraightOffsets.elementAt(i);
								
								// The sweep starts on segment AB, at arcEndLength plus
								// straightOffset back from vertB toward vertA; this replaces the
								// copy of vertA made above.
								arcStart = new Vec3(segmentNormalA); arcStart.normalize();
								arcStart = arcStart.times(arcEndLength + straightOffset);
								arcStart.add(vertB);
								
								int arcSegmentCount = 1;
								int degreesPerArcSegment = 12;
								// getAngle gives the angle between BA and BC, converted here as
								// radians, and 180 minus it in degrees is the turn. Subtracting 12
								// / 3, which is integer 4, and dividing by 12 gives the step
								// count: a 90-degree corner gives (90 - 4) / 12 = 7 steps and
								// rings from 0 to 84 degrees. Any turn under 16 degrees keeps the
								// minimum of 1 step, which gives two rings.
								double angle = getAngle(vertA, vertB, vertC);
								angle = Math.toDegrees(angle);
								angle = 180.0 - angle;
								angle -= (double)(degreesPerArcSegment / 3);
								if (angle >= (double)degreesPerArcSegment){
									arcSegmentCount = (int) (angle / (double)degreesPerArcSegment);
								}
								
								for (int l = 0; l <= arcSegmentCount; l++){
									lengthOffset = arcDiameter * (double)l;
									
									double arcSegmentRotateAngle = ((double)degreesPerArcSegment * (double)l);
									
									Vec3 perpendicular = new Vec3();
									
									Vec3 centerArcStartNormal = new Vec3(centrePoint);
									centerArcStartNormal.subtract(arcStart);
									centerArcStartNormal.normalize();
									// The axis normal to the bend plane, from the segment
									// direction and the direction from arcStart to the centre;
									// rotating about it by minus l times 12 degrees carries
									// arcStart around the centre.
									perpendicular = segmentNormalA.cross(centerArcStartNormal);
									
									Vec3 arcSegmentLocation = new Vec3(arcStart);
									// Rotation matrices turn about the origin, so the start point
									// is taken relative to the centre, rotated, then moved back.
									arcSegmentLocation.subtract(centrePoint);
									Mat4 rotateArcMat = Mat4.axisRotation(perpendicular, -Math.toRadians(arcSegmentRotateAngle));
									rotateArcMat.transform(arcSegmentLocation);
									arcSegmentLocation.add(centrePoint);
									
									for (int r = 0; r < pointsPerRotation; r++){
										Vec3 point = new Vec3();
										
										// The segment direction gets the same rotation, so each
										// ring stays square to the swept path at its step.
										Vec3 directionNormal = new Vec3(segmentNormalA);
										rotateArcMat.transform(directionNormal);
										directionNormal.normalize();
										
										Vec3 radialNormal = new Vec3(directionNormal);
										
										Vec3 perpendicular2 = radialNormal.cross(new Vec3(0, 1, 0));
										if (perpendicular2.length() < 1e-6) perpendicular2 = radialNormal.cross(new Vec3(1, 0, 0));
										Mat4 rotateOut = Mat4.axisRotation(perpendicular2, Math.toRadians(90));
										rotateOut.transform(perpendicular2); perpendicular2.normalize();
										perpendicular2 = perpendicular2.times(tubeRadius);
										point.add(perpendicular2);

										Mat4 rotateMat4 = Mat4.axisRotation(radialNormal,Math.toRadians(((double)r / (double)pointsPerRotation) * 360.0));
										rotateMat4.transform(point); 
										
										// Same ring construction as the straight hull, but centred
										// on the swept point with no length shift.
										point.add(arcSegmentLocation);
										
										GeneratePoint pt = new GeneratePoint();
										pt.point = point;
										pt.info = info;
										pt.lengthIndex = 0;
										pt.radialIndex = r;
										pt.count = currCount++;
										points.addElement(pt);
										
										Vec3 radialCenter = new Vec3(arcSegmentLocation);
										
									}
									
								}

							}
							
							// Added after both sections, so the next segment's progress starts
							// from the full length covered so far.
							segmentAccumulation += segmentLength;
						}
						
						// Ring at the last vertex
						if (verts.length > 2){
							// Only the last three vertices are used: the ring sits on vertC,
							// square to the final segment B to C. Arcs with fewer than three
							// vertices get no end ring.
							Vec3 vertA = new Vec3(verts[verts.length - 3]);
							Vec3 vertB = new Vec3(verts[verts.length - 2]);
							Vec3 vertC = new Vec3(verts[verts.length - 1]);
							
							Vec3 segmentNormalA = new Vec3(vertA); segmentNormalA.subtract(vertB); segmentNormalA.normalize();
							Vec3 segmentNormalC = new Vec3(vertB); segmentNormalC.subtract(vertC); segmentNormalC.normalize();
							for (int r = 0; r < pointsPerRotation; r++){
								Vec3 point = new Vec3();
								
								Vec3 perpendicular = segmentNormalC.cross(new Vec3(0, 1, 0));
								if (perpendicular.length() < 1e-6) perpendicular = segmentNormalC.cross(new Vec3(1, 0, 0));
								Mat4 rotateOut = Mat4.axisRotation(perpendicular, Math.toRadians(90));
								rotateOut.transform(perpendicular); perpendicular.normalize();
								perpendicular = perpendicular.times(tubeRadius);
								
								point.add(perpendicular);
								
								Mat4 rotateMat4 = Mat4.axisRotation(segmentNormalC,Math.toRadians(((double)r / (double)pointsPerRotation) * 360.0));
								rotateMat4.transform(point); 
								
								point.add(vertC);
								
								Vec3 lengthShift = new Vec3(segmentNormalC);
								
								GeneratePoint pt = new GeneratePoint();
								pt.point = point;
								pt.info = info;
								pt.lengthIndex = 0;
								pt.radialIndex = r;
								pt.count = currCount++;
								points.addElement(pt);
								
								Vec3 radialCenter = new Vec3(vertC);
							}
						}
						
						// One folder per generated arc, named from the source object, inserted
						// first among the root folder's children, and then registered with the
						// window and the undo record.
						Folder folder = new Folder();
						ObjectInfo folderInfo = new ObjectInfo(folder, new CoordinateSystem(), ""+ info.getName());
						tubeMeshRootFolder.addChild(folderInfo,0);
						folderInfo.setParent(tubeMeshRootFolder);
						window.addObject(folderInfo, undo);
						
						// Connect points
						System.out.println("Connect Points.");
						for (int i = 0; i < points.size(); i++){
							GeneratePoint point = points.elementAt(i);
							
							// This second pass runs the progress bar from 0 to 100 again, by point
							// index.
							int progress = (int)(((double)i / (double)points.size()) * 100.0);
							progressDialog.setProgress(progress);
							
							// Connect to the neighbouring point in the same ring
							if (i > 0 && i % pointsPerRotation != 0){
								// Positions 1 to 7 link back to the previous point of the same
								// ring.
								GeneratePoint previousPoint = points.elementAt(i - 1);
								addArcLine("edge_" + edgeCount++, previousPoint.point, point.point, folderInfo, undo);
								
							} else if (i >= 0 && i % pointsPerRotation == 0) {
								// A ring's first point links to its last point, i +
								// pointsPerRotation - 1, closing the loop; for example, i = 8
								// joins 15.
								GeneratePoint previousPoint = points.elementAt(i + pointsPerRotation - 1);
								addArcLine("edge_" + edgeCount++, previousPoint.point, point.point, folderInfo, undo);
							}
							
							// Connect to the point two steps back in the same ring
							if (i > 0 && i % pointsPerRotation != 0){
								if ((i % pointsPerRotation) == 1){
									// Position 1 wraps to position 7 of its ring, i - 2 +
									// pointsPerRotation; for example, i = 9 joins 15. Together
									// with the other branches, each ring gets a skip-one star
									// beside its outline.
									GeneratePoint previousPoint = points.elementAt(i - 2 + pointsPerRotation);
									addArcLine("edge_" + edgeCount++, previousPoint.point, point.point, folderInfo, undo);
								} else {
									GeneratePoint previousPoint = points.elementAt(i - 2);
									addArcLine("edge_" + edgeCount++, previousPoint.point, point.point, folderInfo, undo);
								}
								
							} else if (i >= 0 && i % pointsPerRotation == 0) {
								// Position 0 wraps to position 6 of its ring; for example, i = 8
								// joins 14.
								GeneratePoint previousPoint = points.elementAt(i + pointsPerRotation - 2);
								addArcLine("edge_" + edgeCount++, previousPoint.point, point.point, folderInfo, undo);
							}
							
							//Find the closest point in the following rings to connect to ...
							int closestAdjacentIndex = i;
							int closestIndex = -1;
							double closestDistance = 9999999.0;
							// The search begins at the first index of the next ring (i = 13 starts
							// at 16) and covers every later ring, not only the adjacent one. A
							// point in the last ring finds nothing and keeps closestIndex at -1.
							for (int j = ((i / pointsPerRotation) + 1) * pointsPerRotation; j < points.size(); j++){
								GeneratePoint jPoint = points.elementAt(j);
								
								double dist = point.point.distance(jPoint.point);
								if (dist < closestDistance){
									closestDistance = dist;
									closestIndex = j;
								}
							}
							
							if (closestIndex != -1 && i >= 0 && i < points.size()){
								GeneratePoint previousPoint = points.elementAt(closestIndex);
								addArcLine("edge_" + edgeCount++, previousPoint.point, point.point, folderInfo, undo);
							}
							
							// Connect diagonally to the point before the closest one
							if (closestIndex != -1 && i >= 0 && i + pointsPerRotation < points.size()){
								
								// Diagonal to the point before the closest one. When the closest
								// one starts its ring, that ring's last point, closestIndex +
								// pointsPerRotation - 1, is used instead.
								if ((closestIndex % pointsPerRotation) != 0) {
									GeneratePoint previousPoint = points.elementAt(closestIndex - 1);
									addArcLine("edge_" + edgeCount++, previousPoint.point, point.point, folderInfo, undo);
								} else {
									GeneratePoint previousPoint = points.elementAt(closestIndex + pointsPerRotation - 1);
									addArcLine("edge_" + edgeCount++, previousPoint.point, point.point, folderInfo, undo);
								}
							} 
							
							// Connect diagonally to the point after the closest one
							if (closestIndex != -1 && i >= 0 && i + pointsPerRotation < points.size()){
								// 7 is the last ring position only while pointsPerRotation is 8.
								// The wrap then takes the first point of that ring, closestIndex +
								// 1 - pointsPerRotation, so a closest index of 23 gives 16.
								if ((closestIndex % pointsPerRotation) == 7) {
									GeneratePoint previousPoint = points.elementAt(closestIndex + 1 - pointsPerRotation);
									addArcLine("edge_" + edgeCount++, previousPoint.point, point.point, folderInfo, undo);
								} else {
									GeneratePoint previousPoint = points.elementAt(closestIndex + 1);
									addArcLine("edge_" + edgeCount++, previousPoint.point, point.point, folderInfo, undo);
								}
							}
							
						}
		
						for (int i = 0; i < points.size(); i++){
							GeneratePoint point = points.elementAt(i);
							
							for (int j = 0; j < objects.size(); j++){
								ObjectInfo currInfo = objects.elementAt(j);
								if (currInfo.getId() == info.getId()) continue;
								Object3D obj = currInfo.getObject();
								if (!(obj instanceof ArcObject)) continue;

								
								
							}
						}
					}
				}
				
				// Also reached after a cancel: the undo record is installed with whatever was
				// added, then the dialog closes and the view and object tree refresh.
				System.out.println("Generate Mesh Done");
				window.setUndoRecord(undo);
				
				progressDialog.close();
				
				window.updateImage();
				window.updateTree();
			}
		}.start();
	}
	/**
	 * Finds the centre of the bend circle at vertB for radius bendRadius by moving out along the
	 * bisector of the corner.
	 */
	public Vec3 getArcCenter(Vec3 vertA, Vec3 vertB, Vec3 vertC, double bendRadius){
		Vec3 vertA_ = new Vec3(vertA);
		Vec3 vertB_ = new Vec3(vertB);
		Vec3 vertC_ = new Vec3(vertC);
		vertA_.subtract(vertB_);
		vertC_.subtract(vertB_);
		// Interior angle at vertB; a NaN result is treated as 180 degrees, a straight run.
		double angle = vertA_.getAngle(vertC_);
		
		double segmentAngle2 = angle;
		double appliedBendRadius = bendRadius;
		
		Vec3 arcCentre = new Vec3();
		
		if (new Double(segmentAngle2).isNaN()){
			segmentAngle2 = Math.toRadians(180.0);
		}
		double halfAngle = segmentAngle2 / 2.0;
		
		double triangleAngleA = 90.0;
		double triangleAngleB = Math.toDegrees(segmentAngle2) / 2.0;
		double triangleAngleC = 90.0 - (Math.toDegrees(segmentAngle2) / 2.0);
		double triangleLengthB = appliedBendRadius;
		// By the sine rule in the right triangle formed by vertB, a tangent point and the centre,
		// C works out to R / tan(theta / 2) and A to R / sin(theta / 2), the centre's distance
		// from vertB. For example, theta = 90 degrees and R = 10 give 10 and about 14.14.
		double triangleLengthC = (triangleLengthB * Math.sin(Math.toRadians(triangleAngleC))) / Math.sin(Math.toRadians(triangleAngleB));
		double triangleLengthA = (triangleLengthB * Math.sin(Math.toRadians(triangleAngleA))) / Math.sin(Math.toRadians(triangleAngleB));
		
		// Distance from the bend vertex to the tangent points
		double distanceShift = triangleLengthC;
		
		// Work out AB
		double abDistance = vertA.distance(vertB);
		// aPoint and cPoint are the tangent points, distanceShift along BA and BC from vertB.
		double abScaleFactor = distanceShift / abDistance;
		Vec3 abScaledSegment = new Vec3(vertA);
		abScaledSegment.subtract(vertB);
		abScaledSegment = abScaledSegment.times(abScaleFactor);
		Vec3 aPoint = new Vec3(abScaledSegment);
		aPoint.add(vertB);
		
		// Work out CB
		double cbDistance = vertC.distance(vertB);
		double cbScaleFactor = distanceShift / cbDistance;
		Vec3 cbScaledSegment = new Vec3(vertC);
		cbScaledSegment.subtract(vertB);
		cbScaledSegment = cbScaledSegment.times(cbScaleFactor);
		Vec3 cPoint = new Vec3(cbScaledSegment);
		cPoint.add(vertB);
		
		Vec3 vertAX = new Vec3(vertA); 
		Vec3 vertCX = new Vec3(vertC); 
		vertAX.subtract(vertCX);
		vertCX = new Vec3(0, 0.1, 0);
		double acAngleZ = vertCX.getAngleZ(vertAX);
		double halfACAngleZ = acAngleZ / 2.0;

		// arc centre
		double pitch = halfAngle + halfACAngleZ;
		double yaw = halfAngle + halfACAngleZ;
		// Spherical to cartesian coordinates
		arcCentre.x = vertB.x + appliedBendRadius * Math.sin(yaw) * Math.cos(pitch);
		arcCentre.y = vertB.y + appliedBendRadius * Math.sin(pitch);
		arcCentre.z = vertB.z + appliedBendRadius * Math.cos(yaw) * Math.cos(pitch);
		
		// vertBOffset is how far the arc's midpoint lies from vertB along the bisector (14.14 - 10
		// = 4.14 in the example); the midpoint of the two tangent points gives that bisector
		// direction.
		double vertBOffset = triangleLengthA - appliedBendRadius;
		Vec3 arcMidpoint = aPoint.midPoint(cPoint);
		double dist = arcMidpoint.distance(vertB);
		// At 180 degrees both tangent points equal vertB, so this distance is zero. The tiny value
		// avoids dividing by zero, and since vertBOffset is then 0, the arc point falls on vertB
		// and the early return below applies.
		if (dist == 0){
			dist = 0.00000001;
		}
		double scale = vertBOffset / dist;

		Vec3 arcPoint = new Vec3(arcMidpoint);
		arcPoint = arcPoint.minus(vertB);
		arcPoint = arcPoint.times(scale);
		arcPoint.add(vertB);
		
		Vec3 centrePoint = new Vec3(arcPoint);
		
		Vec3 centreDirection = new Vec3(arcPoint);
		centreDirection.subtract(vertB);
		
		double centreDistance = vertB.distance(arcPoint);
		// A straight-through vertex has no bend, so its centre is B itself.
		if (centreDistance < 1e-9){
			return new Vec3(vertB);
		}
		
		// Moving a further bendRadius in the same direction puts the centre at triangleLengthA
		// from vertB, 4.14 + 10 = 14.14 in the example.
		double centreScale = bendRadius / centreDistance;
		
		centrePoint.x += centreDirection.x * centreScale;
		centrePoint.y += centreDirection.y * centreScale;
		centrePoint.z += centreDirection.z * centreScale;
		

			
		return centrePoint;
		
	}
	/**
	 * Angle between BA and BC at vertB, in the units Vec3.getAngle returns; the inputs are copied
	 * and left unchanged.
	 */
	public double getAngle(Vec3 vertA, Vec3 vertB, Vec3 vertC){
		Vec3 vertA_ = new Vec3(vertA);
		Vec3 vertB_ = new Vec3(vertB);
		Vec3 vertC_ = new Vec3(vertC);
		vertA_.subtract(vertB_);
		vertC_.subtract(vertB_);
		double angle = vertA_.getAngle(vertC_);
		return angle;
	}
	/**
	 * Acts only on the first selected object, and only if it is an ArcObject; otherwise nothing is
	 * added, though the view still refreshes when something is selected.
	 */
	public void addReferenceMarker(){
		LayoutModeling layout = new LayoutModeling();
		
		Scene scene = window.getScene();
		double scale = scene.getScale();
		int selection[] = scene.getSelection();
		
		if (selection.length > 0){
	
			UndoRecord undo = new UndoRecord(window, false);
			
			boolean bendRadiusCompensation = true;
			
			ObjectInfo info = scene.getObject(selection[0]);
			Object3D co = info.getObject();
			if (co instanceof ArcObject){
				ArcObject arc = (ArcObject)co;
				
				double arcDiameter = arc.getTubeDiameter();
				double arcWallThickness = arc.getTubeWall();
				
				double bendRadius = arc.getBendRadius(bendRadiusCompensation, false);
				double appliedBendRadius = bendRadius;
				
	
				BoundingBox arcBounds = info.getTranslatedBounds();
				Vec3 arcCenter = arcBounds.getCenter();
				
				CoordinateSystem arcObjectCS = layout.getCoords(info);
				
				Vec3 verts[] = arc.getVertexPositions();
				
				double closestMidSectionDistance = 99999;
				Vec3 closestMidSectionVec = arcCenter;
				
				Vector<Double> arcLengthSegments = arc.getArcSegmentLength(bendRadiusCompensation,false);
				Vector<Double> segmentOffsets = arc.getArcSegmentStraightOffsets(bendRadiusCompensation,false);
				
				// transform to world
				for (int i = 0; i < verts.length; i++){
					Vec3 vertA = new Vec3(verts[i]);
					Mat4 mat4 = arcObjectCS.duplicate().fromLocal();
					mat4.transform(vertA);
					verts[i] = vertA;
				}
				
				// Each pass handles the bend at verts[i - 1], between segment i - 2 (A to B) and
				// segment i - 1 (B to C).
				for (int i = 2; i < verts.length; i++){
					Vec3 vertA = new Vec3(verts[i - 2]);
					Vec3 vertB = new Vec3(verts[i - 1]);
					Vec3 vertC = new Vec3(verts[i]);
					Vec3 segmentNormalA = new Vec3(vertA); segmentNormalA.subtract(vertB); segmentNormalA.normalize();
					Vec3 segmentNormalC = new Vec3(vertB); segmentNormalC.subtract(vertC); segmentNormalC.normalize();
					
					double segmentAngle = segmentNormalA.getAngle(segmentNormalC);
					// Normal to the bend plane; both markers point along it.
					Vec3 perpendicular = segmentNormalA.cross(segmentNormalC);
					perpendicular.normalize();
					
					double compensation = 0.0;
					if (i > 1 && i <= segmentOffsets.size()){
						compensation = segmentOffsets.elementAt(i - 2);
					}
					
					double compensation2 = 0.0;
					if (i > 1 && i <= segmentOffsets.size()){
						compensation2 = segmentOffsets.elementAt(i- 1);
					}
					
					double gantryPosition = 0.0;
					// The start marker's distance from vertA is the arc segment length of segment
					// i - 2, plus its start offset when i > 2, plus straight offset i - 2. For
					// example, i = 2 reads arc entry 1 and offset 0, while i = 3 reads arc entries
					// 4 and 3 and offset 1.
					int rangeIndex = ((i - 2) * 3) + 1;
					if (rangeIndex < arcLengthSegments.size()){
						gantryPosition = arcLengthSegments.elementAt(rangeIndex);

						if (i - 2 > 0){
							gantryPosition += arcLengthSegments.elementAt(rangeIndex -1);
						}
						
						gantryPosition += compensation;
					}
					
					double gantryPosition2 = -1.0;
					// The end marker uses the start-offset entry of segment i - 1 plus its
					// straight offset, measured from vertB; -1 marks that no such entry exists and
					// skips the end marker.
					int rangeIndex2 = ((i - 1) * 3) ;
					if (rangeIndex2 < arcLengthSegments.size()){
						gantryPosition2 = arcLengthSegments.elementAt(rangeIndex2);
						gantryPosition2 += compensation2;
					}
					
					Vec3 markerCentre = new Vec3(segmentNormalA);
					// Negating segmentNormalA gives the A-to-B direction, so the marker centre
					// lies gantryPosition along the segment from vertA.
					markerCentre = markerCentre.times(-1);
					markerCentre = markerCentre.times(gantryPosition);
					markerCentre.add(vertA);
					
					Vec3 markerOutreach = new Vec3(perpendicular);
					markerOutreach = markerOutreach.times(arcDiameter / 2);
					markerOutreach.add(markerCentre);
					
					Vec3 markerOutreachEnd = new Vec3(perpendicular);
					// Each marker runs radially from the inner wall (radius minus wall thickness)
					// out to the outer surface; a diameter of 40 and a wall of 3 span 17 to 20
					// from the centre line.
					markerOutreachEnd = markerOutreachEnd.times((arcDiameter / 2) - arcWallThickness);
					markerOutreachEnd.add(markerCentre);
					
					Vec3 perpRA = new Vec3(markerOutreachEnd);
					Vec3 perpRB = new Vec3(markerOutreach);
					
					addMarkerLine("Marker Start " + (i - 1), perpRA, perpRB, info, undo);
					
					if (gantryPosition2 != -1.0){
					
						Vec3 markerCentre2 = new Vec3(segmentNormalC);
						markerCentre2 = markerCentre2.times(-1);
						markerCentre2 = markerCentre2.times(gantryPosition2);
						markerCentre2.add(vertB);
						
						Vec3 markerOutreach2 = new Vec3(perpendicular);
						markerOutreach2 = markerOutreach2.times((arcDiameter / 2));
						markerOutreach2.add(markerCentre2);

						Vec3 markerOutreachEnd2 = new Vec3(perpendicular);
						markerOutreachEnd2 = markerOutreachEnd2.times((arcDiameter / 2) - arcWallThickness);
						markerOutreachEnd2.add(markerCentre2);
						
						Vec3 perpRA2 = new Vec3(markerOutreachEnd2);
						Vec3 perpRB2 = new Vec3(markerOutreach2);
						
						addMarkerLine("Marker End " + (i - 1), perpRA2, perpRB2, info, undo);
					}
				}

				// Installed only when markers were built; the view and tree refresh for any
				// non-empty selection.
				window.setUndoRecord(undo);
			}	
			window.updateImage();
			window.updateTree();
		}
	}
	/**
	 * Adds a straight two-point Curve with zero smoothness at both ends. Its points are world
	 * positions stored directly, with the coordinate system at the origin. It is registered
	 * through addObject, then parented and appended as the parent's last child.
	 */
	public void addMarkerLine(String name, Vec3 a, Vec3 b, ObjectInfo parent, UndoRecord undo){
		Vec3 markerCurvePoints[] = new Vec3[2];
		float smoothness[] = new float[2];
		markerCurvePoints[0] = a;
		markerCurvePoints[1] = b;
		smoothness[0] = 0.0f;
		smoothness[1] = 0.0f;
		Curve markerCurve = new Curve(markerCurvePoints, smoothness, 0, true);
	
		CoordinateSystem cs = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
		ObjectInfo markerInfo = new ObjectInfo(markerCurve, cs, name);
		markerInfo.setReplicateEnabled(false);
		window.addObject(markerInfo, undo);
		markerInfo.setParent(parent);
		parent.addChild(markerInfo, parent.getChildren().length);
	}
	/**
	 * Same as addMarkerLine, but builds an ArcObject and registers it with addObjectFast; generate
	 * uses it for every mesh edge.
	 */
	public void addArcLine(String name, Vec3 a, Vec3 b, ObjectInfo parent, UndoRecord undo){
		Vec3 markerCurvePoints[] = new Vec3[2];
		float smoothness[] = new float[2];
		markerCurvePoints[0] = a;
		markerCurvePoints[1] = b;
		smoothness[0] = 0.0f;
		smoothness[1] = 0.0f;
		ArcObject markerCurve = new ArcObject(markerCurvePoints, smoothness, 0, true);
	
		CoordinateSystem cs = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
		ObjectInfo markerInfo = new ObjectInfo(markerCurve, cs, name);
		markerInfo.setReplicateEnabled(false);
		window.addObjectFast(markerInfo, undo);
		markerInfo.setParent(parent);
		parent.addChild(markerInfo, parent.getChildren().length);
	}
	
}
