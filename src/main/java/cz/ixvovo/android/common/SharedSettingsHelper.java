/*
 * Wraps the application's default SharedPreferences as an enum singleton. It reads through one
 * cached SharedPreferences and writes through one shared Editor that is committed after every
 * change. Some values are stored per user: their key is a fixed prefix followed by the string
 * stored under userNameSave, so changing that value switches which favourites and traffic distance
 * are read and written. Favourite vehicle ids are kept as a JSON array of integers serialized with
 * Gson.
 */
package cz.ixvovo.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.model.Pozice;

import java.lang.reflect.Type;
import java.util.ArrayList;

public enum SharedSettingsHelper {
	INSTANCE();

	/**
	 * Generic type token so Gson rebuilds an ArrayList<Integer> rather than a list of Doubles.
	 */
	private static final Type LIST_TYPE = new TypeToken<ArrayList<Integer>>() {
	}.getType();
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	/**
	 * Runs once, on first use of INSTANCE, so KJPda.getApplication() must already return the
	 * application by then.
	 */
	private SharedSettingsHelper() {
		settings = PreferenceManager.getDefaultSharedPreferences(KJPda.getApplication());
		editor = settings.edit();
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Integer> getFavouriteVehiclesForUser() {
		// With no stored entry the string is null, so Gson returns null and an empty list is
		// returned instead; callers can add to the result directly.
		String favVehicles = settings.getString("favouritesVehiclesFor" + settings.getString("userNameSave", ""), null);
		ArrayList<Integer> favourites = null;
		favourites = (new Gson()).fromJson(favVehicles, LIST_TYPE);
		if (favourites == null){
			return new ArrayList<Integer>();
		}
		return favourites;
	}

	public void setFavouriteVehicle(int databaseID, boolean favourite) {
		ArrayList<Integer> favVehicles = getFavouriteVehiclesForUser();
		// Adding does not check for an existing entry, so marking the same id twice stores it
		// twice. Integer.valueOf makes remove() match by value and drop the first equal element:
		// for [3, 7] and id 7 the list becomes [3], whereas remove(7) would be read as an index
		// and throw.
		if (favourite) {
			favVehicles.add(databaseID);
		} else {
			favVehicles.remove(Integer.valueOf(databaseID));
		}
		saveFavouriteVehiclesForUser(favVehicles);
	}

	private void saveFavouriteVehiclesForUser(ArrayList<Integer> favVehicles) {
		Gson gson = new Gson();
		String json = gson.toJson(favVehicles);
		editor.putString("favouritesVehiclesFor" + settings.getString("userNameSave", ""), json);
		editor.commit();
	}

	public int getTrafficDistanceForUser() {
		// Defaults to 500 when nothing is stored for the current user key.
		return settings.getInt("trafficDistanceFor" + settings.getString("userNameSave", ""), 500);
	}

	public void setTrafficDistanceForUser(int futherDistance) {
		editor.putInt("trafficDistanceFor" + settings.getString("userNameSave", ""), futherDistance);
		editor.commit();
	}

	public String getValueString(String valueName) {
		return settings.getString(valueName, "");
	}

	public void saveLastPositionForVehicle(int vehicleDbId, Pozice position) {
	}
	
	/**
	 * Reads the given context's default preferences instead of the cached instance; false when
	 * absent.
	 */
	public Boolean getValueBoolean(String valueName, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(valueName, false);
	}

	public Boolean getValueBoolean(String valueName) {
		return settings.getBoolean(valueName, false);
	}
	
	/**
	 * Same as getValueBoolean except that an absent value reads as true.
	 */
	public Boolean getValueBooleanTrue(String valueName) {
		return settings.getBoolean(valueName, true);
	}

	public void saveValueBoolean(String valueName, Boolean value) {
		// commit() writes synchronously on the calling thread, and every setter here commits right
		// after its put.
		editor.putBoolean(valueName, value);
		editor.commit();
	}

	public void saveValueString(String valueName, String value) {
		editor.putString(valueName, value);
		editor.commit();
	}

	public Integer getValueInt(String valueName) {
		return settings.getInt(valueName, 0);
	}

	public void saveValueInt(String valueName, Integer value) {
		editor.putInt(valueName, value);
		editor.commit();
	}

	public long getValueLong(String valueName) {
		return settings.getLong(valueName, 0);
	}

	public void saveValueLong(String valueName, long value) {
		editor.putLong(valueName, value);
		editor.commit();
	}

	public void saveSpeedMidRange(int mid) {
		editor.putInt("speedMidRange", mid);
		editor.commit();
	}

	public void saveSpeedMaxRange(int max) {
		editor.putInt("speedMaxRange", max);
		editor.commit();
	}

	public void saveTimeInactiveMid(int mid) {
		Log.e("PosledniDatum", "time inactive mid: " + mid);
		editor.putInt("timeInactiveMid", mid);
		editor.commit();
	}

	public void saveTimeInactiveMax(int max) {
		Log.e("PosledniDatum", "time inactive max: " + max);
		editor.putInt("timeInactiveMax", max);
		editor.commit();
	}

	public int getSpeedMidRange() {
		return settings.getInt("speedMidRange", 0);
	}

	public int getSpeedMaxRange() {
		return settings.getInt("speedMaxRange", 0);
	}

	public int getTimeInactiveMid() {
		return settings.getInt("timeInactiveMid", 0);
	}

	public int getTimeInactiveMax() {
		return settings.getInt("timeInactiveMax", 0);
	}

	public boolean isLaunched() {
		return settings.getBoolean("launched", false);
	}

	public void setLaunched(boolean launched) {
		editor.putBoolean("launched", launched);
		editor.commit();
	}

}
