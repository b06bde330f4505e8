package com.solnonia.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.index.strtree.GeometryItemDistance;
import com.vividsolutions.jts.index.strtree.STRtree;
import com.vividsolutions.jts.operation.distance.DistanceOp;
import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * This algorithm supports finding nearest cities to a particular lat/lon, and the distance from a point
 * to a route.
 */
public final class LocationFinder {

	/**
	 * Sixteen points 22.5 degrees apart, with "N" repeated at index 16 so that a bearing rounding
	 * up to 16, such as 350 / 22.5 = 15.6, still maps to north.
	 */
	private static String[] COMPASS_POINTS = { "N", "NNE", "NE", "ENE", "E",
		"ESE", "SE", "SSE",
		"S", "SSW", "SW", "WSW",
		"W", "WNW", "NW", "NNW", "N" };

	/**
	* Spatial index of all known locations, keyed by each location's envelope.
	**/
	private static STRtree spatialIndex = new STRtree();

	static {
		// All sources are merged into one list before indexing. Nothing removes duplicates, so a
		// place listed by two sources is indexed twice. An exception from any loader fails this
		// class's initialization, and every later use of LocationFinder fails with it.
		List<GeoLocation> locations = new ArrayList<GeoLocation>();
		locations.addAll( CityLocations.loadCities() );
		locations.addAll( CityLocations2.loadLocations() );
		locations.addAll( LocationTable.loadLocations() );
		locations.addAll( LocationData.loadLocations() );
		locations.addAll( CityLocations3.buildLocations() );
		locations.addAll( CityLocations4.loadLocations() );
		locations.addAll( CityLocations5.loadLocations() );
		locations.addAll( LocationTable2.loadLocations() );
		locations.addAll( CanadianCities.loadCities() );
		locations.addAll( MexicoCityLocations.loadLocations() );
		locations.addAll( MexicoLocations.buildLocations() );

		for( GeoLocation location : locations ) {
			// Only GeoLocation objects are put into the index, which is what lets nearestLocation
			// cast its result.
			spatialIndex.insert( location.getEnvelopeInternal(), location );
		}
	}

	/**
	 * Calculate the great circle distance between two points in kilometers using the spherical law of cosines.
	 * 
	 * @param lat1 Latitude of the first point
	 * @param lon1 Longitude of the first point
	 * @param lat2 Latitude of the second point
	 * @param lon2 Longitude of the second point
	 * @return The great circle distance (in kilometers) between the two points.
	 */
	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		// Mean Earth radius in kilometres; one degree of latitude along a meridian comes out as
		// 6371.01 * pi / 180, about 111.2 km.
		double earthRadKm = 6371.01;
		double lat1Rad = Math.PI / 180 * lat1;
		double lat2Rad = Math.PI / 180 * lat2;
		double lon1Rad = Math.PI / 180 * lon1;
		double lon2Rad = Math.PI / 180 * lon2;

		double distanceKm = earthRadKm *
			Math.acos(Math.sin(lat1Rad) * Math.sin(lat2Rad) + Math.cos(lat1Rad) * Math.cos(lat2Rad) *
				Math.cos(lon2Rad - lon1Rad));

