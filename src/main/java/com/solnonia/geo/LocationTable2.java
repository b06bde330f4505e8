/*
 * Turns a flat table of place records into GeoLocation objects. Each record fills six consecutive
 * array slots: name, country code, state code, time zone ID, latitude and longitude, with the two
 * coordinates stored as decimal text. loadLocations walks the array one record at a time and
 * parses each field into the GeoLocation constructor. LocationFinder's static initializer calls
 * loadLocations once, together with the other location sources, and inserts every returned
 * GeoLocation into its spatial index by envelope. Nothing is cached here, so each call parses the
 * whole table again.
 */
package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Package-private and final, and holds only static data and one static loader, so LocationFinder
 * reads it without creating an instance.
 */
final class LocationTable2 {

	//@formatter:off
	/**
	 * The location data is a single array for convenience.  Data is loaded from this data in groups of 6.
	 */
	private static final String[] LOCATION_DATA = {
		"Union Hill-Novelty Hill", "US", "WA",  "America/Los_Angeles", "47.67887", "-122.02833",
		"Valencia West", "US", "AZ", "America/Phoenix", "32.13238", "-111.11414",
		"View Park-Windsor Hills", "US", "CA", "America/Los_Angeles", "33.99551", "-118.34835",
		"Vincent", "US", "CA", "America/Los_Angeles", "34.09836", "-117.92383",
		"West Clarkston-Highland", "US", "WA", "America/Los_Angeles", "46.40287", "-117.06395",
		"West Haven-Sylvan", "US", "OR", "America/Los_Angeles", "45.51613", "-122.76809",
		"West Modesto", "US", "CA", "America/Los_Angeles", "37.61754", "-121.03914",
		"West Side Highway", "US", "WA", "America/Los_Angeles", "46.18399", "-122.91715",
		"West Whittier-Los Nietos", "US", "CA", "America/Los_Angeles", "33.97600", "-118.06909",
		"Summerlin South", "US", "NV", "America/Los_Angeles", "36.11708", "-115.33001",
		"Tamalpais-Homestead Valley", "US", "CA", "America/Los_Angeles", "37.87834", "-122.53625",
		"Tanglewilde-Thompson Place", "US", "WA", "America/Los_Angeles", "47.05116", "-122.78081",
		"Haiku-Pauwela", "US", "HI", "Pacific/Honolulu", "20.92187", "-156.30508",
		"Hickam Field", "US", "HI", "Pacific/Honolulu", "21.33967", "-157.96018",
		"Marine Corps Base Hawaii - MCBH", "US", "HI", "Pacific/Honolulu", "21.44336", "-157.74981",
		"Makakilo", "US", "HI", "Pacific/Honolulu", "21.35237", "-158.08655",
		"Napili-Honokowai", "US", "HI", "Pacific/Honolulu", "20.97533", "-156.67826",
		"Schofield Barracks", "US", "HI", "Pacific/Honolulu", "21.49837", "-158.06515",
		"Royal Kunia", "US", "HI", "Pacific/Honolulu", "21.39392", "-158.02670",
		"Waihee-Waiehu", "US", "HI", "Pacific/Honolulu", "20.93022", "-156.50458",
		"Wailua Homesteads", "US", "HI", "Pacific/Honolulu", "22.07244", "-159.37677",
		"Knik-Fairview", "US", "AK", "America/Anchorage", "61.51262", "-149.60012",
		"Lakes", "US", "AK", "America/Anchorage", "61.60713", "-149.30861",
		"San Tan Valley", "US", "AZ", "America/Phoenix", "33.19110", "-111.52800",
		"Fruitridge Pocket", "US", "CA", "America/Los_Angeles", "38.53265", "-121.45581",
		"Old Fig Garden", "US", "CA", "America/Los_Angeles", "36.79885", "-119.80515",
		"Sun Village", "US", "CA", "America/Los_Angeles", "34.55952", "-117.95676",
		"Horizon West", "US", "FL", "America/New_York", "28.43383", "-81.62270",
		"Midway", "US", "FL", "America/Chicago", "30.40648", "-87.00553",
		"Oakleaf Plantation", "US", "FL", "America/New_York", "30.17083", "-81.83549",
		"Pasadena Hills", "US", "FL", "America/New_York", "28.28001", "-82.22438",
		"Viera East", "US", "FL", "America/New_York", "28.26234", "-80.71449",
		"Viera West", "US", "FL", "America/New_York", "28.24504", "-80.73380",
		"East Honolulu", "US", "HI", "Pacific/Honolulu", "21.28906", "-157.71734",
		"Ocean Pointe", "US", "HI", "Pacific/Honolulu", "21.31066", "-158.03638",
		"Fairwood", "US", "MD", "America/New_York", "38.95665", "-76.77772",
		"Marlboro Village", "US", "MD", "America/New_York", "38.83054", "-76.76965",
		"Summerfield", "US", "MD", "America/New_York", "38.90454", "-76.86830",
		"Old Jamestown", "US", "MO", "America/Chicago", "38.83494", "-90.28511",
		"East Franklin", "US", "NJ", "America/New_York", "40.49330", "-74.47110",
		"Tellico Village", "US", "TN", "America/New_York", "35.68321", "-84.25518",
		"Lantana", "US", "TX", "America/Chicago", "33.09073", "-97.12416",
		"Kings Park West", "US", "VA", "America/New_York", "38.81443", "-77.29582",
		"Bothell East", "US", "WA", "America/Los_Angeles", "47.80631", "-122.18427",
		"Bothell West", "US", "WA", "America/Los_Angeles", "47.80527", "-122.24064",
		"Eastmont", "US", "WA", "America/Los_Angeles", "47.89740", "-122.18154",
		"Klahanie", "US", "WA", "America/Los_Angeles", "47.57097", "-122.00839",
		"Mill Creek East", "US", "WA", "America/Los_Angeles", "47.83602", "-122.18766",
		"Summit View", "US", "WA", "America/Los_Angeles", "47.13632", "-122.35202",
		"University Park", "US", "IL", "America/Chicago", "41.44298", "-87.68360",
		"Rio Vista", "US", "CA", "America/Los_Angeles", "38.16389", "-121.69583",
		"Woodlake", "US", "VA", "America/New_York", "37.42106", "-77.67931",
		"Dove Valley", "US", "CO", "America/Denver", "39.57771", "-104.82940",
		"Enchanted Hills", "US", "NM", "America/Denver", "35.33676", "-106.59296",
		"West Hills", "US", "CA", "America/Los_Angeles", "34.19731", "-118.64398",
		"The Acreage", "US", "FL", "America/New_York", "26.79404", "-80.26749",
		"Eastvale", "US", "CA", "America/Los_Angeles", "33.96358", "-117.56418",
		"Oak Hill", "US", "VA", "America/New_York", "38.92580", "-77.40156",
		"Contra Costa Centre", "US", "CA", "America/Los_Angeles", "37.92752", "-122.05786",
		"West Greenwich", "US", "RI", "America/New_York", "41.63700", "-71.66004",
		"Bridgewater", "US", "NJ", "America/New_York", "40.60079", "-74.64815",
		"Warren Township", "US", "NJ", "America/New_York", "40.60822", "-74.51803",
		"Castle Pines North", "US", "CO", "America/Denver", "39.47174", "-104.89482",
		"Fairfield Heights", "US", "IN", "America/Indiana/Indianapolis", "39.82861", "-86.38224",
		"Auburn Gresham", "US", "IL", "America/Chicago", "41.74179", "-87.65322",
		"Financial District", "US", "NY", "America/New_York", "40.70789", "-74.00857",
		"Sunset Park", "US", "NY", "America/New_York", "40.64548", "-74.01241",
		"South Kingstown", "US", "RI", "America/New_York", "41.44718", "-71.52494",
		"La Porte", "US", "IN", "America/Chicago", "41.60774", "-86.71389",
		"Notre Dame", "US", "IN", "America/Indiana/Indianapolis", "41.70019", "-86.23793",
		"Randolph", "US", "NJ", "America/New_York", "40.84829", "-74.58148",
		"Hobart", "US", "WI", "America/Chicago", "44.49925", "-88.14986",
		"Mount Pleasant", "US", "WI", "America/Chicago", "42.69743", "-87.85577",
		"Shaw Heights", "US", "CO", "America/Denver", "39.85250", "-105.04306",
		"Northdale", "US", "FL", "America/New_York", "28.09390", "-82.50561",
		"Lake Stickney", "US", "WA", "America/Los_Angeles", "47.87655", "-122.26214",
		"Picnic Point", "US", "WA", "America/Los_Angeles", "47.88111", "-122.32840",
		"Roma", "US", "TX", "America/Chicago", "26.40526", "-99.01581",
		"Tanglewilde", "US", "WA", "America/Los_Angeles", "47.05150", "-122.78241",
		"Waterford", "US", "CT", "America/New_York", "41.34170", "-72.13597",
		"Cherry Creek", "US", "CO", "America/Denver", "39.63455", "-104.88286",
		"Apple Valley", "US", "OH", "America/New_York", "40.43890", "-82.35391",
		"Meadowbrook", "US", "VA", "America/New_York", "37.44882", "-77.47353",
		"Woodburn", "US", "VA", "America/New_York", "38.84745", "-77.23605",
		"Silver Lakes", "US", "CA", "America/Los_Angeles", "34.74558", "-117.34098",
		"Spring Valley Lake", "US", "CA", "America/Los_Angeles", "34.49364", "-117.26832",
		"Lincoln", "US", "RI", "America/New_York", "41.92111", "-71.43500",
		"Kula", "US", "HI", "Pacific/Honolulu", "20.79094", "-156.32695",
		"Johnston", "US", "RI", "America/New_York", "41.82186", "-71.50675",
		"Elmendorf Air Force Base", "US", "AK", "America/Anchorage", "61.25703", "-149.63139",
		"Hot Springs National Park", "US", "AR", "America/Chicago", "34.53170", "-93.06377",
		"Dixiana", "US", "AL", "America/Chicago", "33.74021", "-86.64938",
		"Cranberry Township", "US", "PA", "America/New_York", "40.68496", "-80.10714",
		"Laurel Hill", "US", "VA", "America/New_York", "38.71663", "-77.23686",
		"Harrison", "US", "WI", "America/Chicago", "44.22776", "-88.33591",
		"Center City", "US", "PA", "America/New_York", "39.95120", "-75.15923",
		"Pryor Creek", "US", "OK", "America/Chicago", "36.30862", "-95.31777",
		"Silver Lake", "US", "CA", "America/Los_Angeles", "34.08668", "-118.27023",
		"Echo Park", "US", "CA", "America/Los_Angeles", "34.07808", "-118.26066",
		"Bay Harbor", "US", "MI", "America/Detroit", "45.36413", "-85.08208",
		"St. Johns", "US", "FL", "America/New_York", "30.08150", "-81.54774",
		"Stonecrest", "US", "GA", "America/New_York", "33.70849", "-84.13485"
	};
	//@formatter:on

