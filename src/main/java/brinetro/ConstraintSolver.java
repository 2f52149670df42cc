/*
 * Runs a background thread that keeps linear dimensions satisfied by repeatedly nudging the
 * objects connected to each dimension's A and B ends toward its target distance, offset or angle.
 * start() creates the single worker thread, and run() loops until shutdown() clears the running
 * flag or the window has been garbage collected, holding sceneLock for each full pass over the
 * scene. Each move is applied to the moving object together with its descendants, and afterwards
 * updateParentBooleanGeometry clears cached meshes above any subtract folder. When a pass left
 * residual error or moved something, an image refresh is posted to the Swing event thread; the
 * thread then sleeps 100 ms while error remains, otherwise 800 ms.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.DimensionLinearObject;
import brinetro.object.Folder;
import brinetro.object.Mesh;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;

import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class ConstraintSolver implements Runnable {

  /**
   * Held weakly so the solver does not keep a closed window alive; once it is collected,
   * getWindow() shuts the solver down.
   */
  private final WeakReference<ADSWindow>     windowRef;
  /**
   * Written by shutdown() on a caller's thread and read by the worker loop, so it must be volatile
   * for the worker to see the change.
   */
  private volatile boolean                   running = true;

  /**
   * Guarded by lock; null means no worker is running, which lets start() create one.
   */
  private Thread                             solverThread;

  /**
   * Serializes start() and shutdown() so only one worker thread is ever created or torn down at a
   * time.
   */
  private final Object                       lock    = new Object();
  /**
   * Held for a whole solver pass and in updateParentBooleanGeometry, so scene reads and cache
   * clearing from this class do not interleave.
   */
  private final Object                       sceneLock = new Object();

//-------------------------------------------------------------------
  public ConstraintSolver(ADSWindow window) {
    this.windowRef = new WeakReference<>(window);
  }

//-------------------------------------------------------------------
  public void start() {
    // Calling start() again while a worker exists does nothing, and if the window is already gone
    // no thread is created.
    synchronized(lock) {
      if (solverThread == null) {
        ADSWindow window = windowRef.get();
        if (window == null) {
          return;
        }

        solverThread = new Thread(this, "ConstraintSolver-" + window.getName());
        solverThread.start();
      }
    }
  }

//-------------------------------------------------------------------
  private ADSWindow getWindow() {
    ADSWindow window = windowRef.get();
    if (window == null) {
      // A vanished window ends the solver, and every caller must handle the null that follows.
      shutdown();
      return null;
    }

    return window;
  }

//-------------------------------------------------------------------
  private Scene getScene() {
    ADSWindow window = getWindow();
    if (window == null) {
      return null;
    }

    synchronized(sceneLock) {
      return window.getScene();
    }
  }

//-------------------------------------------------------------------
  private void updateWindowImage() {
    ADSWindow window = getWindow();
    if (window != null) {
      // The refresh is queued with invokeLater because Swing components may only be touched on the
      // event dispatch thread, not on this worker.
      SwingUtilities.invokeLater(window::updateImage);
    }
  }

