/*
 * Exposes the app's local SQLite database through a ContentProvider, routing each content URI to
 * one table by way of sUriMatcher, whose path-to-code entries are registered in the static block
 * at the end. DatabaseHelper creates all twelve tables and, on an upgrade, drops and recreates
 * them. The writing methods resolve the URI code, throw IllegalArgumentException for an unknown
 * one, run the matching SQLiteDatabase call and then notify observers (insert only when a row id
 * came back). query instead attaches the URI to the returned cursor. The usekygps path is
 * read-only: only getType and query handle it, through a raw join of usekybody with useky.
 */
package cz.ixvovo.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import cz.ixvovo.android.KJPda;

public class DatabaseProvider extends ContentProvider {
	/**
	 * Read at class initialization; it is set before the static block registers paths because Java
	 * runs static initializers in textual order, so that block must stay after this field and
	 * sUriMatcher.
	 */
	public static final String AUTHORITY = KJPda.getProvideAuthority();
	
	// Table's name
	private static final String TABLE_SEZNAM = "seznam";
	/**
	 * Each name must equal the table name written literally in the matching CREATE_ statement,
	 * since queries and drops use these constants while creation uses the literal SQL.
	 */
	private static final String TABLE_VOZIDLO = "vozidlo";
	private static final String TABLE_ALERT = "alert";
	private static final String TABLE_TRASY = "trasy";
	private static final String TABLE_POLOHY = "polohy";
	private static final String TABLE_OBLIBENE_USEKY = "oblibeneuseky";
	private static final String TABLE_USEKY = "useky";
	private static final String TABLE_KOMUNIKACE = "komunikace";
	private static final String TABLE_VYDAJE = "vydaje";
	private static final String TABLE_USEKY_BODY = "usekybody";
	private static final String TABLE_SEZNAM_BODU = "seznamBodu";
	private static final String TABLE_HLASENI = "hlaseni";

	// UriMatcher match 
	private static final int SEZNAM = 1;
	private static final int VOZIDLO = 2;
	private static final int ALERT = 3;
	private static final int TRASY = 4;
	private static final int VYDAJE = 5;
	private static final int POLOHY = 6;
	private static final int OBLIBENE_USEKY = 7;
	private static final int KOMUNIKACE = 8;
	private static final int USEKY = 9;
	private static final int USEKY_BODY = 10;
	/**
	 * Matched only in getType and query; delete, insert, update and bulkInsert have no case for it
	 * and throw IllegalArgumentException.
	 */
	private static final int USEKY_GPS = 11;
	private static final int SEZNAM_BODU = 12;
	private static final int HLASENI = 13;

	/**
	 * NO_MATCH is -1, so any URI without a registered path yields -1 and reaches the throw in each
	 * method.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static final String DATABASE_NAME = "data.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which drops every table and
	 * recreates it empty, so all stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 53;

	private static final String CREATE_SEZNAM = "create table if not exists seznam (_id integer primary key autoincrement,nazev text, id text, typPolozky int);";

	/**
	 * id is unique: insert uses plain db.insert for this table, so a duplicate id makes that call
	 * return -1 and insert return null, while bulkInsert uses replace and overwrites the existing
	 * row.
	 */
	private static final String CREATE_VOZIDLA = "create table if not exists vozidlo (_id integer primary key autoincrement,id integer unique,nazev text,spz text,ridic text,oddeleni text,znacka text,jednotka integer,stav integer,druh integer,tarif integer,tachometer decimal,motohodiny decimal,stavnadrze decimal,zamceno integer, vychozi boolean, vybrane boolean, vicePozic boolean, oblibene boolean, externiJednotky blob, ikonaId integer, ikonaTyp integer, rychlostLimit integer, ikonaData blob, mamotohodiny boolean, matachometr boolean);";

	/**
	 * id has no unique constraint, so the replace used for this table never finds a conflict and
	 * each call adds a row, even for an alert id already stored.
	 */
	private static final String CREATE_ALERTY = "create table if not exists alert (_id integer primary key autoincrement,id integer,historie integer,typ integer,typNazev text,nazev text,datum text,odeslanyText text,vozidloSpz text,vozidloNazev text);";

	private static final String CREATE_TRASY = "create table if not exists trasy (_id integer primary key autoincrement, id int, ukoncena boolean,poznamka text, ucel text, zakazky text, soukroma boolean, delkaFiremni decimal, delkaSoukroma decimal, mistoVyjezdu text, mistoPrijezdu text, vyjezd text, prijezd text, ridic text, ridicId text, maxRychlost int);";

