/*
 * Keeps a property tree (a data object whose "buildings" array holds floors, which hold spaces,
 * each with a name and code) together with the selected building, floor and space names and a
 * Location built from them. load reads the file named by filename and passes its JSON to fromJson;
 * save writes toJson back to the same file. Selection goes top-down: each setter looks its name up
 * under the levels already chosen and, when it succeeds, clears the levels below. Names and codes
 * match case-insensitively on the first hit, and failures are logged and returned as false or null
 * rather than thrown.
 */
package com.fenrovan.spot.models;

import com.fenrovan.models.ModelBase;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements ModelBase {

	public static final String TAG = "Place";
	
	/**
	 * Path used by both save and load; it must be set through setFilename before either is called.
	 */
	private String filename;
	
	/**
	 * Property object holding "code" and the "buildings" array; every lookup in this class starts
	 * here.
	 */
	private JSONObject data;
	private String buildingName;
	private String floorName;
	private String spaceName;
	/**
	 * Replaced with a new Location by fromJson and clearBuildingPresets, and otherwise updated in
	 * place by the setters and clear methods.
	 */
	private Location location;
	
	/**
	 * Returns the shared instance held in Spot.place rather than creating one.
	 */
	public static Place get() {
		return Spot.place;
	}
	
	/**
	 * Lines are joined with no separator. If the file is missing or a read fails, the error is
	 * logged and "" is returned, because ret is assigned only after the whole file has been read.
	 */
	public static String readFromFile(String filename) {
		String ret = "";
		
		try (FileReader fileReader = new FileReader(filename);
				BufferedReader bufferedReader = new BufferedReader(fileReader)) {
			StringBuilder stringBuilder = new StringBuilder();
		
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}    
		
			ret = stringBuilder.toString();
		}
		catch (FileNotFoundException e) {
			SpotLogger.e(TAG, "File not found: " + e.toString());
		} catch (IOException e) {
			SpotLogger.e(TAG, "Can not read file: " + e.toString());
		}
    
		return ret;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	

	/**
	 * createNewFile leaves an existing file in place and the FileWriter then overwrites it. The
	 * result is false when opening or writing throws, and also when the final flush or close
	 * fails.
	 */
	public static boolean save(Place p) {
		JSONObject json = p.toJson();
		
		File file = new File(p.filename);
		FileWriter fileWriter = null;
		boolean saved = true;
		
		try {
			file.createNewFile();
			fileWriter = new FileWriter(file);
			fileWriter.write(json.toString());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.flush();
					fileWriter.close();
				}
				catch (Exception e) {
					SpotLogger.e(TAG, String.format("Failed to flush Places FileWriter (%s) on write: %s", p.filename, e.getMessage()));
					saved = false;
				}
			}
		}
		return saved;
	}
	
	/**
	 * An unreadable file yields "", which the JSONObject constructor rejects, so that case ends in
	 * the parse-error branch and returns false.
	 */
	public static boolean load(Place p) {
		try {
			String string = readFromFile(p.filename);
			JSONObject json = new JSONObject(string);
			p.fromJson(json);
			return true;
		}
		catch (JSONException e) {
			SpotLogger.e(TAG, String.format("Failed to parse Places file (%s): %s", p.filename, e.getMessage()));
		}
		catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to read Places file (%s): %s", p.filename, e.getMessage()));
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The names are overwritten only when their keys are present, so values already held survive a
	 * file that lacks them. The Location is filled only when all three names are non-null and each
	 * level is found; a missing level leaves it freshly empty. A missing lat, lng, address or code
	 * throws and returns false after data and the names have already been assigned.
	 */
	public boolean fromJson(JSONObject json) {
		
		try {
			// Parse Places data: use the data key, else the first entry of the properties key
			if (json.has("data")) { 
				data = json.getJSONObject("data");
			} else if (json.has("properties")) {	
				JSONArray a = json.getJSONArray("properties");
				// Only the first element of "properties" is used. toJson always writes under
				// "data", so a file this class saved takes the first branch.
				data = a.getJSONObject(0);
			} else {
				return false;
			}
			
			// set defaults for buildingName, floorName and spaceName, if available
			if (json.has("building_name")) {
				buildingName = json.getString("building_name");
			}
			if (json.has("floor_name")) {
				floorName = json.getString("floor_name");
			}
			if (json.has("space_name")) {
				spaceName = json.getString("space_name");
			}
			
			location = new Location();
			if (buildingName != null && floorName != null && spaceName != null) {
				// get the place data for the ("default") place parameters
				JSONObject buildingObject = getObjectInKeyWithName(data, "buildings", buildingName);
				if (buildingObject != null) {
					JSONObject floorObject = getObjectInKeyWithName(buildingObject, "floors", floorName);
					if (floorObject != null) {
						JSONObject spaceObject = getObjectInKeyWithName(floorObject, "spaces", spaceName);
						if (spaceObject != null) {
							double buildingLat = buildingObject.getDouble("lat");
							double buildingLng = buildingObject.getDouble("lng");
							String address = spaceObject.getString("address");
							String propertyCode = data.getString("code");
							String buildingCode = buildingObject.getString("code");
							String floorCode = floorObject.getString("code");
							String spaceCode = spaceObject.getString("code");
							location.setCoordinatesByLatLon(buildingLat, buildingLng);
							location.setAddress(address);
							location.setPropertyBuildingFloorAndSpaceCodes(propertyCode, buildingCode, floorCode, spaceCode);
						}
					}
				}
			}
			else {
				// no complete place given: clear the location
				location.setPropertyBuildingFloorAndSpaceCodes(null, null, null, null);
				location.setAddress(null);
				location.setCoordinatesByLatLon(0.0, 0.0);
			}
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get buildingCode: %s", e.getMessage()));
			return false;
		}
		
		return true;
	}

	/**
	 * Only the tree and the three names are written. The location is not stored and is rebuilt
	 * from them by fromJson when loaded.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			if (data != null) {
				json.put("data", data);
			}
			if (buildingName != null) {
				json.put("building_name", buildingName);
			}
			if (floorName != null) {
				json.put("floor_name", floorName);
			}
			if (spaceName != null) {
				json.put("space_name", spaceName);
			}
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to parse JSON: %s", e.getMessage()));
			return null;
		}

		return json;
	}
	
	public boolean save() {
		return save(this);
	}
	
	public boolean load() {
		return load(this);
	}
	
	/**
	 * Checks only that the tree and the three names are present and non-empty, not that the names
	 * exist in the tree.
	 */
	public boolean isValidPlace() {
		if (data == null) {
			return false;
		}
		if (buildingName == null || buildingName.length() <= 0) {
			return false;
		}
		if (floorName == null || floorName.length() <= 0) {
			return false;
		}
		if (spaceName == null || spaceName.length() <= 0) {
			return false;
		}
		return true;
	}
	
	public JSONObject getData() {
		return data;
	}
	
	/**
	 * Any earlier selection refers to the old tree, so it is dropped.
	 */
	public void setData(JSONObject d) {
		data = d;
		clearPresets();
	}
	
	public String getBuildingName() {
		return buildingName;
	}

	/**
	 * Returns true only when the selection actually changes. Passing the current name again in any
	 * case returns false with nothing changed, which the combined selectors below treat as
	 * acceptable. An unknown name clears the whole selection. If lat or lng cannot be read,
	 * buildingName is still set and the Location is replaced with an empty one.
	 */
	public boolean setBuildingName(String b) {
		if (data == null || b == null) {
			clearPresets();
			return false;
		}
		if (buildingName != null && buildingName.equalsIgnoreCase(b)) {
			return false;
		}
		
		JSONObject buildingObject = getObjectInKeyWithName(data, "buildings", b);
		
		if (buildingObject == null) {
			clearBuildingPresets();
			return false;
		}

		buildingName = b;
		
		try {
			double buildingLat = buildingObject.getDouble("lat");
			double buildingLng = buildingObject.getDouble("lng");
			location.setCoordinatesByLatLon(buildingLat, buildingLng);
		} catch (Exception e) {
			location = new Location();
		}
		
		clearFloorPresets();
		
		return true;
	}
	
	public String getBuildingCode() {
		if (data == null || buildingName == null) {
			return null;
		}
		
		try {
			JSONObject buildingObject = getObjectInKeyWithName(data, "buildings", buildingName);
			if (buildingObject == null) {
				return null;
			}
			
			return buildingObject.getString("code");
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get buildingCode: %s", e.getMessage()));
			return null;
		}
	}
	
	public Location getBuildingLocation() {
		if (data == null || buildingName == null) {
			return null;
		}
		
		try {
			JSONObject buildingObject = getObjectInKeyWithName(data, "buildings", buildingName);
			if (buildingObject == null) {
				return null;
			}
			
			double buildingLat = buildingObject.getDouble("lat");
			double buildingLng = buildingObject.getDouble("lng");

			Location l = new Location();
			l.setCoordinatesByLatLon(buildingLat, buildingLng);
			return l;
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get buildingCode: %s", e.getMessage()));
			return null;
		}
	}
	
	public String getFloorName() {
		return floorName;
	}
	
	/**
	 * The floor is looked up under the current buildingName. If that building cannot be found, the
	 * whole selection is cleared; if the floor cannot be found, only the floor and space are.
	 */
	public boolean setFloorName(String f) {
		if (data == null || f == null) {
			clearFloorPresets();
			return false;
		}
		if (floorName != null && floorName.equalsIgnoreCase(f)) {
			return false;
		}
	
		// With a null buildingName no element matches, so this returns null and goes into the
		// clearing branch.
		JSONObject buildingObject = getObjectInKeyWithName(data, "buildings", buildingName);
		if (buildingObject == null) {
			clearBuildingPresets();
			return false;
		}		
		
		JSONObject floorObject = getObjectInKeyWithName(buildingObject, "floors", f);
		if (floorObject == null) {
			clearFloorPresets();
			return false;
		}
		floorName = f;
		
		clearSpacePresets();
		
		return true;
	}
	
	public String getFloorCode() {
		if (data == null || buildingName == null || floorName == null) {
			return null;
		}
		
		try {
			JSONObject buildingObject = getObjectInKeyWithName(data, "buildings", buildingName);
			
			JSONObject floorObject = getObjectInKeyWithName(buildingObject, "floors", floorName);
			if (floorObject == null) {
				return null;
			}
			
			return floorObject.getString("code");
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get floorCode: %s", e.getMessage()));
			return null;
		}
	}
			
	public String getSpaceName() {
		return spaceName;
	}
	
	/**
	 * On success the Location gets coordinates, all four codes and the address. spaceName is
	 * assigned only after all seven values have been read, so a missing field returns false and
	 * leaves the previous space in place.
	 */
	public boolean setSpaceName(String s) {
		try {
			if (data == null || s == null) {
				clearSpacePresets();
				return false;
			}
			if (spaceName != null && spaceName.equalsIgnoreCase(s)) {
				return false;
			}
	
			JSONObject buildingObject = getObjectInKeyWithName(data, "buildings", buildingName);
			if (buildingObject == null) {
				clearBuildingPresets();
				return false;
			}
			
			JSONObject floorObject = getObjectInKeyWithName(buildingObject, "floors", floorName);
			if (floorObject == null) {
				clearFloorPresets();
				return false;
			}
		
			JSONObject spaceObject = getObjectInKeyWithName(floorObject, "spaces", s);
			if (spaceObject == null) {
				clearSpacePresets();
				return false;
			}
			
			double  buildingLat;
			double  buildingLng;
			String  address;
			String  propertyCode;
			String  buildingCode;
			String  floorCode;
			String  spaceCode;
		
			buildingLat = buildingObject.getDouble("lat");
			buildingLng = buildingObject.getDouble("lng");
			address = spaceObject.getString("address");
			propertyCode = data.getString("code");
			buildingCode = buildingObject.getString("code");
			floorCode = floorObject.getString("code");
			spaceCode = spaceObject.getString("code");
			spaceName = s;
			location.setCoordinatesByLatLon(buildingLat, buildingLng);
			location.setPropertyBuildingFloorAndSpaceCodes(propertyCode, buildingCode, floorCode, spaceCode);
			location.setAddress(address);
			
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to set spaceName (%s): %s", s, e.getMessage()));
			return false;
		}
		
		return true;
	}

	/**
	 * Walks building, floor, then space. A missing level passes null to the next lookup, which
	 * catches the failure, logs it and returns null, so the result is null without reaching the
	 * outer catch.
	 */
	public String getSpaceValueForKey(String key) {
		String ret;
		
		if (data == null || buildingName == null || floorName == null || spaceName == null) {
			return null;
		}
		
		try {
			JSONObject buildingObject = getObjectInKeyWithName(data, "buildings", buildingName);
		
			JSONObject floorObject = getObjectInKeyWithName(buildingObject, "floors", floorName);
			
			JSONObject spaceObject = getObjectInKeyWithName(floorObject, "spaces", spaceName);
			if (spaceObject == null) {
				return null;
			}
			
			ret = spaceObject.getString(key);
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get space value for key (%s): %s", key, e.getMessage()));
			return null;
		}
	
		return ret;
	}
	
	public String getSpaceCode() {
		return getSpaceValueForKey("code");
	}
	
	public String getSpaceAddress() {
		return getSpaceValueForKey("address");
	}
	
	/**
	 * A tree with no "buildings" array makes getJSONArray throw, which is logged and gives 0.
	 */
	public int buildingsCount() {
		int ret;
		
		if (data == null) {
			return 0;
		}
		
		try {
			JSONArray buildings = data.getJSONArray("buildings");
			if (buildings == null) {
				ret = 0;
			} else {
				ret = buildings.length();
			}
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get buildingsCount: %s", e.getMessage()));	
			return 0;
		}

		return ret;
	}
	
	public void clearPresets() {
		// Clear current place
		clearBuildingPresets();
	}
	
	/**
	 * This is the widest reset: all three names are cleared and the Location is replaced, which
	 * also drops its coordinates.
	 */
	private void clearBuildingPresets() {
		buildingName = null;
		floorName = null;
		spaceName = null;
		location = new Location();
	}
	
	/**
	 * The building's coordinates are kept in the Location, and only the address and codes are
	 * cleared along with the floor and space names.
	 */
	private void clearFloorPresets() {
		floorName = null;
		spaceName = null;
		location.setAddress(null);
		location.setPropertyBuildingFloorAndSpaceCodes(null, null, null, null);
	}
	
	private void clearSpacePresets() {
		spaceName = null;
		location.setAddress(null);
		location.setPropertyBuildingFloorAndSpaceCodes(null, null, null, null);
	}
	
	/**
	 * Returns the "name" of every element in array order. If any element lacks a name, or the key
	 * is missing, the whole result is null.
	 */
	private String[] arrayOfNamesForKey(JSONObject obj, String key) {
		String[] ret;
		
		try {
			JSONArray a = obj.getJSONArray(key);
			if (a == null) {
				return null;
			}
		
			ret = new String[a.length()];
			for (int i = 0; i < a.length(); i++) {
				JSONObject b = a.getJSONObject(i);
				ret[i] = b.getString("name");
			}
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get arrayOfValuesForKey (%s): %s", key, e.getMessage()));
			ret = null;
		}
    
		return ret;
	}
	
	public String[] buildingArray() {
		if (data == null) {
			return null;
		}
		return arrayOfNamesForKey(data, "buildings");
	}
	
	/**
	 * Returns the first element whose key matches ignoring case, so "b1" finds "B1". If an element
	 * earlier in the array lacks the key, getString throws and the search returns null even when a
	 * later element would match. A null value never matches.
	 */
	private JSONObject getObjectInKeyWithValue(JSONArray ary, String key, String value) {
		JSONObject ret;
		
		if (ary == null) {
			return null;
		}
		
		try {
			ret = null;
			for (int i = 0; i < ary.length(); i++) {
				JSONObject obj = ary.getJSONObject(i);
				String name = obj.getString(key);
				if (name.equalsIgnoreCase(value)) {
					ret = ary.getJSONObject(i);
					break;
				}		
			}
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get Object In Key (%s) with value (%s): %s", key, value, e.getMessage()));
			return null;
		}
	
		return ret;
	}
	
	private JSONObject getObjectForName(JSONArray ary, String name) {
		return getObjectInKeyWithValue(ary, "name", name);
	}
	
	private JSONObject getObjectForCode(JSONArray ary, String code) {
		return getObjectInKeyWithValue(ary, "code", code);
	}
	
	/**
	 * Errors are caught here, including a null obj, so callers can chain lookups level by level
	 * and only check the last result.
	 */
	private JSONObject getObjectInKeyWithName(JSONObject obj, String key, String name) {
		try {
			JSONArray a = obj.getJSONArray(key);
			return getObjectForName(a, name);
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get Object In Keyed Array (%s) with name (%s): %s", key, name, e.getMessage()));
		}
    
		return null;
	}
	
	private JSONObject getObjectInKeyWithCode(JSONObject obj, String key, String code) {
		try {
			JSONArray a = obj.getJSONArray(key);
			return getObjectForCode(a, code);
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get Object In Keyed Array (%s) with code (%s): %s", key, code, e.getMessage()));
		}
    
		return null;
	}
	
	public String[] floorArrayForSelectedBuilding() {
		if (data == null || buildingName == null) {
			return null;
		}
		
		JSONObject buildingObject = getObjectInKeyWithName(data, "buildings", buildingName);
		return arrayOfNamesForKey(buildingObject, "floors");
	}
	
	/**
	 * floorName is not checked first; when it is null, the floor lookup finds nothing and the
	 * space lookup on the null floor returns null.
	 */
	public String[] spaceArrayForSelectedBuildingAndFloor() {
		if (data == null || buildingName == null) {
			return null;
		}
		
		JSONObject buildingObject = getObjectInKeyWithName(data, "buildings", buildingName);
		JSONObject floorObject = getObjectInKeyWithName(buildingObject, "floors", floorName);
		return arrayOfNamesForKey(floorObject, "spaces");
	}
	
	public JSONObject selectedSpace() {
		if (data == null || buildingName == null) {
			return null;
		}
		
		JSONObject buildingObject = getObjectInKeyWithName(data, "buildings", buildingName);
		JSONObject floorObject = getObjectInKeyWithName(buildingObject, "floors", floorName);
		JSONObject spaceObject = getObjectInKeyWithName(floorObject, "spaces", spaceName);
		return spaceObject;
	}
	
	public String selectedSpaceAddress() {
		try {
			JSONObject spaceObject = selectedSpace();
			if (spaceObject == null) {
				return null;
			}
			
			return spaceObject.getString("address");
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get selected address: %s", e.getMessage()));
			return null;
		}
	}
	
	public boolean setSelectedBuilding(String b) {
	   return setBuildingName(b);
	}
	
	/**
	 * The building step passes if it changed or already holds b, but the floor must change. For
	 * example, with building "A" and floor "2" already chosen, calling this with ("a", "2")
	 * returns false. If the building step fails, the floor is not attempted.
	 */
	public boolean setSelectedBuildingAndFloor(String b, String f) {
		return (setBuildingName(b) || buildingName != null && buildingName.equalsIgnoreCase(b)) && setFloorName(f);
	}
	
	/**
	 * The building and floor steps each pass if they changed or already match. The space must
	 * change, so repeating the current selection returns false. The conditions are evaluated left
	 * to right and stop at the first failing step.
	 */
	public boolean setSelectedBuildingFloorAndSpace(String b, String f, String s) {
		return (setBuildingName(b) || buildingName != null && buildingName.equalsIgnoreCase(b))
				&& (setFloorName(f) || floorName != null && floorName.equalsIgnoreCase(f)) && setSpaceName(s);
	}
	
	/**
	 * Matches on "code" rather than "name", using the same first-match, case-insensitive search.
	 */
	public String buildingNameForCode(String code) {
		String ret = null;
	
		if (data == null || code == null) {
			return null;
		}
		
		try {
			JSONObject buildingObject = getObjectInKeyWithCode(data, "buildings", code);
			if (buildingObject == null) {
				return null;
			}
			
			ret = buildingObject.getString("name");
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get building name for code (%s): %s", code, e.getMessage()));
			return null;
		}
    
		return ret;
	}
	
	/**
	 * Scopes the floor search to the building with buildingCode, so the same floor code under
	 * another building is not found.
	 */
	public String floorNameForCodes(String buildingCode, String floorCode) {
		String ret = null;
		
		if (data == null || buildingCode == null || floorCode == null) {
			return null;
		}
		
		try {
			JSONObject buildingObject = getObjectInKeyWithCode(data, "buildings", buildingCode);
			JSONObject floorObject = null;
			if (buildingObject != null) { 
					floorObject = getObjectInKeyWithCode(buildingObject, "floors", floorCode);
			}
			if (floorObject == null) {
				return null;
			}
    
			ret = floorObject.getString("name");
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get floor name for codes (%s, %s): %s", buildingCode, floorCode, e.getMessage()));
			return null;
		}
    
		return ret;
	}
	
	public String spaceNameForCodes(String buildingCode, String floorCode, String spaceCode) {
		String ret = null;
		
		if (data == null || buildingCode == null || floorCode == null || spaceCode == null) {
			return null;
		}
		
		try {
			JSONObject buildingObject = getObjectInKeyWithCode(data, "buildings", buildingCode);
			JSONObject floorObject = null;
			if (buildingObject != null) {
				floorObject = getObjectInKeyWithCode(buildingObject, "floors", floorCode);
			}
			JSONObject spaceObject = null;
			if (floorObject != null) { 
					spaceObject = getObjectInKeyWithCode(floorObject, "spaces", spaceCode);
			}
			if (spaceObject == null) {
				return null;
			}
    
			ret = spaceObject.getString("name");
		} catch (Exception e) {
			SpotLogger.e(TAG, String.format("Failed to get space name for codes (%s, %s, %s): %s", buildingCode, floorCode, spaceCode, e.getMessage()));
			return null;
		}
    
		return ret;
	}

	/**
	 * Returns the field itself, so changes the caller makes show up in this Place and the next
	 * selection change alters what the caller holds.
	 */
	public Location getSelectedLocation() {
		return this.location;
	}
}
