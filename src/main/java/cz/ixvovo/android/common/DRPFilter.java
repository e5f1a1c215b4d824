/*
 * Simplifies a GPS track with the Douglas-Peucker method. reduceWithTolerance marks both endpoints
 * as kept, and the recursive helper marks each interior point that lies farther than the tolerance
 * from the chord of its span. The kept points are then copied out in their original order.
 * orthogonalDistance works on coordinates multiplied by a million, so the tolerance is in those
 * scaled units.
 */
package cz.ixvovo.android.common;

import cz.ixvovo.android.model.GPSPoloha;

import java.util.ArrayList;
import java.util.List;

public class DRPFilter {

	/** Returns a reduction of the input List<GPSPoloha> using the Douglas-Peucker algorithm. */
	public static List<GPSPoloha> reduceWithTolerance(List<GPSPoloha> points, double tolerance) {
		int n = points.size();

		// Zero or negative tolerance, or fewer than three points, returns the same list object
		// unchanged rather than a copy.
		if (tolerance <= 0 || n < 3) {
			return points;
		}

		boolean[] pointIndexsToKeep = new boolean[n];

		for (int i = 1; i < n - 1; i++) {
			pointIndexsToKeep[i] = false;
		}

		pointIndexsToKeep[n - 1] = true;
		pointIndexsToKeep[0] = true;

		douglasPeuckerReduction(points, pointIndexsToKeep, tolerance, 0, n - 1);

		List<GPSPoloha> returnPoints = new ArrayList<GPSPoloha>(n);

		for (int i = 0; i < n; i++) {
			if (pointIndexsToKeep[i]) {
				returnPoints.add(points.get(i));
			}
		}

		return returnPoints;
	}

	/** Douglas-Peucker algorithm to reduce the number of points. */
	private static void douglasPeuckerReduction(List<GPSPoloha> points, boolean[] pointIndexsToKeep, double tolerance,int firstPoint, int lastPoint) {
		// A span with no interior point, for example firstPoint 4 and lastPoint 5, has nothing to
		// drop, which ends the recursion.
		if ((lastPoint - 1) <= firstPoint) {
			return;
		}
		double maxDistance = 0;
		int indexFarthest = 0;

		GPSPoloha firstPolohaCoord = points.get(firstPoint);
		GPSPoloha lastPolohaCoord = points.get(lastPoint);

		double distance;
		for (int index = firstPoint + 1; index < lastPoint; index++) {
			distance = orthogonalDistance(points.get(index), firstPolohaCoord, lastPolohaCoord);
			
			if (distance > maxDistance) {
				maxDistance = distance;
				indexFarthest = index;
			}
		}

		// Only a point strictly farther than the tolerance is kept; it splits the span, and both
		// halves share it as an endpoint.
		if (maxDistance > tolerance) {
			pointIndexsToKeep[indexFarthest] = true;
			douglasPeuckerReduction(points, pointIndexsToKeep, tolerance, firstPoint, indexFarthest);
			douglasPeuckerReduction(points, pointIndexsToKeep, tolerance, indexFarthest, lastPoint);
		}
	}

	/** The distance of a point from a line made from point1 and point2. */
	public static double orthogonalDistance(GPSPoloha point, GPSPoloha lineStart, GPSPoloha lineEnd) {

		// The shoelace sum is twice the triangle's area, and dividing by the base length gives the
		// height, which is the point's distance to the line; the /2.0 and *2.0 cancel. If
		// lineStart equals lineEnd, hypot is zero and the division gives infinity or NaN.
		return Math.abs((((lineStart.WGSSirka * 1000000) * (lineEnd.WGSDelka * 1000000) + (lineEnd.WGSSirka * 1000000) * (point.WGSDelka * 1000000)
				+ (point.WGSSirka * 1000000) * (lineStart.WGSDelka * 1000000) - (lineEnd.WGSSirka * 1000000) * (lineStart.WGSDelka * 1000000)
				- (point.WGSSirka * 1000000) * (lineEnd.WGSDelka * 1000000) - (lineStart.WGSSirka * 1000000) * (point.WGSDelka * 1000000)) / 2.0) 
				/ Math.hypot((lineStart.WGSSirka * 1000000) - (lineEnd.WGSSirka * 1000000), (lineStart.WGSDelka * 1000000) - (lineEnd.WGSDelka * 1000000))) * 2.0;
	}
}