	private static final String CREATE_VYDAJE = "create table if not exists vydaje (_id integer primary key autoincrement,id int, datum text, soukromy boolean, nazev text, popis text, misto text, menaId text, sazbaDph decimal, castkaZaklad decimal, castkaDph decimal, castkaCelkem decimal, phm boolean, pocetLitru decimal, cenaLitr decimal, typPalivaId int,  typPalivaNazev text, zamek boolean, ridic text, ridicId text, servisniUkonId text);";

	private static final String CREATE_POLOHY = "create table if not exists polohy (_id integer primary key autoincrement,datum text, sirka real, delka real, rychlost integer);";

	/**
	 * komunikaceId is unique, so a replace with an existing komunikaceId removes the old row and
	 * writes a new one with a fresh _id.
	 */
	private static final String CREATE_OBLIBENE_USEKY = "create table if not exists oblibeneuseky (_id integer primary key autoincrement, komunikaceId integer unique, username text);";

	/**
	 * No _id column here; serverId is the primary key, so replace keys on it, and
	 * makeUsekyGPSQuery joins usekybody.usekId against it.
	 */
	private static final String CREATE_USEKY = "create table if not exists useky (propustnostProti real, propustnostPri real, serverId integer primary key, komunikaceId integer, poradiUseku integer);";

	private static final String CREATE_KOMUNIKACE = "create table if not exists komunikace (_id integer primary key autoincrement, serverId integer, nazev text, propustnost real, pocetUseku integer);";

	private static final String CREATE_USEKY_BODY = "create table if not exists usekybody (_id integer primary key autoincrement,latitude real, longitude real, usekId integer, poradiBodu integer);";

	private static final String CREATE_SEZNAM_BODU = "create table if not exists seznamBodu (_id integer primary key autoincrement, id int, seznam text, track_id int);";
	
	private static final String CREATE_HLASENI = "create table if not exists hlaseni (_id integer primary key autoincrement, nadpis text,  nadpisUrl text, datum text, uzivatel text, popis text, poloha boolean, polohaX text, polohaY text, typ int, vozidloId int, nazevVozidlo text, zvuk int);";

