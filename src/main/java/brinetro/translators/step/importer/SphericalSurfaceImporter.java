package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.translators.step.model.STEPEntity;

import java.util.List;
import java.util.Map;

/**
 * Static-only importer; the private constructor blocks instantiation.
 */
public class SphericalSurfaceImporter {

    private SphericalSurfaceImporter() {
    }

    public static ObjectInfo handleSphericalSurface(STEPEntity faceEntity, STEPEntity surfaceEntity,
            Map<String, STEPEntity> entities, String name) {
        // Extract the position reference (parameter 1) and radius (parameter 2)
        Object positionRefObj = surfaceEntity.getParameter(1);
        Object radiusObj = surfaceEntity.getParameter(2);

        if (!(positionRefObj instanceof String) || !(radiusObj instanceof String)) {
            return null; // Return null if the position reference or radius is invalid
        }

        String positionRef = (String) positionRefObj;
        // The radius is parsed before the placement is checked, so a non-numeric radius throws
        // NumberFormatException instead of returning null.
        double radius = Double.parseDouble((String) radiusObj);

        // Get the AXIS2_PLACEMENT_3D entity for the sphere's position and orientation
        STEPEntity positionEntity = entities.get(positionRef);

        if (positionEntity == null || !"AXIS2_PLACEMENT_3D".equals(positionEntity.getType())) {
            return null; // Return null if the position entity is not present or invalid
        }

        // Extract the coordinate system from the AXIS2_PLACEMENT_3D entity
        CoordinateSystem sphereCoords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);

        // Now, extract the location point (parameter 1) from the AXIS2_PLACEMENT_3D to
        // get the sphere's center
        Object locationRefObj = positionEntity.getParameter(1);
        if (!(locationRefObj instanceof String)) {
            return null; // Return null if the location reference is invalid
        }

        String locationRef = (String) locationRefObj;
        STEPEntity locationEntity = entities.get(locationRef);

        // Ensure the location entity is a valid CARTESIAN POINT
        if (locationEntity == null || !"CARTESIAN_POINT".equals(locationEntity.getType())) {
            return null; // Return null if the location entity is not present or invalid
        }

        // Extract the 3D coordinates of the sphere's center from the CARTESIAN POINT
        List<Object> coords = locationEntity.getListParameter(1);
        // Requires exactly three coordinates, which is stricter than the at-least-three checks in
        // STEPImporterUtils.
        if (coords == null || coords.size() != 3) {
            return null; // Return null if the coordinates are invalid or incomplete
        }

        Vec3 center = new Vec3(
                Double.parseDouble((String) coords.get(0)),
                Double.parseDouble((String) coords.get(1)),
                Double.parseDouble((String) coords.get(2)));

        // The same radius is passed for all three constructor arguments.
        Sphere sphere = new Sphere(radius, radius, radius);
        // Setting the origin again keeps the center correct when extractCoordinateSystem returned
        // its default, for instance when the reference direction is missing. The orientation then
        // stays default.
        sphereCoords.setOrigin(center);

        // Create an ObjectInfo containing the sphere and the coordinate system
        return new ObjectInfo(sphere, sphereCoords, name);
    }

}