		return distanceKm;
	}

	/**
	 * Returns the distance in miles.
	 * 
	 * @param lat1 Latitude of the first point
	 * @param lon1 Longitude of the first point
	 * @param lat2 Latitude of the second point
	 * @param lon2 Longitude of the second point
	 * @return The distance in miles between the two points.
	 */
	private static double distanceMiles(double lat1, double lon1, double lat2, double lon2) {
		// Kilometres to statute miles; the 111.2 km degree above becomes about 69.1 mi.
		double distanceMi = distanceKm(lat1, lon1, lat2, lon2) * 0.621371192;

		return distanceMi;
	}

	/**
	 * Calculates an initial bearing for getting from the first point to the second.
	 * 
	 * @param lat1 Latitude of the first point
	 * @param lon1 Longitude of the first point
	 * @param lat2 Latitude of the second point
	 * @param lon2 Longitude of the second point
	 * @return The bearing as a value from 0 to 360, where 0 is due north.
	 */
	private static double bearingDegrees(double lat1, double lon1, double lat2, double lon2) {
		double lat1Rad = Math.PI / 180 * lat1;
		double lat2Rad = Math.PI / 180 * lat2;
		double lon1Rad = Math.PI / 180 * lon1;
		double lon2Rad = Math.PI / 180 * lon2;

		double y = Math.sin(lon2Rad - lon1Rad) * Math.cos(lat2Rad);
		double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(lon2Rad - lon1Rad);
		double bearingDegrees = ((Math.atan2(y, x) * 180 / Math.PI) + 360) % 360;  // Convert to degrees, shift by 360, mod 360 to handle negative numbers.

		return bearingDegrees;
	}

	/**
	 * Calculates a compass point for getting from the first point to the second.
	 * 
	 * @param lat1 Latitude of the first point
	 * @param lon1 Longitude of the first point
	 * @param lat2 Latitude of the second point
	 * @param lon2 Longitude of the second point
	 * @return A compass point like NNE or WSW.
	 */
	private static String compassPoint(double lat1, double lon1, double lat2, double lon2) {
		double bearingDegrees = bearingDegrees(lat1, lon1, lat2, lon2);
		// Each point covers 22.5 degrees centred on its heading, so 11.24 rounds to 0 (N) and
		// 11.25 to 1 (NNE). With bearings from 0 up to 360, direction runs 0 to 16. Two identical
		// points give atan2(0, 0) = 0 and read as "N".
		int direction = (int) Math.round(bearingDegrees / 22.5);

		if( direction < 0 ) {
			direction = direction + 16;
		}

		String compassPoint = COMPASS_POINTS[direction];
		return compassPoint;
	}

	/**
	 * Returns the nearest GeoLocation in the spatial index that is closest to the provided latitude and longitude.
	 * 
	 * @param lat The latitude of the point that you want to find a nearby location for.
	 * @param lon The longitude of the point that you want to find a nearby location for.
	 * @return A GeoLocation that is close to the provided lat and lon.
	 */
	private static GeoLocation nearestLocation(double lat, double lon) {
		Coordinate pointA = new Coordinate(lat, lon);
		GeometryFactory pointFactory = new GeometryFactory();
		Geometry point = pointFactory.createPoint(pointA);
		GeoLocation nearest = (GeoLocation) spatialIndex.nearestNeighbour(point.getEnvelopeInternal(), point, new GeometryItemDistance());
		return nearest;
	}

	/**
	 * Used to find a nearby location or city from a particular latitude and longitude.  This can be used for reverse geocoding.
	 * This is accurate to within a few miles.
	 * 
	 * @param lat The latitude of the point for which you want to find a name.
	 * @param lon The longitude of the point for which you want to find a name.
	 * @return A string describing a nearby point, such as "10mi ENE Union Hill-Novelty Hill, WA"
	 */
	public static String describeNearest(double lat, double lon) {
		GeoLocation nearest = nearestLocation( lat, lon );

		double distanceMi = distanceMiles( lat, lon, nearest.getLatitude(), nearest.getLongitude() );
		// Rounded to whole miles, so a point within half a mile reads "0mi".
		int roundDistanceMi = (int) Math.round( distanceMi );
		// The bearing runs from the nearby place to the query point, so "ENE Union Hill-Novelty
		// Hill" means the point lies east-northeast of that place.
		String compassPoint = compassPoint( nearest.getLatitude(), nearest.getLongitude(), lat, lon );

		StringBuilder sb = new StringBuilder();

		sb.append( roundDistanceMi );
		sb.append( "mi " );
		sb.append( compassPoint );
		sb.append( " " );
		sb.append( nearest.getName() );
		sb.append( ", " );
		sb.append( nearest.getState() );

		return sb.toString();
	}

	/**
	 * Computes the distance from the given point to the nearest point on the route.  The route's coordinates
	 * are expected as x = longitude, y = latitude.
	 * 
	 * @param lat Latitude of the point.
	 * @param lon Longitude of the point.
	 * @param route A route.
	 * @return The distance from the point to the closest point on the route.  The distance is returned in miles.
	 */
	public static double distanceAlongRoute(double lat, double lon, Geometry route) {
		GeometryFactory pointFactory = new GeometryFactory();
		// Longitude goes first here to match the route's x = longitude, y = latitude order;
		// distanceMiles below still takes latitude before longitude.
		Geometry actualPosition = pointFactory.createPoint(new Coordinate(lon, lat));

		Coordinate nearestPoint = DistanceOp.nearestPoints(route, actualPosition)[0];
		double cumDistanceMi = distanceMiles( lat, lon, nearestPoint.y, nearestPoint.x );

		return cumDistanceMi;
	}

	/**
	 * The nearest-place text under the name AddressResolver asks for; see describeNearest.
	 */
	public static String findLocation(double lat, double lon) {
		return describeNearest(lat, lon);
	}

}
