/*
 * Persists a selected Bluetooth device in the Device table of a SQLite database, along with its
 * monitoring, battery, fail-status and token fields. The database is reached through a lazily
 * created, shared BluetoothDeviceDBHelper. Every public method first calls init with a Context and
 * then does its database work while holding dbLock, so reads and writes from different threads run
 * one at a time. Writers use one of three rules: replace the whole table (saveSelectedDevice),
 * merge into the row matching an address (saveMonitoringData), or update every row and insert one
 * when the table is empty (battery, fail status, token). Readers use the first row the query
 * returns, and SQLite errors are printed while the default result is kept.
 */
package ar.com.mibera.garnet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;
import java.util.Map;

public class BluetoothDeviceManager {
    /**
     * Created once by init from the application context, so it does not hold an Activity; it stays
     * null until the first call to any public method.
     */
    private static BluetoothDeviceDBHelper dbHelper;
    /**
     * Guards both the creation of dbHelper and each database access below; every method locks this
     * same object.
     */
    private static final Object dbLock = new Object();

    /**
     * Table and column names used in every query; they must match the schema that
     * BluetoothDeviceDBHelper creates.
     */
    private static final String TABLE_DEVICE = "Device";
    private static final String COL_USER_NUMBER = "userNumber";
    private static final String COL_SYSTEM_NUMBER = "systemNumber";
    private static final String COL_ADDRESS = "address";
    private static final String COL_TOKEN = "token";
    private static final String COL_DOMAIN = "domain";
    private static final String COL_PORT = "port";
    private static final String COL_PROTOCOL = "protocol";
    private static final String COL_EVENT = "event";
    private static final String COL_CLIENT = "client";
    private static final String COL_SELF_MONITORING = "selfMonitoring";
    private static final String COL_MONITORING_BY_COMPANY = "monitoringByCompany";
    private static final String COL_REFRESH_TOKEN = "refreshToken";
    private static final String COL_USER_EMAIL = "userEmail";
    private static final String COL_DEVICE_ID = "deviceId";
    private static final String COL_BATTERY_LEVEL = "batteryLevel";
    private static final String COL_BATTERY_STATUS = "batteryStatus";
    private static final String COL_HAS_FAIL = "hasFail";

