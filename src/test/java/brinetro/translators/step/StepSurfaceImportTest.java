/*
 * Imports hand-written STEP DATA sections through importData and checks the class each result
 * comes in as, plus its world bounding box or vertex positions. only insists on a single imported
 * object of an exact class, so each test pins what a surface or curve is recognised as, and
 * assertBox compares bounds to 1e-6. The box's text is built by loops from a corner table; the
 * other inputs are literal text.
 */
package brinetro.translators.step;

import static brinetro.translators.step.StepRoundTripTest.importData;
import static org.junit.jupiter.api.Assertions.*;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Surfaces and curves of hand-written STEP files come in at their declared place and size. */
public class StepSurfaceImportTest
{
	static ObjectInfo only(List<ObjectInfo> objects, Class<?> kind)
	{
		// Exactly one object, and its class must match exactly; a subclass fails.
		assertEquals(1, objects.size());
		assertEquals(kind, objects.get(0).getObject().getClass());
		return objects.get(0);
	}

	static void assertBox(double[] expected, BoundingBox b)
	{
		assertArrayEquals(expected, new double[] {b.minx, b.maxx, b.miny, b.maxy, b.minz, b.maxz}, 1e-6);
	}

	@Test
	public void aBoxWithOuterBoundsAndASideFaceFirstComesInAsItsCube() throws Exception
	{
		// A 1 x 2 x 3 box from the origin, corner i at x = bit 0, y = 2 * bit 1, z = 3 * bit 2; the
		// first face is the side at x = 1 and every face bound is a FACE_OUTER_BOUND.
		int[][] faces = {{1, 3, 7, 5}, {0, 4, 6, 2}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
		String[] normals = {"1.,0.,0.", "-1.,0.,0.", "0.,-1.,0.", "0.,1.,0.", "0.,0.,-1.", "0.,0.,1."};
		StringBuilder data = new StringBuilder("#7=DIRECTION('',(0.,0.,1.));\n");
		// Corner i sits at x = i & 1, y = i & 2 and z = 3 * (i >> 2); for i = 6 that is (0, 2, 3).
		// Points take ids 10 + i and vertices 20 + i.
		for (int i = 0; i < 8; i++)
			data.append("#" + (10 + i) + "=CARTESIAN_POINT('',(" + (i & 1) + ".," + (i & 2) + ".," + 3 * (i >> 2) + ".));\n#" + (20 + i) + "=VERTEX_POINT('',#" + (10 + i) + ");\n");
		for (int f = 0; f < 6; f++)
		{
			StringBuilder loop = new StringBuilder();
			for (int k = 0; k < 4; k++)
			{
				// Edge id 30 + 8 * min + max is unique per corner pair; corners 3 and 1 give 30 +
				// 8 + 3 = 41. Each edge lies on two faces that walk it opposite ways, so writing
				// its EDGE_CURVE only when a < b emits it once, and the oriented edge is .F. where
				// a face walks from the higher corner.
				int a = faces[f][k], b = faces[f][(k + 1) % 4], edge = 30 + 8 * Math.min(a, b) + Math.max(a, b);
				if (a < b)
					data.append("#" + edge + "=EDGE_CURVE('',#" + (20 + a) + ",#" + (20 + b) + ",#99,.T.);\n");
				data.append("#" + (100 + 4 * f + k) + "=ORIENTED_EDGE('',*,*,#" + edge + "," + (a < b ? ".T." : ".F.") + ");\n");
				loop.append(k == 0 ? "" : ",").append("#" + (100 + 4 * f + k));
			}
			// Each face gets a plane placed at its first corner with its outward normal as axis;
			// only face 0 names a reference direction, #7, the others leave it as $. Ids run
			// placement 200 + f, plane 210 + f, loop 220 + f, bound 230 + f, face 240 + f.
			data.append("#" + (1 + f) + "=DIRECTION('',(" + normals[f] + "));\n#" + (200 + f) + "=AXIS2_PLACEMENT_3D('',#" + (10 + faces[f][0]) + ",#" + (1 + f) + "," + (f == 0 ? "#7" : "$") + ");\n"
					+ "#" + (210 + f) + "=PLANE('',#" + (200 + f) + ");\n#" + (220 + f) + "=EDGE_LOOP('',(" + loop + "));\n"
					+ "#" + (230 + f) + "=FACE_OUTER_BOUND('',#" + (220 + f) + ",.T.);\n#" + (240 + f) + "=ADVANCED_FACE('',(#" + (230 + f) + "),#" + (210 + f) + ",.T.);\n");
		}
		data.append("#250=CLOSED_SHELL('',(#240,#241,#242,#243,#244,#245));\n#251=MANIFOLD_SOLID_BREP('box',#250);\n#252=ADVANCED_BREP_SHAPE_REPRESENTATION('box',(#251),#253);\n");
		// Six plane faces must be recognised as one Cube spanning 0 to 1, 0 to 2 and 0 to 3.
		assertBox(new double[] {0, 1, 0, 2, 0, 3}, only(importData(data.toString()), Cube.class).getTranslatedBounds());
	}

	@Test
	public void aCylinderLyingAlongXKeepsItsLength() throws Exception
	{
		// End circles of radius 0.5 at x = 2 and x = 6 are joined by a seam line at z = 0.5; the
		// end at x = 2 uses the +X plane with face sense .F., so it faces -X.
		ObjectInfo rod = only(importData("""
				#1=CARTESIAN_POINT('',(2.,0.,0.));
				#2=CARTESIAN_POINT('',(6.,0.,0.));
				#3=DIRECTION('',(1.,0.,0.));
				#4=DIRECTION('',(0.,0.,1.));
				#5=AXIS2_PLACEMENT_3D('',#1,#3,#4);
				#6=AXIS2_PLACEMENT_3D('',#2,#3,#4);
				#7=CARTESIAN_POINT('',(2.,0.,0.5));
				#8=CARTESIAN_POINT('',(6.,0.,0.5));
				#9=VERTEX_POINT('',#7);
				#10=VERTEX_POINT('',#8);
				#11=CIRCLE('',#5,0.5);
				#12=CIRCLE('',#6,0.5);
				#13=VECTOR('',#3,1.);
				#14=LINE('',#7,#13);
				#15=EDGE_CURVE('',#9,#9,#11,.T.);
				#16=EDGE_CURVE('',#10,#10,#12,.T.);
				#17=EDGE_CURVE('',#9,#10,#14,.T.);
				#21=ORIENTED_EDGE('',*,*,#15,.T.);
				#22=ORIENTED_EDGE('',*,*,#15,.F.);
				#23=ORIENTED_EDGE('',*,*,#16,.T.);
				#24=ORIENTED_EDGE('',*,*,#16,.F.);
				#25=ORIENTED_EDGE('',*,*,#17,.T.);
				#26=ORIENTED_EDGE('',*,*,#17,.F.);
				#31=EDGE_LOOP('',(#21));
				#32=EDGE_LOOP('',(#24));
				#33=EDGE_LOOP('',(#25,#23,#26,#22));
				#41=FACE_BOUND('',#31,.F.);
				#42=FACE_BOUND('',#32,.F.);
				#43=FACE_BOUND('',#33,.T.);
				#51=PLANE('',#5);
				#52=PLANE('',#6);
				#53=CYLINDRICAL_SURFACE('',#5,0.5);
				#61=ADVANCED_FACE('',(#41),#51,.F.);
				#62=ADVANCED_FACE('',(#42),#52,.T.);
				#63=ADVANCED_FACE('',(#43),#53,.T.);
				#70=CLOSED_SHELL('',(#61,#62,#63));
				#71=MANIFOLD_SOLID_BREP('rod',#70);
				#72=ADVANCED_BREP_SHAPE_REPRESENTATION('rod',(#71),#73);
				"""), Cylinder.class);
		// Length 4 along X and radius 0.5 round the axis show the cylinder was not left standing
		// along Z.
		assertBox(new double[] {2, 6, -0.5, 0.5, -0.5, 0.5}, rod.getTranslatedBounds());
	}

	@Test
	public void aBSplineConeOverAnEllipseKeepsItsSemiAxes() throws Exception
	{
		// The base is the usual closed 9-point control polygon of an ellipse with semi-axes 2 (x)
		// and 1 (y) around the origin, its first point repeated at the end; the apex is at z = 3.
		ObjectInfo cone = only(importData("""
				#1=CARTESIAN_POINT('',(2.,0.,0.));
				#2=CARTESIAN_POINT('',(2.,1.,0.));
				#3=CARTESIAN_POINT('',(0.,1.,0.));
				#4=CARTESIAN_POINT('',(-2.,1.,0.));
				#5=CARTESIAN_POINT('',(-2.,0.,0.));
				#6=CARTESIAN_POINT('',(-2.,-1.,0.));
				#7=CARTESIAN_POINT('',(0.,-1.,0.));
				#8=CARTESIAN_POINT('',(2.,-1.,0.));
				#10=CARTESIAN_POINT('',(0.,0.,3.));
				#20=B_SPLINE_SURFACE_WITH_KNOTS('',1,2,((#1,#2,#3,#4,#5,#6,#7,#8,#1),(#10,#10,#10,#10,#10,#10,#10,#10,#10)),.UNSPECIFIED.,.F.,.T.,.F.,(2,2),(3,2,2,2,3),(0.,1.),(0.,1.,2.,3.,4.),.UNSPECIFIED.);
				#30=VERTEX_POINT('',#1);
				#31=VERTEX_POINT('',#10);
				#32=EDGE_CURVE('',#30,#30,#99,.T.);
				#33=EDGE_CURVE('',#30,#31,#99,.T.);
				#34=ORIENTED_EDGE('',*,*,#32,.T.);
				#35=ORIENTED_EDGE('',*,*,#33,.T.);
				#36=ORIENTED_EDGE('',*,*,#33,.F.);
				#37=EDGE_LOOP('',(#34,#35,#36));
				#38=FACE_OUTER_BOUND('',#37,.T.);
				#40=ADVANCED_FACE('',(#38),#20,.T.);
				#41=CLOSED_SHELL('',(#40));
				#42=MANIFOLD_SOLID_BREP('cone',#41);
				#43=ADVANCED_BREP_SHAPE_REPRESENTATION('cone',(#42),#44);
				"""), Cylinder.class);
		// The surface is degree 1 from the base row to the apex row and degree 2 around, where
		// multiplicities 3+2+2+2+3 = 12 = nine control points + degree 2 + 1; it must come in as a
		// Cylinder whose box is the base's ±2 by ±1 up to the apex at z = 3.
		assertBox(new double[] {-2, 2, -1, 1, 0, 3}, cone.getTranslatedBounds());
	}

	@Test
	public void eachTessellatedFaceIndexesItsOwnCoordinateList() throws Exception
	{
		ObjectInfo mesh = only(importData("""
				#1=COORDINATES_LIST('',3,((0.,0.,0.),(1.,0.,0.),(0.,1.,0.)));
				#2=COORDINATES_LIST('',3,((0.,0.,5.),(1.,0.,5.),(0.,1.,5.)));
				#3=TRIANGULATED_FACE('',#1,3,(),$,(),((1,2,3)));
				#4=TRIANGULATED_FACE('',#2,3,(),$,(),((1,2,3)));
				#5=TESSELLATED_SHELL('two',(#3,#4),$);
				#6=SHAPE_REPRESENTATION('two',(#5),#7);
				"""), TriangleMesh.class);
		// Both faces list indices 1, 2, 3, but into different coordinate lists, so face f must lie
		// at z = 5 f; reading both against one list would put them at the same height.
		TriangleMesh.Face[] faces = ((TriangleMesh) mesh.getObject()).getFaces();
		Vec3[] v = ((TriangleMesh) mesh.getObject()).getVertexPositions();
		assertEquals(2, faces.length);
		for (int f = 0; f < 2; f++)
			assertArrayEquals(new double[] {5 * f, 5 * f, 5 * f}, new double[] {v[faces[f].v1].z, v[faces[f].v2].z, v[faces[f].v3].z});
	}

	@Test
	public void anEllipseKeepsItsFirstSemiAxisAlongItsReferenceDirection() throws Exception
	{
		ObjectInfo ellipse = only(importData("""
				#1=CARTESIAN_POINT('',(0.,0.,0.));
				#2=DIRECTION('',(0.,0.,1.));
				#3=DIRECTION('',(1.,0.,0.));
				#4=AXIS2_PLACEMENT_3D('',#1,#2,#3);
				#5=ELLIPSE('',#4,1.,3.);
				#6=GEOMETRIC_CURVE_SET('',(#5));
				#7=GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION('wire',(#6),#8);
				"""), Curve.class);
		BoundingBox b = ellipse.getTranslatedBounds();
		// Semi-axis 1 lies along the reference direction X and 3 along Y, giving widths 2 and 6;
		// the 0.05 tolerance leaves room for how closely the imported curve follows the ellipse.
		assertEquals(2, b.maxx - b.minx, 0.05);
		assertEquals(6, b.maxy - b.miny, 0.05);
	}

	@Test
	public void aTrimmedCircleWhoseFirstTrimIsPastItsSecondRunsThroughAngleZero() throws Exception
	{
		ObjectInfo arc = only(importData("""
				#1=CARTESIAN_POINT('',(0.,0.,0.));
				#2=DIRECTION('',(0.,0.,1.));
				#3=DIRECTION('',(1.,0.,0.));
				#4=AXIS2_PLACEMENT_3D('',#1,#2,#3);
				#5=CIRCLE('',#4,2.);
				#6=TRIMMED_CURVE('',#5,(PARAMETER_VALUE(4.71238898038469)),(PARAMETER_VALUE(1.5707963267948966)),.T.,.PARAMETER.);
				#7=GEOMETRIC_CURVE_SET('',(#6));
				#8=GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION('wire',(#7),#9);
				"""), Curve.class);
		Vec3[] v = ((Curve) arc.getObject()).getVertexPositions();
		// Trims of 3π/2 then π/2 with sense .T. must run forward through angle 0, from (0,-2,0) to
		// (0,2,0); the middle vertex then lies near (2,0,0), where a path back through π would put
		// it near x = -2.
		assertEquals(0, v[0].distance(new Vec3(0, -2, 0)), 1e-6);
		assertEquals(0, v[v.length - 1].distance(new Vec3(0, 2, 0)), 1e-6);
		assertTrue(v[v.length / 2].x > 1.9);
	}
}
