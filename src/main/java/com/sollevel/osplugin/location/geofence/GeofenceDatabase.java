package com.sollevel.osplugin.location.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;

import com.sollevel.ticket.activation.ActivationLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * @exclude
 */
class GeofenceDatabase {
    private static final String TAG = "GeofenceDB";

    private static final String ID = "id";
    private static final String NETWORK_INFO = "network_info";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String LRU = "lru";
    private static final String NOE = "noe";
    private static final String DATABASE_NAME = "geofence.db";
    private static final String DATABASE_TABLE = "Geofences";

    /**
     * The id is the primary key, so inserting an id that is already stored fails and
     * insertGeofence returns -1.
     */
    private static final String CREATE_TABLE = "create table " + DATABASE_TABLE
                                               + "("
                                               + ID + " char(100) primary key, "
                                               + NETWORK_INFO + " text,"
                                               + LATITUDE + " long,"
                                               + LONGITUDE + " long,"
                                               + LRU + " long,"
                                               + NOE + " int" + ");";

    private final DbHelper dbHelper;

    private static final int DATABASE_VERSION = 1;

    /**
     * Version 1 with an empty onUpgrade: a schema change needs a version bump and migration code
     * here, or existing databases keep the old table.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // A failure here is only logged, so later queries fail against a missing table and
                // each method returns its empty or -1 result.
                db.execSQL(CREATE_TABLE);
            } catch (Exception e) {
                ActivationLogger.e(TAG, e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    GeofenceDatabase(Context ctx) {
        dbHelper = new DbHelper(ctx);
    }

    /**
     * Insert a geofence together with its WiFi POI items into the geofence database.
     * Returns the new row id, or -1 on failure.
     */
    synchronized long insertGeofence(Geofence2 geofence) {
        long geofenceId;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            List<WifiPoiItem> poiItems = new ArrayList<>();
            List<WifiPoiItem> allPoiItems = geofence.getWiFiPoiItems();
            // The POI items are copied into a fresh list before serialization, so the geofence's
            // own list is not handed to toJson.
            poiItems.addAll(allPoiItems);
            String ssidString = PoiUtils.toJson(poiItems);

            ContentValues cv = new ContentValues();
            cv.put(ID, geofence.getId());
            cv.put(NETWORK_INFO, ssidString);
            cv.put(LATITUDE, geofence.getLatitude());
            cv.put(LONGITUDE, geofence.getLongitude());

            // TODO make LRU a long containing UTC
            cv.put(LRU, geofence.getId());
            // NOE starts at 1 and no method here changes it.
            cv.put(NOE, 1);
            // insertOrThrow turns a constraint failure into an exception, which the catch maps to
            // -1 instead of a silent -1 from insert.
            geofenceId = db.insertOrThrow(DATABASE_TABLE, null, cv);
        } catch (Exception e) {
            ActivationLogger.e(TAG, e.getMessage());
            geofenceId = -1;
        }