//-------------------------------------------------------------------
  @Override
  public void run() {
    // The scene is fetched once, so every later pass works on this same Scene object.
    Scene scene = getScene();
    if (scene == null) {
      shutdown();
      return;
    }

    // Residual threshold for case 2A moves and for the loop's redraw and sleep decisions; cases 1
    // and 3 use their own 0.01 thresholds.
    double accuracy = 0.0001;

    while(running) {
      // Sums the absolute residuals that cases 1 and 2A find in this pass; case 3 adds nothing to
      // it.
      double errorFactor = 0.0;
      boolean changesMade = false;

      // The whole pass runs under sceneLock, so no other holder of that lock can run between the
      // moves of one dimension and the next.
      synchronized(sceneLock) {
        Vector<ObjectInfo> objects = scene.getObjects();

        for(int i = 0; i < objects.size(); i++) {
          ObjectInfo info = objects.elementAt(i);
          Object3D obj = info.getObject();

          if (obj instanceof DimensionLinearObject) {
            DimensionLinearObject dim = (DimensionLinearObject)obj;

            dim.setWindow(getWindow());
            dim.setObjectInfo(info);

            double pointDistance = dim.getPointDistance();
            boolean aAnchor = dim.isAnchorToConnectedA();
            boolean bAnchor = dim.isAnchorToConnectedB();
            // True only when all three offsets are exactly 0.0; this separates the distance cases
            // (1 and 3) from the offset case (2A).
            boolean xyzZero = (dim.getTargetXDistance() == 0.0 && dim.getTargetYDistance() == 0.0 && dim.getTargetZDistance() == 0.0);
            // A negative angle selects case 1 (plain distance), while zero or more selects case 3
            // (distance at an angle).
            double angle = dim.getAngle();
            double targetDistance = dim.getTargetDistance();

            Vec3 dimTargetA  = dim.getTargetAPoint(info);
            Vec3 dimActualA  = dim.getTranslatedAPoint(info);

            // When the stored target point and the translated actual point of an end differ by
            // more than 0.001, the end's current connect mode is set again; this step moves no
            // objects.
            if (dimTargetA != null && dimActualA != null) {
              double aDiff = dimTargetA.distance(dimActualA);
              if (Math.abs(aDiff) > 0.001) {
                dim.setAConnectMode(dim.getAConnectMode());
              }
            }

            Vec3 dimTargetB  = dim.getTargetBPoint(info);
            Vec3 dimActualB  = dim.getTranslatedBPoint(info);

            if (dimTargetB != null && dimActualB != null) {
              double bDiff = dimTargetB.distance(dimActualB);
              if (Math.abs(bDiff) > 0.001) {
                dim.setBConnectMode(dim.getBConnectMode());
              }
            }

            //Case 1: If the points are not the exact distance apart as the dimension then move the pts. closer or farther apart
            if (dim.getTargetDistance() >= 0.0 && !areSame(dim.getTargetDistance(), pointDistance) &&
              xyzZero && angle < 0.0) {

              // Both vectors start as the same dimension normal, and B's copy is then reversed so
              // the two ends are pushed in opposite directions.
              Vec3 aConstraintVector = dim.getTranslatedDimensionNormal(info);
              Vec3 bConstraintVector = dim.getTranslatedDimensionNormal(info);

              bConstraintVector = bConstraintVector.times(-1.0);

              // Only a sixth of the error is applied per pass, so the ends converge over many
              // passes. Example: pointDistance 10 and target 7 give delta 3, so each moving side
              // shifts 0.5 along its vector.
              double delta = pointDistance - dim.getTargetDistance();
              // A mismatch between 0.001 and 0.01 passes the areSame test but moves nothing here.
              if (Math.abs(delta) > 0.01) {
                aConstraintVector = aConstraintVector.times(delta / 6.0);
                bConstraintVector = bConstraintVector.times(delta / 6.0);

                errorFactor += Math.abs(delta);

                ObjectInfo aInfo = scene.getObjectById(dim.getAConnectObjectId());
                ObjectInfo bInfo = scene.getObjectById(dim.getBConnectObjectId());

                // If either connected object id no longer resolves, the dimension is skipped for
                // this pass.
                if (aInfo != null && bInfo != null) {
                  // With A anchored, only B's subtree moves; the id check keeps A fixed even if it
                  // appears among B's descendants.
                  if (aAnchor) {
                    Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(bInfo);
                    // The object itself is appended to its descendants, so the whole subtree
                    // shifts by the same amount and keeps its internal layout.
                    decendants.addElement(bInfo);

                    for(int c = 0; c < decendants.size(); c++) {
                      ObjectInfo decendant = decendants.elementAt(c);

                      if (decendant.getId() != aInfo.getId()) {
                        // The coordinate system is duplicated, changed and then set back, so
                        // setCoords always receives a separate CoordinateSystem object.
                        CoordinateSystem bCs = decendant.getCoords().duplicate();
                        Vec3 bOrigin = bCs.getOrigin();

                        bOrigin.subtract(bConstraintVector);

                        bCs.setOrigin(bOrigin);
                        decendant.setCoords(bCs);
                        // Cached meshes are cleared so the moved object is rebuilt at its new
                        // position.
                        decendant.clearCachedMeshes();
                      }
                    }

                    changesMade = true;
                  }

                  //---------------------------
                  else if (bAnchor) {
                    Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(aInfo);
                    decendants.addElement(aInfo);

                    for(int c = 0; c < decendants.size(); c++) {
                      ObjectInfo decendant = decendants.elementAt(c);

                      if (decendant.getId() != bInfo.getId()) {
                        CoordinateSystem aCs = decendant.getCoords().duplicate();
                        Vec3 aOrigin = aCs.getOrigin();

                        aOrigin.subtract(aConstraintVector);

                        aCs.setOrigin(aOrigin);
                        decendant.setCoords(aCs);
                        decendant.clearCachedMeshes();
                      }
                    }

                    changesMade = true;
                  }

                  //---------------------------
                  else {
                    Vector<ObjectInfo> decendants = aInfo.getDescendantChildren(aInfo);
                    decendants.addElement(aInfo);

                    for(int c = 0; c < decendants.size(); c++) {
                      ObjectInfo decendant = decendants.elementAt(c);

                      // The B object is skipped while A's subtree moves, so an end that sits
                      // inside the other's hierarchy is not moved twice.
                      if (decendant.getId() != bInfo.getId()) {
                        CoordinateSystem aCs = decendant.getCoords().duplicate();
                        Vec3 aOrigin = aCs.getOrigin();

                        aOrigin.subtract(aConstraintVector);

                        aCs.setOrigin(aOrigin);
                        decendant.setCoords(aCs);
                        decendant.clearCachedMeshes();
                      }
                    }

                    decendants.clear();

                    decendants = bInfo.getDescendantChildren(bInfo);
                    decendants.addElement(bInfo);

                    for(int c = 0; c < decendants.size(); c++) {
                      ObjectInfo decendant = decendants.elementAt(c);

                      if (decendant.getId() != aInfo.getId()) {
                        CoordinateSystem bCs = decendant.getCoords().duplicate();
                        Vec3 bOrigin = bCs.getOrigin();

                        bOrigin.subtract(bConstraintVector);

                        bCs.setOrigin(bOrigin);
                        decendant.setCoords(bCs);
                        decendant.clearCachedMeshes();
                      }
                    }

                    changesMade = true;
                  }

                  // Moving an object inside a subtract folder changes the boolean result, so the
                  // folder's parent must drop its cached meshes.
                  updateParentBooleanGeometry(aInfo);
                  updateParentBooleanGeometry(bInfo);

                  dim.setAConnectMode(dim.getAConnectMode());
                  dim.setBConnectMode(dim.getBConnectMode());

                  // The dimension's own cached mesh is cleared so it is redrawn between the moved
                  // ends.
                  info.clearCachedMeshes();
                }
              }
            }



            //Case 2A: no target distance but x, y or z offsets set; move the unanchored side to the offset position
            if (dim.getTargetDistance() < 0.0 && !xyzZero) {
              ObjectInfo aInfo = scene.getObjectById(dim.getAConnectObjectId());
              ObjectInfo bInfo = scene.getObjectById(dim.getBConnectObjectId());

              if (aInfo != null && bInfo != null) {
                // The two blocks here are chosen by bAnchor alone: B moves when it is not
                // anchored, otherwise A moves. aAnchor plays no part in this case.
                if (!bAnchor) {
                  CoordinateSystem aCs = aInfo.getCoords().duplicate();
                  Vec3 workingPoint = dim.getTranslatedAPoint(info);
                  Vec3 dimensionOffset = new Vec3(dim.getTargetXDistance(),
                                                  dim.getTargetYDistance(),
                                                  dim.getTargetZDistance());

                  // Zeroing the origin leaves only A's rotation in the matrix, so transform()
                  // turns the offset into A's orientation without adding A's position.
                  aCs.setOrigin(new Vec3(0, 0, 0));

                  Mat4 aMat4 = aCs.duplicate().fromLocal();

                    //Rotate the offset into a's orientation
                    aMat4.transform(dimensionOffset);

                    //Adjust the point in the a solid space to the offset target b position
                    workingPoint.add(dimensionOffset);

                  Vec3 currBPoint = dim.getTranslatedBPoint(info);
                  double offset = workingPoint.distance(currBPoint);
                  Vec3 offsetVector = new Vec3(workingPoint);

                  offsetVector.subtract(currBPoint);
                  // The direction is made unit length and then scaled by offset/6, so B covers a
                  // sixth of the remaining gap per pass; a gap of 0.6 gives a step of 0.1.
                  offsetVector.normalize();

                  // The residual is counted even when it is below accuracy, so it still affects
                  // the redraw and sleep decisions.
                  errorFactor += Math.abs(offset);

                  if (Math.abs(offset) > accuracy) {
                    offsetVector = offsetVector.times(offset / 6.0);

                    Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(bInfo);
                    decendants.addElement(bInfo);

                    for(int c = 0; c < decendants.size(); c++) {
                      ObjectInfo decendant = decendants.elementAt(c);

                      // A is excluded from B's moving subtree so the side that provides the
                      // reference point stays put.
                      if (decendant.getId() != aInfo.getId()) {
                        CoordinateSystem bCs = decendant.getCoords().duplicate();

                        Vec3 bOrigin = bCs.getOrigin();

                          bOrigin.add(offsetVector);

                          bCs.setOrigin(bOrigin);

                        decendant.setCoords(bCs);
                        decendant.clearCachedMeshes();
                      }
                    }

                    changesMade = true;

                    updateParentBooleanGeometry(aInfo);
                    updateParentBooleanGeometry(bInfo);

                    dim.setAConnectMode(dim.getAConnectMode());
                    dim.setBConnectMode(dim.getBConnectMode());

                    info.clearCachedMeshes();
                    // Besides clearing the dimension's ObjectInfo meshes, this case also clears
                    // the dimension object's own cached mesh.
                    dim.clearCachedMesh();
                  }
                }

                if (bAnchor) {
                  CoordinateSystem bCs = bInfo.getCoords().duplicate();
                  Vec3 workingPoint = dim.getTranslatedBPoint(info);
                  Vec3 dimensionOffset = new Vec3(dim.getTargetXDistance(),
                                                  dim.getTargetYDistance(),
                                                  dim.getTargetZDistance());

                  bCs.setOrigin(new Vec3(0, 0, 0));

                  Mat4 bMat4 = bCs.duplicate().fromLocal();

                    //Rotate the offset into b's orientation
                    bMat4.transform(dimensionOffset);

                    //Adjust the point in the b solid space to the offset target a position; the
                    //offset runs from A to B, so A lies that offset back from B
                    workingPoint.subtract(dimensionOffset);

                  Vec3 currAPoint = dim.getTranslatedAPoint(info);
                  double offset = workingPoint.distance(currAPoint);
                  Vec3 offsetVector = new Vec3(workingPoint);

                  offsetVector.subtract(currAPoint);
                  offsetVector.normalize();

                  errorFactor += Math.abs(offset);

                  if (Math.abs(offset) > accuracy) {
                    // A moves a sixth of its remaining gap per pass, in the same way B does in the
                    // block above.
                    offsetVector = offsetVector.times(offset / 6.0);

                    Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(aInfo);
                    decendants.addElement(aInfo);

                    for(int c = 0; c < decendants.size(); c++) {
                      ObjectInfo decendant = decendants.elementAt(c);

                      if (decendant.getId() != bInfo.getId()) {
                        CoordinateSystem aCs = decendant.getCoords().duplicate();
                        Vec3 aOrigin = aCs.getOrigin();

                        aOrigin.add(offsetVector);

                        aCs.setOrigin(aOrigin);

                        decendant.setCoords(aCs);
                        decendant.clearCachedMeshes();
                      }
                    }

                    changesMade = true;

                    updateParentBooleanGeometry(aInfo);
                    updateParentBooleanGeometry(bInfo);

                    dim.setAConnectMode(dim.getAConnectMode());
                    dim.setBConnectMode(dim.getBConnectMode());

                    info.clearCachedMeshes();
                    dim.clearCachedMesh();
                  }
                }
              }
            }



            //Case 3: dist is >= 0 and angle set (no x, y, z offsets)
            if (dim.getTargetDistance() >= 0.0 && !areSame(dim.getTargetDistance(), pointDistance) &&
              xyzZero && angle >= 0.0) {

              ObjectInfo aInfo = scene.getObjectById(dim.getAConnectObjectId());
              ObjectInfo bInfo = scene.getObjectById(dim.getBConnectObjectId());

              if (aInfo != null && bInfo != null) {
                dim.getTranslatedDimensionNormal(info);
                Vec3 bConstraintVector = dim.getTranslatedDimensionNormal(info);

                bConstraintVector = bConstraintVector.times(-1.0);

                // This first polar position is overwritten inside the anchor branches, so only
                // their values are used.
                Vec3 targetLocation = new Vec3();

                  // The angle is taken in the anchor's local XY plane, with Z forced to 0.
                  // Example: distance 10 at 90 degrees gives about (0,10,0).
                  targetLocation.x = (targetDistance * Math.cos(Math.toRadians(angle)));
                  targetLocation.y = (targetDistance * Math.sin(Math.toRadians(angle)));
                  targetLocation.z = 0.0;

                CoordinateSystem aCs = aInfo.getCoords().duplicate();
                Vec3 aOrigin = new Vec3(aCs.getOrigin());

                CoordinateSystem bCs = bInfo.getCoords().duplicate();
                Vec3 bOrigin = new Vec3(bCs.getOrigin());

                // Only Mesh objects get a bounding-box centre correction; for any other object the
                // zero vector leaves the target unchanged.
                Vec3 aObjectCenter = new Vec3();
                if (aInfo.getObject() instanceof Mesh) {
                  BoundingBox aBounds = aInfo.getBounds();
                  aObjectCenter = aBounds.getCenter();
                }

                Vec3 bObjectCenter = new Vec3();
                if (bInfo.getObject() instanceof Mesh) {
                  BoundingBox bBounds = bInfo.getBounds();
                  bObjectCenter = bBounds.getCenter();
                }

                // Stays false when neither end is anchored, so case 3 never moves an unanchored
                // pair.
                boolean changeNeeded = false;

                if (aAnchor) {
                  double rad = Math.toRadians(angle);

                  targetLocation.x = (targetDistance * Math.cos(rad));
                  targetLocation.y = (targetDistance * Math.sin(rad));
                  targetLocation.z = 0.0;

                  // The target becomes the anchor's origin plus the anchor's centre plus the
                  // rotated polar position minus the mover's centre.
                  targetLocation.subtract(bObjectCenter);

                  aCs.setOrigin(new Vec3(0, 0, 0));

                  Mat4 aMat4 = aCs.duplicate().fromLocal();

                  // transformDirection rotates without translating, so the anchor's position is
                  // added explicitly afterwards.
                  aMat4.transformDirection(targetLocation);
                  targetLocation.add(aOrigin);
                  targetLocation.add(aObjectCenter);

                  // Below 0.01 the mover counts as placed, which stops the loop from moving it
                  // again on every pass.
                  if (bOrigin.distance(targetLocation) > 0.01) {
                    changeNeeded = true;
                  }
                }

                //---------------------------
                else if (bAnchor) {
                  double rad = Math.toRadians(angle);

                  targetLocation.x = (targetDistance * Math.cos(rad));
                  targetLocation.y = (targetDistance * Math.sin(rad));
                  targetLocation.z = 0.0;

                  targetLocation.subtract(aObjectCenter);

                  bCs.setOrigin(new Vec3(0, 0, 0));

                  Mat4 bMat4 = bCs.duplicate().fromLocal();

                  bMat4.transformDirection(targetLocation);
                  targetLocation.add(bOrigin);
                  targetLocation.add(bObjectCenter);

                  if (aOrigin.distance(targetLocation) > 0.01) {
                    changeNeeded = true;
                  }
                }

                if (changeNeeded) {
                  if (aAnchor) {
                    Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(bInfo);
                    decendants.addElement(bInfo);
                    // One shift vector, the target minus the mover's current origin, is added to
                    // every object in the subtree so they all move together.
                    Vec3 shift = targetLocation.minus(bOrigin);

                    for(int c = 0; c < decendants.size(); c++) {
                      ObjectInfo decendant = decendants.elementAt(c);

                      if (decendant.getId() != aInfo.getId()) {
                        CoordinateSystem bCs2 = decendant.getCoords().duplicate();

                        // The mover reaches the computed location in one step, unlike the
                        // one-sixth moves of cases 1 and 2A; its descendants shift with it.
                        bCs2.setOrigin(bCs2.getOrigin().plus(shift));

                        decendant.setCoords(bCs2);
                        decendant.clearCachedMeshes();
                      }
                    }

                    changesMade = true;
                  }

                  //---------------------------
                  else if (bAnchor) {
                    Vector<ObjectInfo> decendants = bInfo.getDescendantChildren(aInfo);
                    decendants.addElement(aInfo);
                    Vec3 shift = targetLocation.minus(aOrigin);

                    for(int c = 0; c < decendants.size(); c++) {
                      ObjectInfo decendant = decendants.elementAt(c);

                      if (decendant.getId() != bInfo.getId()) {
                        CoordinateSystem aCs2 = decendant.getCoords().duplicate();

                        aCs2.setOrigin(aCs2.getOrigin().plus(shift));

                        decendant.setCoords(aCs2);
                        decendant.clearCachedMeshes();
                      }
                    }

                    changesMade = true;
                  }

                  updateParentBooleanGeometry(aInfo);
                  updateParentBooleanGeometry(bInfo);

                  dim.setAConnectMode(dim.getAConnectMode());
                  dim.setBConnectMode(dim.getBConnectMode());

                  info.clearCachedMeshes();
                }
              }
            }




            //Case 4: dist is >= 0 and x distance is 0
            if (dim.getTargetDistance() >= 0.0 && dim.getTargetXDistance() == 0.0) {
            }
          }
        }

        // Redraws are requested only when there is residual error or something moved, so an idle
        // scene is not repainted every cycle.
        if (Math.abs(errorFactor) > accuracy || changesMade) {
          updateWindowImage();
        }

        try {
          // Checking running again before sleeping lets a shutdown that arrived during the pass
          // stop the loop at once.
          if (!running) {
            break;
          }

          // Short sleeps while error remains make convergence visible quickly; longer sleeps when
          // settled cut idle polling.
          long sleepTime = (Math.abs(errorFactor) > accuracy) ? 100 : 800;
          Thread.sleep(sleepTime);
        }
        catch(InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
  }

  //-------------------------------------------------------------------
  public void updateParentBooleanGeometry(ObjectInfo info) {

    synchronized(sceneLock) {
      // Clearing happens only when the parent is a Folder with the SUBTRACT action and that folder
      // has a parent of its own; in every other case nothing is cleared.
      ObjectInfo aParent = info.getParent();

      if (aParent != null) {
        Object3D aParentObj = aParent.getObject();

        if (aParentObj instanceof Folder) {
          Folder aParentFolderObj = (Folder)aParentObj;

          if (aParentFolderObj.getAction() == Folder.SUBTRACT) {
            ObjectInfo folderParent = aParent.getParent();
            if (folderParent != null) {
              // Both the ObjectInfo's cache and the underlying object's cache are cleared, so the
              // boolean result is recomputed.
              folderParent.clearCachedMeshes();

              Object3D fpObj = folderParent.getObject();
              fpObj.clearCachedMeshes();
            }
          }
        }
      }
    }
  }

  //-------------------------------------------------------------------
  public boolean areSame(double a, double b) {

    // Values within 0.001 of each other, boundary included, count as equal: 7.0 and 7.0005 match,
    // while 7.0 and 7.002 do not.
    double diff = a - b;

    if (diff > 0.001 || diff < -0.001) {
      return false;
    }

    return true;
  }

  //-------------------------------------------------------------------
  public void shutdown() {
    synchronized(lock) {
      // The flag is cleared before interrupting, so the loop stops even when the interrupt arrives
      // while the worker is outside sleep().
      running = false;

      if (solverThread != null) {
        solverThread.interrupt();
        try {
          // The join waits at most 5 seconds for the worker to finish, so shutdown() cannot block
          // forever.
          solverThread.join(5000);
        }
        catch(InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        finally {
          // Cleared in finally so that solverThread is reset even when the join is interrupted.
          solverThread = null;
        }
      }
    }
  }
}
