/*
 * Writes the STEP records that a solid exporter needs for every object: a product chain naming it,
 * and the placement of its ADVANCED_BREP_SHAPE_REPRESENTATION. Both take consecutive ids from the
 * shared entityId counter, and the product chain points one id past its own last id. A caller must
 * therefore write the product definition and then, straight away, the shape representation, as
 * writeSphere does.
 */
package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

public class STEPExporterUtils {

    private STEPExporterUtils() {
    }

    /**
     * Reserves five ids in a row, the first for the representation itself. The object's placement
     * is printed at once: its origin and the normalized Z and X directions of its coordinate
     * system.
     */
    public static String writeAdvancedBrepShapeRepresentation(PrintWriter out, AtomicInteger entityId, ObjectInfo info) {

        int advancedBrepShapeRepresentation = entityId.getAndIncrement();
        int axisPlacementId = entityId.getAndIncrement();
        int cartesianPointId = entityId.getAndIncrement();
        int directionId1 = entityId.getAndIncrement();
        int directionId2 = entityId.getAndIncrement();

        CoordinateSystem coordinateSystem = info.getCoords();

        Vec3 origin = coordinateSystem.getOrigin();
        Vec3 zAxis = coordinateSystem.getZDirection();
        Vec3 xAxis = coordinateSystem.getXDirection();


        zAxis.normalize(); // Z-direction
        xAxis.normalize(); // X-direction

        // Returned rather than printed, because the brep and context ids are not known yet; the
        // caller replaces both $…$ markers later. A STEP exchange file allows references in either
        // direction, so the line can come after the geometry it names.
        String advancedBrepShapeRepresentationData = String.format("#" + advancedBrepShapeRepresentation + " = ADVANCED_BREP_SHAPE_REPRESENTATION('',(#" + axisPlacementId + ",#$MANIFOLD_SOLID_BREP-ID$), #$GEOMETRIC_REPRESENTATION_CONTEXT-ID$);\n");

        out.println("#" + axisPlacementId + " = AXIS2_PLACEMENT_3D('',#" + cartesianPointId + ",#" + directionId1 + ",#" + directionId2 + ");");
        out.println("#" + cartesianPointId + " = CARTESIAN_POINT('', (" + origin.x + ", " + origin.y + ", " + origin.z + "));");
        out.println("#" + directionId1 + " = DIRECTION('', (" + zAxis.x + ", " + zAxis.y + ", " + zAxis.z + "));");
        out.println("#" + directionId2 + " = DIRECTION('', (" + xAxis.x + ", " + xAxis.y + ", " + xAxis.z + "));");

        return advancedBrepShapeRepresentationData;
    }


    /**
     * Reserves seven consecutive ids. The representation reference prodDefContextId + 1 is the
     * next id the counter hands out: with ids 10 to 16 taken here it points at 17, the id
     * writeAdvancedBrepShapeRepresentation takes when it is called next.
     */
    public static void writeProductDefinition(PrintWriter out, AtomicInteger entityId, String productName) {
        int shapeDefRepId = entityId.getAndIncrement();
        int prodDefShapeId = entityId.getAndIncrement();
        int prodDefId = entityId.getAndIncrement();
        int prodDefFormId = entityId.getAndIncrement();
        int productId = entityId.getAndIncrement();
        int prodContextId = entityId.getAndIncrement();
        int prodDefContextId = entityId.getAndIncrement();

        out.printf(
                "#%d = SHAPE_DEFINITION_REPRESENTATION(#%d,#%d);%n",
                shapeDefRepId,
                prodDefShapeId,
                prodDefContextId + 1
        );

        out.printf(
                "#%d = PRODUCT_DEFINITION_SHAPE('','',#%d);%n",
                prodDefShapeId,
                prodDefId
        );

        out.printf(
                "#%d = PRODUCT_DEFINITION('design','',#%d,#%d);%n",
                prodDefId,
                prodDefFormId,
                prodDefContextId
        );

        out.printf(
                "#%d = PRODUCT_DEFINITION_FORMATION('','',#%d);%n",
                prodDefFormId,
                productId
        );

        // Single quotes are doubled, as STEP strings require, so a'b is written as a''b.
        out.printf(
                "#%d = PRODUCT('%s','%s','',(#%d));\n",
                productId,
                productName.replace("'", "''"),
                productName.replace("'", "''"),
                prodContextId
        );

        // #2 is the APPLICATION_CONTEXT that writeSTEPFile writes second, because its counter
        // starts at 1.
        out.printf(
                "#%d = PRODUCT_CONTEXT('',#2,'mechanical');%n",
                prodContextId
        );

        out.printf(
                "#%d = PRODUCT_DEFINITION_CONTEXT('part definition',#2,'design');%n",
                prodDefContextId
        );
    }

}
