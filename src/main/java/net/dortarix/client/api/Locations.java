/*
 * Keeps the list of VPN locations and which one is selected, starting from two built-in entries
 * that fromJSONString replaces with the server list. toString writes the same JSON shape that
 * fromJSONString reads, storing the selection as the "current" id. Selection lives both in each
 * Location's selected flag and in a cached reference. setSelected keeps the two in step, and
 * getSelected uses the cache only while its flag is still set. After parsing, the list is sorted
 * with available locations first, so index-based accessors follow that order.
 */
package net.dortarix.client.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Locations {
	public ArrayList<Location> locationList = new ArrayList<Location>();
	
	private Location selectedLoction = null;
	
	/**
	 * Available entries sort before those that need an upgrade, then by name; for example, an
	 * available "Japan" comes before an unavailable "France".
	 */
	static Comparator<Location> locationComparator = new Comparator<Location>() {	
		@Override
		public int compare(Location lhs, Location rhs) {
			if (lhs.available && !rhs.available) {
				return -1;
			} else if (!lhs.available && rhs.available) {
				return 1;
			} else {
				return lhs.name.compareTo(rhs.name);
			}
		}
	};
		
	/**
	 * Seeds a usable default before any server data: France available and selected, Japan needing
	 * an upgrade, both with lat and lng left at 0.
	 */
	public Locations() {
		this.locationList.add(new Location(3,"fr","France", true));
		this.locationList.get(0).selected = true;
		this.locationList.add(new Location(6/*JP*/,"jp","Japan", false));
		this.selectedLoction = this.locationList.get(0);
	}
	
	@Override
	public String toString() {
		String result = "{}";
		// Stays 0 when no entry is flagged; if several are flagged, the last one in list order
		// wins.
		int selectedLocationId = 0;
		
		JSONArray locationArray = new JSONArray();
		try {
			for (Location l : this.locationList) {
				JSONObject locationObject = new JSONObject();
				locationObject.put(Config.LOCATIONS_ID, l.id);
				locationObject.put(Config.LOCATIONS_TITLE, l.name);
				// Stored inverted, since the JSON says whether an upgrade is needed.
				locationObject.put(Config.LOCATIONS_NEEDS_UPGRADE, !l.available);
				locationObject.put(Config.LOCATIONS_COUNTRY_CODE, l.isoCode);				
				locationObject.put(Config.LOCATIONS_LAT, l.lat);
				locationObject.put(Config.LOCATIONS_LNG, l.lng);
				if (l.selected) {
					selectedLocationId = l.id;
				}
				locationArray.put(locationObject);
			}
			JSONObject locations = new JSONObject();
			locations.put(Config.LOCATIONS, locationArray);
			locations.put(Config.LOCATIONS_CURRENT, selectedLocationId);
			result = locations.toString();
		} catch (Exception e) {
		}
		return result;
	}

	
	/**
	 * The list is replaced only after every entry parses, so a JSONException leaves the old list
	 * and its selection. The entry whose id equals "current" becomes selected. The result is
	 * sorted, which changes what index accessors return.
	 */
	public void fromJSONString(String source) throws JSONException{
		JSONObject object = new JSONObject(source);
		JSONArray objectList = object.getJSONArray(Config.LOCATIONS);
		int currentLocation  = object.getInt(Config.LOCATIONS_CURRENT);

		ArrayList<Location> newLocations = new ArrayList<Location>();
		// If no entry's id matches current, the previous selection reference is kept.
		Location newSelected = this.selectedLoction;
		for (int i = 0; i < objectList.length(); i++) {
			JSONObject locationObject = objectList.getJSONObject(i);
			int id = locationObject.getInt(Config.LOCATIONS_ID);
			String name = locationObject.getString(Config.LOCATIONS_TITLE);
			boolean isAvailable = !locationObject.getBoolean(Config.LOCATIONS_NEEDS_UPGRADE);
			String isoCode = locationObject.getString(Config.LOCATIONS_COUNTRY_CODE);
			float lat = (float)locationObject.getDouble(Config.LOCATIONS_LAT);
			float lng = (float)locationObject.getDouble(Config.LOCATIONS_LNG);
			Location location = new Location(id, isoCode, name, isAvailable, lat, lng);
			if (id == currentLocation) {
				location.selected = true;
				newSelected = location;
			}
			newLocations.add(location);
		}
		// Refills the existing list object instead of replacing it, so holders of locationList see
		// the new entries.
		this.locationList.clear();
		this.locationList.addAll(newLocations);
		this.selectedLoction = newSelected;
		sort();
	}
	
	public static class Location {
		public int id;
		public String name;
		public String isoCode;
		public boolean available;
		public boolean selected = false;
		public float lat;
		public float lng;
		
		private static Location dummyLocation;
		/**
		 * Lazily creates one shared placeholder with id -1 and empty strings; only that instance
		 * reports isDummy as true.
		 */
		static public Location getDummy() {
			
			if (Location.dummyLocation == null ) {
				Location.dummyLocation = new Location(-1,"","",false);
				Location.dummyLocation.dummy = true;
			}
			return Location.dummyLocation;
		};
		
		private boolean dummy = false;
		public boolean isDummy() {
			return this.dummy;
		}
		
		public Location(int id, String isoCode, String name, boolean available){
			this.isoCode = isoCode;
			this.name = name;
			this.id = id;
			this.available = available;
		}
		public Location(int id, String isoCode, String name, boolean available, float lat, float lng) {
			this(id, isoCode, name, available);
			this.lat = lat;
			this.lng =  lng;
			
		}
	}

	public void add(Location l) {
		this.locationList.add(l);
	}
	
	public void addAll(ArrayList list) {
		this.locationList.addAll(list);
	}

	
	/**
	 * Returns null when nothing in the list is flagged; a match found by the scan is cached for
	 * later calls.
	 */
	public Location getSelected() {
		if (this.selectedLoction != null && this.selectedLoction.selected) {
			return this.selectedLoction;
		}
		for (Location l : this.locationList) {
			if (l.selected) {
				this.selectedLoction = l;
				return this.selectedLoction;
			}
		}
		return null;
	}
	
	/**
	 * An id not in the list clears every flag while the cached reference stays, so getSelected
	 * then returns null.
	 */
	public void setSelected(int id) {
		for (Location l : this.locationList) {
			if (l.id == id) {
				l.selected = true;
				this.selectedLoction = l;
			} else {
				l.selected = false;
			}
		}
	}
	
	
	/**
	 * Indices refer to the current order, which sort and fromJSONString change.
	 */
	public Location get(int index) {
		return this.locationList.get(index);
	}
	public String getISO(int index) {
		return this.locationList.get(index).isoCode;
	}

	public String getName(int index) {
		return this.locationList.get(index).name;
	}

	public boolean getAvailable(int index) {
		return this.locationList.get(index).available;
	}
	
	public int getId(int index) {
		return this.locationList.get(index).id;
	}

	public void sort() {
		Collections.sort(this.locationList,locationComparator);
		
	}
	
	/**
	 * Returns the first entry with that id, or null.
	 */
	public Location getLocationById(int id) {
		for (Location l : this.locationList) {
			if (l.id == id) {
				return l;
			}
		}
		return null;
	}
	
	
}