        return geofenceId;
    }

    /*
     *  Add the WiFi POI item to the network info of the first stored geofence
     *  among the given ids, or increase its weight if it is already there.
     *  Returns the number of updated rows, or -1 if nothing was updated.
     */
    synchronized long updateNetworkInfo(WifiPoiItem wifiPoiItem, String[] geofenceIds) {
        Cursor cursor = null;
        String where;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (geofenceIds != null) {
                // Ids are tried in array order; the loop stops at the first id that has a stored
                // row, and missing ids are skipped.
                for (String s : geofenceIds) {
                    where = ID + " = ?";
                    cursor = db.query(DATABASE_TABLE, new String[]{NETWORK_INFO}, where, new String[]{s}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        //
                        // If the item is not present in the set, add it with its own weight.
                        // Otherwise, increment the weight of the stored item by the item's weight.
                        // Then write the updated set back as JSON.
                        //
                        HashSet<WifiPoiItem> ssidSet = PoiUtils.parseWifiPoiItems(cursor.getString(0));
                        if (ssidSet.contains(wifiPoiItem)) {
                            // The set's own element must be found by iteration, since a HashSet
                            // cannot return the stored instance; changing its weight is only safe
                            // if weight is not part of equals or hashCode.
                            for (WifiPoiItem poiItem : ssidSet) {
                                if (poiItem.equals(wifiPoiItem))
                                    poiItem.incrementWeight(wifiPoiItem.getWeight());
                            }
                        } else {
                            ssidSet.add(wifiPoiItem);
                        }

                        String ssidString = PoiUtils.toJson(new ArrayList<>(ssidSet));
                        ContentValues cv = new ContentValues();
                        cv.put(NETWORK_INFO, ssidString);
                        cv.put(LRU, System.currentTimeMillis());
                        // Only the first matching geofence is updated
                        return db.update(DATABASE_TABLE, cv, where, new String[]{s});
                    }

                    if (cursor != null) {
                        cursor.close();
                        // Cleared so the finally block does not close the same cursor twice.
                        cursor = null;
                    }
                }
            }
        } catch (Exception e) {
            ActivationLogger.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached on a null or empty id array, when no id matches, or on any exception.
        return -1;
    }

    /**
     * Get all geofences whose position lies within the box spanned by the points
     * offset by the given radius north, east, south and west of the location.
     * @param latitude latitudinal coordinate of central location estimate
     * @param longitude longitudinal coordinate of central location estimate
     * @param certaintyRadius the distance from the center to the edges of the box
     * @return non-null list of geofences within the box
     */
    synchronized List<Geofence2> queryGeofences(double latitude, double longitude, int certaintyRadius) {
        List<Geofence2> geofenceList = new ArrayList<>();
        Cursor cursor = null;
        try {
            PointF[] corners = PoiUtils.boundingCorners(latitude, longitude, certaintyRadius);
            // Corners are in bearing order north, east, south, west with latitude in x and
            // longitude in y, so this binds north latitude, west longitude, south latitude and
            // east longitude.
            String[] selectionArgs = new String[]{
                    String.valueOf(corners[0].x),
                    String.valueOf(corners[3].y),
                    String.valueOf(corners[2].x),
                    String.valueOf(corners[1].y)
            };
            // Strict comparisons exclude geofences exactly on an edge, and the box does not wrap
            // across the 180th meridian, where east longitude becomes smaller than west.
            String selection = LATITUDE + " < ? AND "
                    + LONGITUDE + " > ? AND "
                    + LATITUDE + " > ? AND "
                    + LONGITUDE + " < ? ";
            String[] colums = new String[]{ID, LATITUDE, LONGITUDE};
            cursor = dbHelper.getReadableDatabase().query(DATABASE_TABLE, colums, selection, selectionArgs, null, null, null);
            //
            // Convert all the cursor results into a list.
            //
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String geofenceId = cursor.getString(0);
                    double lat = cursor.getDouble(1);
                    double lon = cursor.getDouble(2);
                    Geofence2 gf = new Geofence2(geofenceId, lat, lon);
                    geofenceList.add(gf);
                }
            }
        } catch (Exception e) {
            ActivationLogger.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return geofenceList;
    }

    /**
     * Remove a Wifi POI from all geofences and delete geofences left empty
     * @param wifiPoiItem the item to remove
     * @return ids of the deleted geofences
     */
    synchronized List<String> removeWifiPoiItem(WifiPoiItem wifiPoiItem) {
        String where;
        List<String> deletedGeofenceIds = new ArrayList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String[] colums = new String[]{ID, NETWORK_INFO};
            cursor = db.query(DATABASE_TABLE, colums, null, null, null, null, null);
            //
            // Go through all entries in the geofence table and delete the item in each one that contains it.
            //
            if (cursor != null) {
                // Every row is rewritten, even one that never held the item, which refreshes its
                // LRU time.
                while (cursor.moveToNext()) {
                    String geofenceId = cursor.getString(0);
                    HashSet<WifiPoiItem> wifiPoiItems = PoiUtils.parseWifiPoiItems(cursor.getString(1));
                    if (wifiPoiItems.contains(wifiPoiItem))
                        wifiPoiItems.remove(wifiPoiItem);
                    where = ID + " = ?";
                    //
                    // Rewrite the string into the table, or delete the geofence if nothing is left
                    //
                    if (wifiPoiItems.size() > 0) {
                        String ssidString = PoiUtils.toJson(new ArrayList<>(wifiPoiItems));
                        ContentValues cv = new ContentValues();
                        cv.put(NETWORK_INFO, ssidString);
                        cv.put(LRU, System.currentTimeMillis());
                        db.update(DATABASE_TABLE, cv, where, new String[]{geofenceId});
                    }
                    else {
                        // Rows whose stored JSON fails to parse come back as an empty set and are
                        // deleted here as well.
                        db.delete(DATABASE_TABLE, where, new String[]{geofenceId});
                        deletedGeofenceIds.add(geofenceId);
                    }
                }
            }
        } catch (Exception e) {
            ActivationLogger.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // If an exception stops the loop, earlier updates and deletes stay, and only the ids
        // deleted so far are returned.
        return deletedGeofenceIds;
    }

    /**
     * Retrieves the WiFiPoiItem of all triggered geofences
     * @param triggeredGeofences A list of all geofences that were triggered
     * @return the distinct WiFi POI items of those geofences
     */
    synchronized List<WifiPoiItem> getWifiPoiItemsByIds(String[] triggeredGeofences) {
        // A set, so an item shared by several triggered geofences is returned once, in no fixed
        // order.
        HashSet<WifiPoiItem> poiItems = new HashSet<>();

        Cursor cursor = null;
        String where;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (triggeredGeofences != null) {
                for (String s : triggeredGeofences) {
                    where = ID + " = ?";
                    cursor = db.query(DATABASE_TABLE, new String[]{NETWORK_INFO}, where, new String[]{s}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Duplicates across geofences keep whichever instance was added first, so
                        // the weights are not summed.
                        poiItems.addAll(PoiUtils.parseWifiPoiItems(cursor.getString(0)));
                    }
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        } catch (Exception e) {
            ActivationLogger.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<>(poiItems);
    }
}
