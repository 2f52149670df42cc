/*
 * Pairs two public, mutable 3D points, a and b, stored as given.
 */
package brinetro.math;

public class EdgePoints {
	  public Vec3 a;
	  public Vec3 b;
	  public EdgePoints(Vec3 aval, Vec3 bval) {
		  a = aval;
		  b = bval;
	  }

}