	/**
	 * Loads data from the LOCATION_DATA array and returns it in a List.
	 * 
	 * @return A List containing the data.
	 */
	static List<GeoLocation> loadLocations() {
		// A new list is built on every call, so a caller that adds to or sorts the result does not
		// affect later calls.
		List<GeoLocation> locations = new ArrayList<GeoLocation>();

		// The header has no increment; the six i++ reads below move i forward by six per pass. For
		// example, the first pass reads slots 0 to 5 ("Union Hill-Novelty Hill" through
		// "-122.02833") and ends with i at 6. The array length must be a multiple of six; a short
		// final group would make a read below run past the end and throw
		// ArrayIndexOutOfBoundsException.
		for( int i = 0; i < LOCATION_DATA.length; ) {
			// The field reads must stay in this order because each i++ consumes exactly one slot,
			// and swapping two lines would shift every field of the record.
			String name = LOCATION_DATA[i++];
			String country = LOCATION_DATA[i++];
			String state = LOCATION_DATA[i++];
			// Joda's DateTimeZone.forID throws IllegalArgumentException for an ID it does not
			// recognize, so one bad zone string stops the whole load.
			DateTimeZone tz = DateTimeZone.forID(LOCATION_DATA[i++]);
			// Latitude comes before longitude in each record; for "Valencia West" this gives lat
			// 32.13238 and lon -111.11414. Double.parseDouble throws NumberFormatException on
			// malformed text.
			double lat = Double.parseDouble( LOCATION_DATA[i++] );
			double lon = Double.parseDouble( LOCATION_DATA[i++] );
			// Arguments are passed in the same order as the record's slots. LocationFinder later
			// calls getLatitude, getLongitude, getName and getState on this object to build
			// strings such as "10mi ENE Union Hill-Novelty Hill, WA".
			GeoLocation l = new GeoLocation(name, country, state, tz, lat, lon);
			locations.add(l);
		}

		// The list holds one GeoLocation per six-slot record, in array order, and duplicate names
		// are kept as separate entries.
		return locations;
	}
}
