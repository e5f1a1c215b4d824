/*
 * Static helpers for an Android client. They store the session id in default shared preferences,
 * clear eight content-provider tables, parse and format dates through one shared SimpleDateFormat,
 * pin the screen orientation on non-tablets and build layered vehicle marker drawables. Each
 * marker builder stacks, bottom to top, a base shape, a ring tinted by vehicle state and position
 * age, an overlay, an icon and a top overlay. The icon is either a decoded downloaded image or a
 * tinted pictogram chosen by icon type. For a position that is not finished, the stack also gets a
 * speed badge tinted by thresholds read from SharedSettingsHelper. The traffic helpers scale a
 * value by nine, cap it at nine and truncate it to pick one of ten icons or grade texts, with a
 * fallback for other results.
 */
package cz.ixvovo.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.model.AkceTyp;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.provider.AlertMeta;
import cz.ixvovo.android.provider.HlaseniMeta;
import cz.ixvovo.android.provider.KomunikaceMeta;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.provider.UsekyBodyMeta;
import cz.ixvovo.android.provider.UsekyMeta;
import cz.ixvovo.android.provider.VozidloMeta;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
	public static final String TAG = "Utils";
	/**
	 * Shared formatter whose pattern is replaced by applyPattern on every use, so each formatting
	 * method sets its own pattern before calling format; its zone is set to UTC in the static
	 * block and set again by two of the methods below.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("", Locale.US);

	/**
	 * Preference key under which saveSessionId writes and getSessionId reads the session id.
	 */
	public static final String PREFS_SESSION_ID = "sessionId";

	static {
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Returns at once for an empty id array, and a null array throws at .length; otherwise it
	 * starts an AsyncTask whose background step only returns null.
	 */
	public static void logMapShow(final int[] vehiclesId, final AkceTyp akceTyp) {
		if (vehiclesId.length == 0)
			return;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
	}

	/**
	 * Reads versionCode of the app's own package; a NameNotFoundException is rethrown as an
	 * unchecked RuntimeException that carries the exception's text.
	 */
	public static int getAppVersion(Context context) {

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Writes only when the new id differs from the stored one, using the synchronous commit(), and
	 * returns the id now in effect. The comparison is oldSessionId.equals(sessionId), so a null
	 * argument never matches and goes on to the write.
	 */
	public static String saveSessionId(String sessionId, Context ctx) {
		String oldSessionId = getSessionId(ctx);
		if (oldSessionId.equals(sessionId)) {
			return oldSessionId;
		}

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(PREFS_SESSION_ID, sessionId).commit();
		return sessionId;
	}

	public static String getSessionId(Context ctx) {
		// Gives an empty string when no id has been saved.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREFS_SESSION_ID, "");
	}

	/**
	 * Deletes all rows from eight provider tables one after another through the context's
	 * ContentResolver; an exception in one call stops the deletions after it.
	 */
	public static void wipeDB(Context context) {
		SeznamMeta.deleteAll(context.getContentResolver());
		AlertMeta.deleteAll(context.getContentResolver());
		VozidloMeta.deleteAll(context.getContentResolver());
		TrasyMeta.deleteAll(context.getContentResolver());
		KomunikaceMeta.deleteAll(context.getContentResolver());
		UsekyMeta.deleteAll(context.getContentResolver());
		UsekyBodyMeta.deleteAll(context.getContentResolver());
		HlaseniMeta.deleteAll(context.getContentResolver());
		
	}

	/**
	 * Parses a date-time string. Fields split on '-', ':', '.' or
	 * space are read in order as year, month, day, hour, minute and second, all in UTC. Any
	 * further field, such as the fraction in "YYYY-MM-DD hh:mm:ss.SSS", is ignored. Absent fields
	 * and the milliseconds keep the current time's values. Null yields the current time, and a
	 * non-numeric field throws NumberFormatException.
	 */
	public static Date getDate(String dateString) {

		if (dateString == null) {
			return new Date();
		}

		// Separators are turned into spaces before splitting, so a leading separator or two
		// separators in a row produce an empty field, and Integer.valueOf rejects it with
		// NumberFormatException.
		String[] date = dateString.replace("-", " ").replace(":", " ").replace(".", " ").split(" ");
		GregorianCalendar r = new GregorianCalendar();
		// The zone is set before any field is set, so the fields are read as UTC;
		// GregorianCalendar is lenient by default, so out-of-range values such as month 13 roll
		// over instead of failing.
		r.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (int i = 0; i < date.length; i++) {
			switch (i) {
			case 0:
				r.set(Calendar.YEAR, Integer.valueOf(date[i]));
				break;
			case 1:
				// Calendar months are zero-based, so the field "03" becomes index 2.
				r.set(Calendar.MONTH, Integer.valueOf(date[i]) - 1);
				break;
			case 2:
				r.set(Calendar.DAY_OF_MONTH, Integer.valueOf(date[i]));
				break;
			case 3:
				r.set(Calendar.HOUR_OF_DAY, Integer.valueOf(date[i]));
				break;
			case 4:
				r.set(Calendar.MINUTE, Integer.valueOf(date[i]));
				break;
			case 5:
				r.set(Calendar.SECOND, Integer.valueOf(date[i]));
				break;
			}
		}

		return r.getTime();
	}

	/**
	 * Parses with getDate and formats with the caller's pattern in the zone sdf holds at that
	 * moment, which is UTC as set in the static block and by the methods below.
	 */
	public static String getCorrectTime(String pattern, String dateString) {
		sdf.applyPattern(pattern);
		return sdf.format(getDate(dateString));
	}

	/**
	 * Formats the instant as UTC wall-clock time with the caller's pattern.
	 */
	public static String getTimeForGraph(String pattern, Date date) {
		sdf.applyPattern(pattern);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	/**
	 * Shifts the instant by the device zone's offset and then renders it as UTC, so the text shows
	 * local wall-clock time. Example: with a default zone of UTC+1 and one hour of DST in effect,
	 * an instant at 10:00 UTC formats as 12:00.
	 */
	public static String getTimeForServer(String pattern, Date date) {
		sdf.applyPattern(pattern);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(Long.valueOf(getTimeWithTimezoneAndSavings(date)));
	}

	/**
	 * Adds the default zone's raw offset to the epoch milliseconds, plus its DST savings when the
	 * date falls in daylight time; the result is a shifted millisecond value, not the same
	 * instant.
	 */
	public static long getTimeWithTimezoneAndSavings(Date d) {
		boolean inDaylightTime;
		long time = 0;

		inDaylightTime = TimeZone.getDefault().inDaylightTime(d);

		if (inDaylightTime) {
			time = d.getTime() + TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
		} else {
			time = d.getTime() + TimeZone.getDefault().getRawOffset();
		}

		return time;

	}

	/**
	 * Only phones are pinned to portrait; when KJPda.isTablet() is true, nothing changes.
	 */
	public static void lockScreenRotation(Activity activity) {
		if (KJPda.isTablet())
			return;

		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Also does nothing on tablets; on phones the final requested orientation is SENSOR.
	 */
	public static void unlockScreenRotation(Activity activity) {
		if (KJPda.isTablet())
			return;

		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	public static final int olVehicleMarkerWidth = 75;
	public static final int olVehicleMarkerHeight = 72;
	public static final int olTrackMarkersWidth = 50;
	public static final int olTrackMarkersHeight = 60;
	public static final int olTrackMarkersTitleWidth = 160;
	public static final int olTrackMarkersMarginLeft = 30;
	public static final int olTrackMarkersMarginRight = 30;
	public static final int olTrackMarkersExpandedWidth = 220;
	public static final int olTrackMarkersExpandedHeight = 60;

	/**
	 * Draws the decoded image into the middle third of a transparent canvas of the given size,
	 * stretched without keeping its aspect ratio. Example: 90x90 gives the rectangle 30,30 to
	 * 59.4,59.4. Data that BitmapFactory cannot decode yields a null bitmap, and icon.getWidth() then
	 * throws.
	 */
	public static Drawable getIcon(Context context, byte[] IkonaData, final int markerIconWidth, final int markerIconHeight) {
		Bitmap icon = BitmapFactory.decodeByteArray(IkonaData, 0, IkonaData.length);
		Bitmap marker = Bitmap.createBitmap(markerIconWidth, markerIconHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(marker);
		canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new RectF(marker.getWidth() / 3, marker.getHeight() / 3, (float) (marker.getWidth() * 0.66), (float) (marker.getHeight() * 0.66)), null);
		return new BitmapDrawable(context.getResources(), marker);
	}

	/**
	 * Builds a six-layer marker for a finished position (Ukoncena) and a seven-layer marker
	 * otherwise. Layers 0 to 4 are the same in both: base shape, big ring from
	 * setDrawableColorRing, overlay, icon and top overlay. The finished case adds layer25 last,
	 * and the other case adds a tinted speed badge and its glyph. poss must not be null, because
	 * Ukoncena is read first.
	 */
	public static LayerDrawable createLayerListVariant5(Context fContext, Vozidlo vozidlo, Pozice poss) {
		if (poss.Ukoncena) {
			Drawable[] layers = new Drawable[6];
			layers[0] = fContext.getResources().getDrawable(R.drawable.layer3);
			
			layers[1] = setDrawableColorRing(fContext, vozidlo, poss, true);
			layers[2] = fContext.getResources().getDrawable(R.drawable.layer5);
	
			if (vozidlo.IkonaData != null && vozidlo.IkonaData.length > 0) {
				// The downloaded icon is sized to the intrinsic size of layer 0, so it lines up
				// with the base shape.
				layers[3] = getIcon(fContext, vozidlo.IkonaData, layers[0].getIntrinsicWidth(), layers[0].getIntrinsicHeight());
				Log.d("IkonaData", "jsou, stahnutej obrazek");
			} else {
				layers[3] = setPiktogram(fContext, vozidlo.IkonaTyp, "#000000");
				Log.d("IkonaData", "defaultni obrazek");
			}
	
			layers[4] = fContext.getResources().getDrawable(R.drawable.layer24);
			layers[5] = fContext.getResources().getDrawable(R.drawable.layer25);
	
			return new LayerDrawable(layers);
		}else{
			Drawable[] layers = new Drawable[7];
			layers[0] = fContext.getResources().getDrawable(R.drawable.layer3);
			
			layers[1] = setDrawableColorRing(fContext, vozidlo, poss, true);
			layers[2] = fContext.getResources().getDrawable(R.drawable.layer5);
	
			if (vozidlo.IkonaData != null && vozidlo.IkonaData.length > 0) {
				layers[3] = getIcon(fContext, vozidlo.IkonaData, layers[0].getIntrinsicWidth(), layers[0].getIntrinsicHeight());
				Log.d("IkonaData", "IkonaData - jsou, stahnutej obrazek");
			} else {
				layers[3] = setPiktogram(fContext, vozidlo.IkonaTyp, "#000000");
				Log.d("IkonaData", "ikonaData - defaultni obrazek");
			}
	
			layers[4] = fContext.getResources().getDrawable(R.drawable.layer24);
	
			int speedMidRange = SharedSettingsHelper.INSTANCE.getSpeedMidRange();
			int speedMaxRange = SharedSettingsHelper.INSTANCE.getSpeedMaxRange();
	
	        // Speed buckets: up to speedMidRange, then up to speedMaxRange, then above
	        // speedMaxRange, which is split again on the vehicle's limit. Example with mid 50, max
	        // 90 and limit 110: speed 40 takes the first badge, 70 the second, 100 the inner else
	        // branch and 120 the inner if branch.
	        if (poss.Rychlost <= speedMidRange) {
		            layers[5] = setDrawableColor(fContext, "#0B824B", R.drawable.layer28);
	                layers[6] = setDrawableColor(fContext, "#ffffff", R.drawable.layer29);
	
	        } else if (poss.Rychlost > speedMidRange && poss.Rychlost <= speedMaxRange) {
	            layers[5] = setDrawableColor(fContext, "#DCBD0A", R.drawable.layer28);
	            layers[6] = setDrawableColor(fContext, "#000000", R.drawable.layer30);
	
	        } else if (poss.Rychlost > speedMaxRange) {
				// The over-limit badge needs a limit above speedMaxRange and a speed above that
				// limit; when the limit is at or below speedMaxRange, the other badge is used
				// however fast the vehicle goes.
				if (speedMaxRange < vozidlo.RychlostLimit && !(poss.Rychlost <= vozidlo.RychlostLimit)) {
					layers[5] = setDrawableColor(fContext, "#FC0806", R.drawable.layer28);
					layers[6] = setDrawableColor(fContext, "#ffffff", R.drawable.layer32);
				} else {
					layers[5] = setDrawableColor(fContext, "#FDA70A", R.drawable.layer28);
					layers[6] = setDrawableColor(fContext, "#000000", R.drawable.layer31);
				}
	        }
	        return new LayerDrawable(layers);
		}
    }

	/**
	 * Picks an untinted speed glyph, starting from layer25. A negative speed matches no branch and
	 * keeps layer25. With a limit below speedMaxRange, speeds above speedMaxRange skip the third
	 * branch and get layer32.
	 */
	public static Drawable setDrawableColorSpeed(Context fContext, String color, Vozidlo vozidlo, Pozice poss) {
		Drawable drawable = fContext.getResources().getDrawable(R.drawable.layer25);

		int speedMidRange = SharedSettingsHelper.INSTANCE.getSpeedMidRange();
		int speedMaxRange = SharedSettingsHelper.INSTANCE.getSpeedMaxRange();

        if (poss.Rychlost >= 0 && poss.Rychlost <= speedMidRange) {
            drawable = fContext.getResources().getDrawable(R.drawable.layer29);

        } else if (poss.Rychlost > speedMidRange && poss.Rychlost <= speedMaxRange) {
            drawable = fContext.getResources().getDrawable(R.drawable.layer30);

        } else if (poss.Rychlost > speedMaxRange && poss.Rychlost <= vozidlo.RychlostLimit) {
            drawable = fContext.getResources().getDrawable(R.drawable.layer31);

        } else if (poss.Rychlost > vozidlo.RychlostLimit) {
            drawable = fContext.getResources().getDrawable(R.drawable.layer32);

        }

        return drawable;
    }

	/**
	 * mutate() gives this drawable its own state, so the color filter does not reach other
	 * drawables loaded from the same resource; SRC_ATOP paints the color only over the drawable's
	 * opaque pixels.
	 */
	private static Drawable setDrawableColor(Context fContext, String color, int imageResource) {
		Drawable drawable = fContext.getResources().getDrawable(imageResource).mutate();
		drawable.setColorFilter(Color.parseColor(color),PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	/**
	 * Tints the ring by vehicle state and position age. Non-active vehicles and a null position
	 * get one fixed tint, and a finished position gets another. Otherwise the position's age,
	 * measured against the mid and max inactivity minutes, picks one of three tints.
	 */
	private static Drawable setDrawableColorRing(Context fContext,Vozidlo vozidlo,  Pozice poss, boolean bigCircle){
		Drawable drawable;
		// Callers here pass true for map markers, which use layer4, and false for the action-bar
		// icon, which uses layer2.
		if (bigCircle)
			drawable = fContext.getResources().getDrawable(R.drawable.layer4).mutate();
		else
			drawable = fContext.getResources().getDrawable(R.drawable.layer2).mutate();

		if (vozidlo.Stav != Vozidlo.StavVozidla.Aktivni.ordinal()) {
			drawable.setColorFilter(Color.parseColor("#70716F"), PorterDuff.Mode.SRC_ATOP);
		} else {
			if (poss != null) {

				// Datum is parsed in the device's default zone, unlike getDate, which parses as
				// UTC; a ParseException is only logged, and the ring is then left without a tint.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

				try {
					Date actualDate = sdf.parse(poss.Datum);
					// Age in milliseconds; the settings are in minutes, hence the factor 60 *
					// 1000. Example with mid 5 and max 30: a position 3 minutes old gets the first
					// age tint, 10 minutes the second and 45 the third. A future-dated position
					// gives a negative ms and falls in the first band.
					long ms = System.currentTimeMillis() - actualDate.getTime();

					if (poss != null) {
						if (poss.Ukoncena) {
							drawable.setColorFilter(Color.parseColor("#0A94FB"), PorterDuff.Mode.SRC_ATOP);
							Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " modry kruh");

						} else if (ms <= (SharedSettingsHelper.INSTANCE.getTimeInactiveMid() * 60 * 1000)) {// in active range
							Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " zeleny kruh");
							drawable.setColorFilter(Color.parseColor("#00652D"), PorterDuff.Mode.SRC_ATOP);
						} else if (ms > (SharedSettingsHelper.INSTANCE.getTimeInactiveMid() * 60 * 1000) && ms <= (SharedSettingsHelper.INSTANCE.getTimeInactiveMax() * 60 * 1000)) {// middle range of inactive
							Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " oranzovy kruh");
							drawable.setColorFilter(Color.parseColor("#FDDD28"), PorterDuff.Mode.SRC_ATOP);
						} else {// max range of inactive
							Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " cerveny kruh");
							drawable.setColorFilter(Color.parseColor("#E10000"), PorterDuff.Mode.SRC_ATOP);
						}
					}

				} catch (ParseException e) {
					Log.e("BindPositionToCar", "datum error", e);
				}

			} else {
				drawable.setColorFilter(Color.parseColor("#70716F"), PorterDuff.Mode.SRC_ATOP);
			}
		}

		return drawable;
	}

	/**
	 * Builds the same kind of layer stack as createLayerListVariant5, but with the layer1 base and
	 * the small ring, and sets it on the ImageView. When the vehicle has an icon id but no icon
	 * data, it asks vozidlo.getIkona to fetch the icon through the listener. A null vehicle leaves
	 * the view untouched.
	 */
	public static void setActionBarVehicleIcon(Context fContext, final ImageView iVehicle, Vozidlo vozidlo, final KJPDARequest.KJPDAListener listener) {
		if (vozidlo != null) {
			Drawable[] layers;

			Log.d("ActivityTabHost", "setVehicleIcon true");

			// Slots 5 and 6 are filled first because their presence decides the array length;
			// slots 0 to 4 are filled after this block. A missing or finished position gives six
			// layers ending with layer25.
			if (vozidlo.posledniPozice == null) {
				layers = new Drawable[6];
				layers[5] = fContext.getResources().getDrawable(R.drawable.layer25).mutate();

			} else {
				if (vozidlo.posledniPozice.Ukoncena) {
					layers = new Drawable[6];
					layers[5] = fContext.getResources().getDrawable(R.drawable.layer25).mutate();
				} else {
					layers = new Drawable[7];
					int speedMidRange = SharedSettingsHelper.INSTANCE.getSpeedMidRange();
					int speedMaxRange = SharedSettingsHelper.INSTANCE.getSpeedMaxRange();

					if (vozidlo.posledniPozice.Rychlost <= speedMidRange) {
						Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " zelena rychlost");
						layers[5] = setDrawableColor(fContext, "#0B824B", R.drawable.layer28);
						layers[6] = setDrawableColor(fContext, "#ffffff", R.drawable.layer29);
					} else if (vozidlo.posledniPozice.Rychlost > speedMidRange && vozidlo.posledniPozice.Rychlost <= speedMaxRange) {
						Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " zluta rychlost");
						layers[5] = setDrawableColor(fContext, "#DCBD0A", R.drawable.layer28);
						layers[6] = setDrawableColor(fContext, "#000000", R.drawable.layer30);

					} else if (vozidlo.posledniPozice.Rychlost > speedMaxRange) {
						// Same over-limit rule as in createLayerListVariant5: the limit must
						// exceed speedMaxRange and the speed must exceed the limit.
						if (speedMaxRange < vozidlo.RychlostLimit && !(vozidlo.posledniPozice.Rychlost <= vozidlo.RychlostLimit)) {
							Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " cervena rychlost");
							layers[5] = setDrawableColor(fContext, "#FC0806", R.drawable.layer28);
							layers[6] = setDrawableColor(fContext, "#ffffff", R.drawable.layer32);
						} else {
							Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " oranzova rychlost");
							layers[5] = setDrawableColor(fContext, "#FDA70A", R.drawable.layer28);
							layers[6] = setDrawableColor(fContext, "#000000", R.drawable.layer31);
						}
					} else {
						Log.d("BindPositionToCar", "sem to nesmi skocit");
					}
				}
			}

			layers[0] = fContext.getResources().getDrawable(R.drawable.layer1).mutate();

			// Passes the last position, which may be null, and setDrawableColorRing then applies
			// its fixed inactive tint.
			layers[1] = setDrawableColorRing(fContext, vozidlo, vozidlo.posledniPozice, false);
			layers[2] = fContext.getResources().getDrawable(R.drawable.layer5).mutate();

			Log.d("IkonaTyp", "typ: " + vozidlo.IkonaTyp);
			Log.d("IkonaTyp", "id: " + vozidlo.IkonaID);
			if (vozidlo.IkonaData != null && vozidlo.IkonaData.length > 0) {
				// The downloaded icon is scaled to the base layer's intrinsic size.
				int w = layers[0].getIntrinsicWidth();
				int h = layers[0].getIntrinsicHeight();
				layers[3] = getIcon(fContext, vozidlo.IkonaData, w, h);
			} else {
				layers[3] = setPiktogram(fContext, vozidlo.IkonaTyp, "#000000");
			}

			layers[4] = fContext.getResources().getDrawable(R.drawable.layer24).mutate();

			LayerDrawable layerList = new LayerDrawable(layers);

			iVehicle.setImageDrawable(null);
			iVehicle.setImageDrawable(layerList);

			// A fetch starts only when IkonaID > 0, the data is null (an empty array does not
			// count) and a listener was given; until then the pictogram is shown.
			if (vozidlo.IkonaID > 0 && vozidlo.IkonaData == null) {
				if (listener != null) {
					vozidlo.getIkona(listener);
				}
			}
		}

	}

	/**
	 * Sets the bounds of d to the full target size, so the drawable is stretched to width by
	 * height; the new bounds stay on d for anything else that uses the same object.
	 */
	public static Bitmap getBitmapFromDrawable(Drawable d, int width, int height){
        Bitmap bitmapIco = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        d.setBounds(0,0, width,height);
        Canvas canvas = new Canvas(bitmapIco);
        d.draw(canvas);
        return bitmapIco;
    }

	/**
	 * Types 1 to 20 each map to a mutated pictogram resource. Any other type keeps the layer6
	 * drawable loaded before the switch, which is tinted without a mutate() call.
	 */
	private static Drawable setPiktogram(Context fContext, int IkonaTyp, String color) {
		Drawable drawable;

		drawable = fContext.getResources().getDrawable(R.drawable.layer6);// piktogram default
		switch (IkonaTyp) {
		case 1:
			drawable = fContext.getResources().getDrawable(R.drawable.layer6).mutate();
			break;
		case 2:
			drawable = fContext.getResources().getDrawable(R.drawable.layer7).mutate();
			break;
		case 3:
			drawable = fContext.getResources().getDrawable(R.drawable.layer8).mutate();
			break;
		case 4:
			drawable = fContext.getResources().getDrawable(R.drawable.layer9).mutate();
			break;
		case 5:
			drawable = fContext.getResources().getDrawable(R.drawable.layer10).mutate();
			break;
		case 6:
			drawable = fContext.getResources().getDrawable(R.drawable.layer11).mutate();
			break;
		case 7:
			drawable = fContext.getResources().getDrawable(R.drawable.layer12).mutate();
			break;
		case 8:
			drawable = fContext.getResources().getDrawable(R.drawable.layer13).mutate();
			break;
		case 9:
			drawable = fContext.getResources().getDrawable(R.drawable.layer14).mutate();
			break;
		case 10:
			drawable = fContext.getResources().getDrawable(R.drawable.layer15).mutate();
			break;
		case 11:
			drawable = fContext.getResources().getDrawable(R.drawable.layer16).mutate();
			break;
		case 12:
			drawable = fContext.getResources().getDrawable(R.drawable.layer17).mutate();
			break;
		case 13:
			drawable = fContext.getResources().getDrawable(R.drawable.layer18).mutate();
			break;
		case 14:
			drawable = fContext.getResources().getDrawable(R.drawable.layer19).mutate();
			break;
		case 15:
			drawable = fContext.getResources().getDrawable(R.drawable.layer20).mutate();
			break;
		case 16:
			drawable = fContext.getResources().getDrawable(R.drawable.layer21).mutate();
			break;
		case 17:
			drawable = fContext.getResources().getDrawable(R.drawable.layer22).mutate();
			break;
		case 18:
			drawable = fContext.getResources().getDrawable(R.drawable.layer23).mutate();
			break;
		case 19:
			drawable = fContext.getResources().getDrawable(R.drawable.layer33).mutate();
			break;
		case 20:
			drawable = fContext.getResources().getDrawable(R.drawable.layer34).mutate();
			break;
		}
		drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

    /**
     * evaluateJavascript exists from KitKat (API 19); older versions run the script by loading a
     * javascript: URL. The script's result is discarded either way.
     */
    public static void evaluateJavascript(WebView wv, String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            wv.evaluateJavascript(js, null);
        else
            wv.loadUrl("javascript:" + js);
    }


	/**
	 * Scales stav by nine, caps it at nine and truncates toward zero. Example: 0.5 gives 4.5, so
	 * index 4 and policko_stupen_3; 1.0 and above give 9, which shares its icon with 8. Values
	 * from just above -1/9 up to 0 also give 0, and NaN casts to 0. Lower values give a negative
	 * index and fall through to policko_stupen_n.
	 */
	public static int getTrafficStatusIcon(final double stav) {
		final int factor = 9;
		double stavD = stav * factor;
		int stavI = (int) (stavD > factor ? factor : stavD);
		
		switch (stavI) {
		case 0:
			return R.drawable.policko_stupen_5;
		case 1:
			return R.drawable.policko_stupen_45;
		case 2:
			return R.drawable.policko_stupen_4;
		case 3:
			return R.drawable.policko_stupen_34;
		case 4:
			return R.drawable.policko_stupen_3;
		case 5:
			return R.drawable.policko_stupen_23;
		case 6:
			return R.drawable.policko_stupen_2;
		case 7:
			return R.drawable.policko_stupen_12;
		case 8:
			return R.drawable.policko_stupen_1;
		case factor:
			return R.drawable.policko_stupen_1;
		}
		
		return R.drawable.policko_stupen_n;
	}

	/**
	 * Uses the same bucketing as getTrafficStatusIcon and returns the grade text that matches each
	 * icon, so 0.5 gives "3"; a negative index gives "?".
	 */
	public static String getTrafficStatusText(final double stav) {
		double stavD = stav * 9.0;
		int stavI = (int) (stavD > 9.0 ? 9.0 : stavD);
		
		switch (stavI) {
		case 0:
			return "5";
		case 1:
			return "4-5";
		case 2:
			return "4";
		case 3:
			return "3-4";
		case 4:
			return "3";
		case 5:
			return "2-3";
		case 6:
			return "2";
		case 7:
			return "1-2";
		case 8:
			return "1";
		case 9:
			return "1";
		}
		
		return "?";
	}
}