	/**
	 * The database is not opened in the constructor; opening, creation and version checks happen
	 * on the first getWritableDatabase or getReadableDatabase call.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); }

		/**
		 * Runs when no database file exists yet and after onUpgrade has dropped everything; the if
		 * not exists clauses make a repeated call leave existing tables untouched.
		 */
		@Override public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_SEZNAM);
			db.execSQL(CREATE_VOZIDLA);
			db.execSQL(CREATE_ALERTY);
			db.execSQL(CREATE_TRASY);
			db.execSQL(CREATE_VYDAJE);
			db.execSQL(CREATE_POLOHY);
			db.execSQL(CREATE_OBLIBENE_USEKY);
			db.execSQL(CREATE_USEKY);
			db.execSQL(CREATE_KOMUNIKACE);
			db.execSQL(CREATE_USEKY_BODY);
			db.execSQL(CREATE_SEZNAM_BODU);
			db.execSQL(CREATE_HLASENI);
		}

		/**
		 * Ignores both version numbers: any upgrade discards every table and its rows, then
		 * rebuilds through onCreate. The drop list must name every table onCreate creates, or a
		 * changed table would survive with its old columns because of if not exists.
		 */
		@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEZNAM);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_VOZIDLO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALERT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRASY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_VYDAJE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_POLOHY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBLIBENE_USEKY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USEKY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_KOMUNIKACE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USEKY_BODY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEZNAM_BODU);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_HLASENI);

			onCreate(db);
		}
	}

	/**
	 * Removes rows matching where and whereArgs from the mapped table and returns the count
	 * SQLiteDatabase.delete reports; a null where removes every row, which is how
	 * AlertMeta.deleteAll clears alerts.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch(sUriMatcher.match(uri)) {
			case SEZNAM:
				count = db.delete(TABLE_SEZNAM, where, whereArgs);
				break;
			case VOZIDLO:
				count = db.delete(TABLE_VOZIDLO, where, whereArgs);
				break;
			case TRASY:
				count = db.delete(TABLE_TRASY, where, whereArgs);
				break;
			case VYDAJE:
				count = db.delete(TABLE_VYDAJE, where, whereArgs);
				break;
			case ALERT:
				count = db.delete(TABLE_ALERT, where, whereArgs);
				break;
			case POLOHY:
				count = db.delete(TABLE_POLOHY, where, whereArgs);
				break;
			case OBLIBENE_USEKY:
				count = db.delete(TABLE_OBLIBENE_USEKY, where, whereArgs);
				break;
			case USEKY:
				count = db.delete(TABLE_USEKY, where, whereArgs);
				break;
			case KOMUNIKACE:
				count = db.delete(TABLE_KOMUNIKACE, where, whereArgs);
				break;
			case USEKY_BODY:
				count = db.delete(TABLE_USEKY_BODY, where, whereArgs);
				break;
			case SEZNAM_BODU:
				count = db.delete(TABLE_SEZNAM_BODU, where, whereArgs);
				break;
			case HLASENI:
				count = db.delete(TABLE_HLASENI, where, whereArgs);
				break;

			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies on the table URI even when nothing was deleted, so cursors registered on it are
		// told of a change either way.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Every type is a directory type, since no registered path names a single row; ALERT reuses
	 * AlertMeta.CONTENT_TYPE, so that constant defines the alert type. Unmatched codes fall
	 * through the switch to the throw.
	 */
	@Override
	public String getType(Uri uri) {
		switch(sUriMatcher.match(uri)) {
			case SEZNAM: return "vnd.android.cursor.dir/vnd.kaktus.seznam";
			case VOZIDLO: return "vnd.android.cursor.dir/vnd.kaktus.vozidlo";
			case TRASY: return "vnd.android.cursor.dir/vnd.kaktus.trasy";
			case VYDAJE: return "vnd.android.cursor.dir/vnd.kaktus.vydaje";
			case ALERT: return AlertMeta.CONTENT_TYPE;
			case POLOHY: return "vnd.android.cursor.dir/vnd.kaktus.polohy";
			case OBLIBENE_USEKY: return "vnd.android.cursor.dir/vnd.kaktus.oblibeneuseky";
			case USEKY: return "vnd.android.cursor.dir/vnd.kaktus.useky";
			case KOMUNIKACE: return "vnd.android.cursor.dir/vnd.kaktus.komunikace";
			case USEKY_BODY: return "vnd.android.cursor.dir/vnd.kaktus.usekybody";
			case USEKY_GPS: return "vnd.android.cursor.dir/vnd.kaktus.usekygps";
			case SEZNAM_BODU: return "vnd.android.cursor.dir/vnd.kaktus.seznamBodu";
			case HLASENI: return "vnd.android.cursor.dir/vnd.kaktus.hlaseni";
		}

		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/**
	 * Writes one row and returns the table's content URI with the new row id appended, e.g. id 7
	 * on the alert path gives the alert URI plus /7. No registered path takes a trailing id, so
	 * passing that returned URI back to query, update or delete throws IllegalArgumentException.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id;
		Uri resultUri;

		switch(sUriMatcher.match(uri)) {
			case SEZNAM:
				id = db.insert(TABLE_SEZNAM, null, values);
				resultUri = SeznamMeta.CONTENT_URI;
				break;
			case VOZIDLO:
				id = db.insert(TABLE_VOZIDLO, null, values);
				resultUri = VozidloMeta.CONTENT_URI;
				break;
			case TRASY:
				// From here on replace is used, which deletes any row conflicting on a unique
				// column before writing; seznam and vozidlo above use plain insert.
				id = db.replace(TABLE_TRASY, null, values);
				resultUri = TrasyMeta.CONTENT_URI;
				break;
			case VYDAJE:
				id = db.replace(TABLE_VYDAJE, null, values);
				resultUri = VydajeMeta.CONTENT_URI;
				break;
			case ALERT:
				id = db.replace(TABLE_ALERT, null, values);
				resultUri = AlertMeta.CONTENT_URI;
				break;
			case POLOHY:
				id = db.replace(TABLE_POLOHY, null, values);
				resultUri = PolohyMeta.CONTENT_URI;
				break;
			case OBLIBENE_USEKY:
				id = db.replace(TABLE_OBLIBENE_USEKY, null, values);
				resultUri = OblibeneUsekyMeta.CONTENT_URI;
				break;
			case USEKY:
				id = db.replace(TABLE_USEKY, null, values);
				resultUri = UsekyMeta.CONTENT_URI;
				break;
			case KOMUNIKACE:
				id = db.replace(TABLE_KOMUNIKACE, null, values);
				resultUri = KomunikaceMeta.CONTENT_URI;
				break;
			case USEKY_BODY:
				id = db.replace(TABLE_USEKY_BODY, null, values);
				resultUri = UsekyBodyMeta.CONTENT_URI;
				break;
			case SEZNAM_BODU:
				id = db.replace(TABLE_SEZNAM_BODU, null, values);
				resultUri = SeznamBoduMeta.CONTENT_URI;
				break;
			case HLASENI:
				id = db.replace(TABLE_HLASENI, null, values);
				resultUri = HlaseniMeta.CONTENT_URI;
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// insert and replace return -1 on failure, so only a positive id yields a URI and a
		// notification; otherwise the caller gets null and no observer is notified.
		if(id > 0){
			Uri rUri = ContentUris.withAppendedId(resultUri, id);
			getContext().getContentResolver().notifyChange(rUri, null);

			return rUri;
		}

		return null;
	}

	/**
	 * Only builds the helper; the database file is opened or created on first use by another
	 * method. Returning true reports the provider as loaded.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());

		return true;
	}

	/**
	 * Writes every row to one table inside a single transaction, using replace for all tables,
	 * including seznam and vozidlo, which insert handles with plain insert.
	 */
	@Override
	public int bulkInsert(Uri uri, @NonNull ContentValues[] values) {
		// The return value is this input length, not the number of rows written, because the row
		// ids from iHelper.replace are discarded; an empty array returns 0.
		final int numValues = values.length;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String tableName;
		switch(sUriMatcher.match(uri)) {
			case SEZNAM: tableName = TABLE_SEZNAM; break;
			case VOZIDLO: tableName = TABLE_VOZIDLO; break;
			case TRASY: tableName = TABLE_TRASY; break;
			case VYDAJE: tableName = TABLE_VYDAJE; break;
			case ALERT: tableName = TABLE_ALERT; break;
			case POLOHY: tableName = TABLE_POLOHY; break;
			case OBLIBENE_USEKY: tableName = TABLE_OBLIBENE_USEKY; break;
			case USEKY: tableName = TABLE_USEKY; break;
			case KOMUNIKACE: tableName = TABLE_KOMUNIKACE; break;
			case USEKY_BODY: tableName = TABLE_USEKY_BODY; break;
			case SEZNAM_BODU: tableName = TABLE_SEZNAM_BODU; break;
			case HLASENI: tableName = TABLE_HLASENI; break;
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// InsertHelper prepares statements for tableName and reuses them for each row, so it is
		// created once outside the loop and closed in the finally block.
		DatabaseUtils.InsertHelper iHelper = new DatabaseUtils.InsertHelper(db, tableName);
		// Unless setTransactionSuccessful is reached, endTransaction rolls back, so an exception
		// thrown for any row undoes every row of this call.
		db.beginTransaction();

		try {
			for(ContentValues value : values)
				iHelper.replace(value);
			db.setTransactionSuccessful();
		}
		finally {
			// Runs on both normal and exceptional exit, ending the transaction before the helper's
			// statements are released.
			db.endTransaction();
			iHelper.close();
		}

		// One notification covers the whole batch, sent even when values was empty.
		getContext().getContentResolver().notifyChange(uri, null);

		return numValues;
	}

	/**
	 * Builds a SELECT on the mapped table from the caller's projection, selection and sortOrder
	 * with no grouping; the usekygps code bypasses the builder and ignores projection.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();

		switch(sUriMatcher.match(uri)) {
			case SEZNAM:
				qBuilder.setTables(TABLE_SEZNAM);
				break;
			case VOZIDLO:
				qBuilder.setTables(TABLE_VOZIDLO);
				break;
			case TRASY:
				qBuilder.setTables(TABLE_TRASY);
				break;
			case VYDAJE:
				qBuilder.setTables(TABLE_VYDAJE);
				break;
			case ALERT:
				qBuilder.setTables(TABLE_ALERT);
				break;
			case POLOHY:
				qBuilder.setTables(TABLE_POLOHY);
				break;
			case OBLIBENE_USEKY:
				qBuilder.setTables(TABLE_OBLIBENE_USEKY);
				break;
			case USEKY:
				qBuilder.setTables(TABLE_USEKY);
				break;
			case KOMUNIKACE:
				qBuilder.setTables(TABLE_KOMUNIKACE);
				break;
			case USEKY_BODY:
				qBuilder.setTables(TABLE_USEKY_BODY);
				break;
			// qBuilder is left without a table for this code, so the condition below must route it
			// away from qBuilder.query.
			case USEKY_GPS:
				// handled by a raw join query below
				break;
			case SEZNAM_BODU:
				qBuilder.setTables(TABLE_SEZNAM_BODU);
				break;
			case HLASENI:
				qBuilder.setTables(TABLE_HLASENI);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The match is evaluated again here, so any further code served by a raw query needs both
		// its case above and a branch in this condition.
		Cursor c = (sUriMatcher.match(uri) != USEKY_GPS) ? qBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder) : makeUsekyGPSQuery(db, selection, selectionArgs, sortOrder);
		// Registers the request URI, so a later notifyChange on the same URI from delete, update
		// or bulkInsert marks this cursor as changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/**
	 * Returns latitude, longitude, both propustnost values and serverId for each usekybody point
	 * whose usekId equals a useky serverId. selection and sortOrder are pasted into the SQL text
	 * as they are, so they must use these column names, while values go in selectionArgs for
	 * rawQuery to bind. Example: selection "serverId = ?" with args {"42"} appends " WHERE
	 * serverId = ?" after the join and returns the points of segment 42.
	 */
	private Cursor makeUsekyGPSQuery(SQLiteDatabase db, String selection, String[] selectionArgs, String sortOrder){
		return db.rawQuery("SELECT latitude,longitude,propustnostPri,propustnostProti,serverId"
			+ " FROM " + TABLE_USEKY_BODY
			+ " JOIN " + TABLE_USEKY + " ON usekId=serverId"
			+ (selection == null ? "" : " WHERE " + selection) 
			+ (sortOrder == null ? "" : " ORDER BY " + sortOrder), selectionArgs);
	}

	/**
	 * Applies values to rows matching where in the mapped table and returns the count from
	 * SQLiteDatabase.update; a null where updates every row.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch(sUriMatcher.match(uri)) {
			case SEZNAM:
				count = db.update(TABLE_SEZNAM, values, where, whereArgs);
				break;
			case VOZIDLO:
				count = db.update(TABLE_VOZIDLO, values, where, whereArgs);
				break;
			case TRASY:
				count = db.update(TABLE_TRASY, values, where, whereArgs);
				break;
			case VYDAJE:
				count = db.update(TABLE_VYDAJE, values, where, whereArgs);
				break;
			case ALERT:
				count = db.update(TABLE_ALERT, values, where, whereArgs);
				break;
			case POLOHY:
				count = db.update(TABLE_POLOHY, values, where, whereArgs);
				break;
			case OBLIBENE_USEKY:
				count = db.update(TABLE_OBLIBENE_USEKY, values, where, whereArgs);
				break;
			case USEKY:
				count = db.update(TABLE_USEKY, values, where, whereArgs);
				break;
			case KOMUNIKACE:
				count = db.update(TABLE_KOMUNIKACE, values, where, whereArgs);
				break;
			case USEKY_BODY:
				count = db.update(TABLE_USEKY_BODY, values, where, whereArgs);
				break;
			case SEZNAM_BODU:
				count = db.update(TABLE_SEZNAM_BODU, values, where, whereArgs);
				break;
			case HLASENI:
				count = db.update(TABLE_HLASENI, values, where, whereArgs);
				break;

			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies even when no row changed, matching delete.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Set in onCreate and shared by every operation; all other methods rely on onCreate having run
	 * first.
	 */
	private DatabaseHelper dbHelper;

	static {
		// Paths are exact, with no # or * wildcard, so only the bare URI of each path matches;
		// each code here must equal a constant above and a case in every switch that serves it.
		sUriMatcher.addURI(AUTHORITY, "seznam", SEZNAM);
		sUriMatcher.addURI(AUTHORITY, "vozidlo", VOZIDLO);
		sUriMatcher.addURI(AUTHORITY, "alert", ALERT);
		sUriMatcher.addURI(AUTHORITY, "trasy", TRASY);
		sUriMatcher.addURI(AUTHORITY, "vydaje", VYDAJE);
		sUriMatcher.addURI(AUTHORITY, "polohy", POLOHY);
		sUriMatcher.addURI(AUTHORITY, "oblibeneuseky", OBLIBENE_USEKY);
		sUriMatcher.addURI(AUTHORITY, "komunikace", KOMUNIKACE);
		sUriMatcher.addURI(AUTHORITY, "useky", USEKY);
		sUriMatcher.addURI(AUTHORITY, "usekybody", USEKY_BODY);
		sUriMatcher.addURI(AUTHORITY, "seznamBodu", SEZNAM_BODU);
		sUriMatcher.addURI(AUTHORITY, "usekygps", USEKY_GPS);
		sUriMatcher.addURI(AUTHORITY, "hlaseni", HLASENI);
	}
}