    /**
     * Double-checked lazy creation: the unlocked null test skips the lock after the first call,
     * and the second test inside the lock stops two threads that both saw null from each building
     * a helper.
     */
    public static void init(Context context) {
        if (dbHelper == null) {
            synchronized (dbLock) {
                if (dbHelper == null) {
                    dbHelper = new BluetoothDeviceDBHelper(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Deletes every row before inserting one that holds only the address, so all monitoring,
     * battery, fail and token columns are cleared as well.
     */
    public static void saveSelectedDevice(Context context, BluetoothDevice device) {
        init(context);  // Asegura que dbHelper esté inicializado

        synchronized (dbLock) {
            // try-with-resources closes the database when the block ends, so each call opens it
            // again through the helper.
            try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                db.delete(TABLE_DEVICE, null, null);
                ContentValues values = new ContentValues();
                values.put(COL_ADDRESS, device.getAddress());
                db.insert(TABLE_DEVICE, null, values);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the address from the first row and turns it into a BluetoothDevice through the default
     * adapter. Returns null when the table is empty, the address is missing or malformed, or a
     * SQLite error occurs.
     */
    public static BluetoothDevice getSelectedDevice(Context context) {
        init(context);  // Asegura que dbHelper esté inicializado
        BluetoothDevice device = null;

        synchronized (dbLock) {
            try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
                try (Cursor cursor = db.query(TABLE_DEVICE, new String[]{COL_ADDRESS}, null, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String address = cursor.getString(cursor.getColumnIndexOrThrow(COL_ADDRESS));
                        // checkBluetoothAddress rejects null and any text not in the uppercase
                        // XX:XX:XX:XX:XX:XX form, so getRemoteDevice, which throws on a bad
                        // address, is only reached with a valid one.
                        if (BluetoothAdapter.checkBluetoothAddress(address)) {
                            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                        }
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return device;
    }

    /**
     * Merges connection and account fields into the row whose address column equals address, then
     * resets the event scheduler interval. Null strings are left out of the values so an update
     * keeps what the row already holds in those columns; the two booleans are always written.
     */
    public static void saveMonitoringData(Context context,String domain, String port, String protocol, String event, String client, String userNumber, String address, String token, boolean selfMonitoring,boolean monitoringByCompany, String systemNumber,String refreshToken, String userEmail,String deviceId) {
        init(context);  // Asegura que dbHelper esté inicializado

        synchronized (dbLock) {
            try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                ContentValues values = new ContentValues();

                // Solo se agregan los valores que no sean nulos
                if (domain != null) values.put(COL_DOMAIN, domain);
                if (port != null) values.put(COL_PORT, port);
                if (protocol != null) values.put(COL_PROTOCOL, protocol);
                if (event != null) values.put(COL_EVENT, event);
                if (client != null) values.put(COL_CLIENT, client);
                if (userNumber != null) values.put(COL_USER_NUMBER, userNumber);
                if (token != null) values.put(COL_TOKEN, token);
                if (refreshToken != null) values.put(COL_REFRESH_TOKEN, refreshToken);
                if (deviceId != null) values.put(COL_DEVICE_ID, deviceId);
                if (userEmail != null) values.put(COL_USER_EMAIL, userEmail);
                values.put(COL_MONITORING_BY_COMPANY, monitoringByCompany ? 1 : 0);
                // ContentValues stores the boolean and SQLite keeps it as 1 or 0, which lets
                // getDeviceMonitoringData read it back with getInt like the company flag above.
                values.put(COL_SELF_MONITORING, selfMonitoring);
                if (systemNumber != null) values.put(COL_SYSTEM_NUMBER, systemNumber);

                // Matching is by address: if the existing row has a different address or none (for
                // example a row created only by saveBatteryLevel), a new row is inserted next to
                // it instead of that row being updated.
                if (recordExists(db, address)) {
                    // Si ya existe, actualizamos solo los valores no nulos
                    db.update(TABLE_DEVICE, values, COL_ADDRESS + " = ?", new String[]{address});
                } else {
                    // Si no existe, insertamos todo incluyendo el address
                    values.put(COL_ADDRESS, address);
                    db.insert(TABLE_DEVICE, null, values);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        // Passes 1 * 60 = 60 as a long to EventScheduler.setInterval with false; this runs after
        // the lock is released, even when the database write failed.
        int interval = 1;
        EventScheduler.getInstance(context.getApplicationContext()).setInterval(interval * 60L,false);
    }

    /**
     * Copies the first row into a map keyed by the column names, so callers look up values with
     * keys such as token or systemNumber. Returns null, not an empty map, when the table is empty
     * or a SQLite error occurs.
     */
    public static Map<String, String> getDeviceMonitoringData(Context context) {
        init(context);  // Asegura que dbHelper esté inicializado
        Map<String, String> monitoringData = null;

        synchronized (dbLock) {
            try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
                try (Cursor cursor = db.query(TABLE_DEVICE, null, null, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        monitoringData = new HashMap<>();
                        // getString returns null for columns never written; a row created only by
                        // saveBatteryLevel, for example, yields a null token here.
                        monitoringData.put(COL_TOKEN, cursor.getString(cursor.getColumnIndexOrThrow(COL_TOKEN)));
                        monitoringData.put(COL_REFRESH_TOKEN, cursor.getString(cursor.getColumnIndexOrThrow(COL_REFRESH_TOKEN)));
                        monitoringData.put(COL_USER_EMAIL, cursor.getString(cursor.getColumnIndexOrThrow(COL_USER_EMAIL)));
                        monitoringData.put(COL_DEVICE_ID, cursor.getString(cursor.getColumnIndexOrThrow(COL_DEVICE_ID)));
                        monitoringData.put(COL_ADDRESS, cursor.getString(cursor.getColumnIndexOrThrow(COL_ADDRESS)));
                        monitoringData.put(COL_SYSTEM_NUMBER, cursor.getString(cursor.getColumnIndexOrThrow(COL_SYSTEM_NUMBER)));
                        monitoringData.put(COL_DOMAIN, cursor.getString(cursor.getColumnIndexOrThrow(COL_DOMAIN)));
                        monitoringData.put(COL_PORT, cursor.getString(cursor.getColumnIndexOrThrow(COL_PORT)));
                        monitoringData.put(COL_PROTOCOL, cursor.getString(cursor.getColumnIndexOrThrow(COL_PROTOCOL)));
                        monitoringData.put(COL_EVENT, cursor.getString(cursor.getColumnIndexOrThrow(COL_EVENT)));
                        monitoringData.put(COL_CLIENT, cursor.getString(cursor.getColumnIndexOrThrow(COL_CLIENT)));
                        monitoringData.put(COL_USER_NUMBER, cursor.getString(cursor.getColumnIndexOrThrow(COL_USER_NUMBER)));
                        // The two flags come back as the strings 1 or 0, and a NULL column reads
                        // as 0 through getInt, so an unset flag also appears as 0.
                        monitoringData.put(COL_SELF_MONITORING, String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(COL_SELF_MONITORING))));
                        monitoringData.put(COL_MONITORING_BY_COMPANY, String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(COL_MONITORING_BY_COMPANY))));
                        // Solo se registran las claves, no los tokens
                        System.out.println("getDeviceMonitoringData -->" + monitoringData.keySet());
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return monitoringData;
    }

    /**
     * True when at least one row has this address; the address goes in as a bound argument rather
     * than into the SQL text. The caller must already hold dbLock and pass an open database.
     */
    private static boolean recordExists(SQLiteDatabase db, String address) {
        try (Cursor cursor = db.query(TABLE_DEVICE, new String[]{COL_ADDRESS}, COL_ADDRESS + " = ?", new String[]{address}, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /**
     * Deletes every row, clearing the device, credentials, battery data and fail flag together.
     */
    public static void removeSelectedDevice(Context context) {
        init(context);  // Asegura que dbHelper esté inicializado

        synchronized (dbLock) {
            try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                db.delete(TABLE_DEVICE, null, null);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates batteryLevel on every row when any row exists, and otherwise inserts a row holding
     * only this value; saveBatteryStatus, setDeviceFailStatus and setTokenAfterRefresh follow the
     * same pattern.
     */
    public static void saveBatteryLevel(Context context,int batteryLevel) {
        init(context);  // Asegura que dbHelper esté inicializado

        synchronized (dbLock) {
            try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                ContentValues values = new ContentValues();
                values.put(COL_BATTERY_LEVEL, batteryLevel);

                if (recordExists(db)) {
                    // A null where clause makes update change all rows.
                    db.update(TABLE_DEVICE, values, null, null);
                } else {
                    db.insert(TABLE_DEVICE, null, values);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveBatteryStatus(Context context,int batteryStatus) {
        init(context);  // Asegura que dbHelper esté inicializado

        synchronized (dbLock) {
            try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                ContentValues values = new ContentValues();
                values.put(COL_BATTERY_STATUS, batteryStatus);

                if (recordExists(db)) {
                    db.update(TABLE_DEVICE, values, null, null);
                } else {
                    db.insert(TABLE_DEVICE, null, values);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty map rather than null when there is no row. A NULL column reads as 0 through
     * getInt, so a stored 0 cannot be told apart from a value never saved.
     */
    public static Map<String, Integer> getBatteryInfo(Context context) {
        init(context);  // Asegura que dbHelper esté inicializado
        Map<String, Integer> batteryInfo = new HashMap<>();

        synchronized (dbLock) {
            try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
                try (Cursor cursor = db.query(TABLE_DEVICE, new String[]{COL_BATTERY_LEVEL, COL_BATTERY_STATUS}, null, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        batteryInfo.put(COL_BATTERY_LEVEL, cursor.getInt(cursor.getColumnIndexOrThrow(COL_BATTERY_LEVEL)));
                        batteryInfo.put(COL_BATTERY_STATUS, cursor.getInt(cursor.getColumnIndexOrThrow(COL_BATTERY_STATUS)));
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        return batteryInfo;
    }

    /**
     * Any nonzero hasFail counts as failed; no row, a NULL column or a SQLite error all give
     * false.
     */
    public static boolean getDeviceFailStatus(Context context) {
        init(context);  // Asegura que dbHelper esté inicializado
        boolean result = false;  // Valor por defecto en caso de error

        synchronized (dbLock) {
            try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
                try (Cursor cursor = db.query(TABLE_DEVICE, new String[]{COL_HAS_FAIL}, null, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int hasFail = cursor.getInt(cursor.getColumnIndexOrThrow(COL_HAS_FAIL));
                        result = hasFail != 0;
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Stores the flag as 1 or 0 so the nonzero test in getDeviceFailStatus reads it back
     * correctly.
     */
    public static void setDeviceFailStatus(Context context, boolean hasFail) {
        init(context);  // Asegura que dbHelper esté inicializado

        synchronized (dbLock) {
            try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                ContentValues values = new ContentValues();
                values.put(COL_HAS_FAIL, hasFail ? 1 : 0);  // Guarda 1 para true y 0 para false

                if (recordExists(db)) {
                    db.update(TABLE_DEVICE, values, null, null);
                } else {
                    db.insert(TABLE_DEVICE, null, values);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by CheckServiceWorker after a successful refresh, so the next getDeviceMonitoringData
     * returns the new token; with an empty table it creates a row holding only the token.
     */
    public static void setTokenAfterRefresh(Context context, String newToken) {
        init(context);  // Asegura que dbHelper esté inicializado

        synchronized (dbLock) {
            try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                ContentValues values = new ContentValues();
                values.put(COL_TOKEN, newToken);  // Actualiza el token

                if (recordExists(db)) {
                    db.update(TABLE_DEVICE, values, null, null);
                } else {
                    db.insert(TABLE_DEVICE, null, values);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overload without an address: true when the table has any row at all, whatever its address.
     */
    private static boolean recordExists(SQLiteDatabase db) {
        try (Cursor cursor = db.query(TABLE_DEVICE, new String[]{COL_ADDRESS}, null, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        }
    }
}
