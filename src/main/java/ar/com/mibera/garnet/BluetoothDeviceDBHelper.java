/*
 * Stores alarm-device settings and a queue of failed events in one SQLite database with two
 * tables: "Device", which the shown methods only create and migrate, and "FailedEventQueue", which
 * the three queue methods fill, read and empty. A caller adds an event with addFailedEventToQueue,
 * later reads the whole queue oldest first with getFailedEventsFromQueue, and deletes each event
 * it handles by passing that entry's event, qualifier and timestamp back to removeEventFromQueue.
 * Each queue method opens the database on its own and closes it before returning, so calls need no
 * setup order beyond constructing the helper.
 */
package ar.com.mibera.garnet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothDeviceDBHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file, so
     * raising it makes existing installs run onUpgrade once on their next open.
     */
    private static final int DATABASE_VERSION = 14;
    private static final String DATABASE_NAME = "BluetoothDeviceDB";
    private static final String TABLE_NAME = "Device";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TOKEN = "token";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_DOMAIN = "domain";
    private static final String COLUMN_PORT = "port";
    private static final String COLUMN_PROTOCOL = "protocol";
    private static final String COLUMN_EVENT = "event";
    private static final String COLUMN_QUALIFIER = "qualifier";
    private static final String COLUMN_CLIENT  = "client";
    private static final String COLUMN_USER_NUMBER = "userNumber";
    private static final String COLUMN_HAS_FAIL = "hasFail";
    private static final String COLUMN_SELF_MONITORING = "selfMonitoring";
    private static final String COLUMN_MONITORING_BY_COMPANY = "monitoringByCompany";
    private static final String COLUMN_SYSTEM_NUMBER = "systemNumber";
    private static final String COLUMN_SERVICE_RUNNING = "serviceRunning";
    private static final String COLUMN_BATTERY_LEVEL = "batteryLevel";
    private static final String COLUMN_BATTERY_STATUS = "batteryStatus";
    private static final String COLUMN_DEVICE_ID = "deviceId";
    private static final String COLUMN_REFRESH_TOKEN = "refreshToken";
    private static final String COLUMN_USER_EMAIL = "userEmail";
    private static final String QUEUE_TABLE_NAME = "FailedEventQueue";
    private static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * Passing null as the cursor factory uses the default cursor; the file is not opened until a
     * get...Database call.
     */
    public BluetoothDeviceDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging has to be switched on here, before the connection is used, and lets
        // reads run while a write is in progress.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only runs on a fresh install; installs that already have the file get their columns from
        // onUpgrade instead.
        String createDevicesTableQuery = "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_TOKEN + " TEXT, " +
                COLUMN_ADDRESS + " TEXT, " +
                COLUMN_DOMAIN + " TEXT, " +
                COLUMN_PORT + " TEXT, " +
                COLUMN_PROTOCOL + " TEXT, " +
                COLUMN_EVENT + " TEXT, " +
                COLUMN_QUALIFIER + " TEXT, " +
                COLUMN_CLIENT + " TEXT, " +
                COLUMN_USER_NUMBER + " TEXT, " +
                COLUMN_HAS_FAIL + " INTEGER DEFAULT 0, " +
                COLUMN_SELF_MONITORING + " INTEGER DEFAULT 0, " +
                COLUMN_MONITORING_BY_COMPANY + " INTEGER DEFAULT 0, " +
                COLUMN_SYSTEM_NUMBER + " TEXT, " +
                COLUMN_SERVICE_RUNNING + " INTEGER DEFAULT 0, " +
                COLUMN_BATTERY_LEVEL + " INTEGER DEFAULT 1, " +
                COLUMN_BATTERY_STATUS + " INTEGER DEFAULT 1, " +
                COLUMN_DEVICE_ID + " TEXT, " +
                COLUMN_REFRESH_TOKEN + " TEXT, " +
                COLUMN_USER_EMAIL + " TEXT " +
                ")";
        db.execSQL(createDevicesTableQuery);

        // The queue table repeats most connection columns from Device, but addFailedEventToQueue
        // fills only event, qualifier and timestamp, so the rest stay NULL for queued rows.
        String createFailedEvent = "CREATE TABLE " + QUEUE_TABLE_NAME + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_SYSTEM_NUMBER + " TEXT, " +
                COLUMN_TOKEN + " TEXT, " +
                COLUMN_ADDRESS + " TEXT, " +
                COLUMN_DOMAIN + " TEXT, " +
                COLUMN_PORT + " TEXT, " +
                COLUMN_PROTOCOL + " TEXT, " +
                COLUMN_EVENT + " TEXT, " +
                COLUMN_QUALIFIER + " TEXT, " +
                COLUMN_CLIENT + " TEXT, " +
                COLUMN_USER_NUMBER + " TEXT, " +
                COLUMN_TIMESTAMP + " INTEGER" +
                ")";
        db.execSQL(createFailedEvent);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower, so this check
        // always passes and every step below runs on every upgrade, whatever the old version was.
        if (oldVersion < newVersion) {

            // Intentar añadir la columna 'timestamp' a la tabla 'FailedEventQueue'
            try {
                // Each ALTER sits in its own try block because SQLite fails on a column that
                // already exists; catching that lets a database upgraded earlier skip the column
                // and still receive the later ones.
                db.execSQL("ALTER TABLE " + QUEUE_TABLE_NAME + " ADD COLUMN " + COLUMN_TIMESTAMP + " INTEGER DEFAULT 0");
                System.out.println("Columna '" + COLUMN_TIMESTAMP + "' añadida a la tabla '" + QUEUE_TABLE_NAME + "'.");
            } catch (Exception e) {
                System.out.println("Error al añadir la columna '" + COLUMN_TIMESTAMP + "' a la tabla '" + QUEUE_TABLE_NAME + "': " + e.getMessage());
            }

            // Intentar añadir la columna 'selfMonitoring' a la tabla 'Device'
            try {
                // onUpgrade never creates tables, so these steps assume both tables already exist
                // from an earlier onCreate; a missing table only produces a printed error.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SELF_MONITORING + " INTEGER DEFAULT 0");
                System.out.println("Columna '" + COLUMN_SELF_MONITORING + "' añadida a la tabla '" + TABLE_NAME + "'.");
            } catch (Exception e) {
                System.out.println("Error al añadir la columna '" + COLUMN_SELF_MONITORING + "' a la tabla '" + TABLE_NAME + "': " + e.getMessage());
            }

            // Intentar añadir la columna 'monitoringByCompany' a la tabla 'Device'
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_MONITORING_BY_COMPANY + " INTEGER DEFAULT 0");
                System.out.println("Columna '" + COLUMN_MONITORING_BY_COMPANY + "' añadida a la tabla '" + TABLE_NAME + "'.");
            } catch (Exception e) {
                System.out.println("Error al añadir la columna '" + COLUMN_MONITORING_BY_COMPANY + "' a la tabla '" + TABLE_NAME + "': " + e.getMessage());
            }

            // Intentar añadir la columna 'systemNumber' a la tabla 'Device'
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SYSTEM_NUMBER + " TEXT ");
                System.out.println("Columna '" + COLUMN_SYSTEM_NUMBER + "' añadida a la tabla '" + TABLE_NAME + "'.");
            } catch (Exception e) {
                System.out.println("Error al añadir la columna '" + COLUMN_SYSTEM_NUMBER + "' a la tabla '" + TABLE_NAME + "': " + e.getMessage());
            }

            // Intentar añadir la columna 'serviceRunning' a la tabla 'Device'
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SERVICE_RUNNING + " INTEGER DEFAULT 0 ");
                System.out.println("Columna '" + COLUMN_SYSTEM_NUMBER + "' añadida a la tabla '" + TABLE_NAME + "'.");
            } catch (Exception e) {
                System.out.println("Error al añadir la columna '" + COLUMN_SYSTEM_NUMBER + "' a la tabla '" + TABLE_NAME + "': " + e.getMessage());
            }

            // Intentar añadir la columna 'batteryLevel' a la tabla 'Device'
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_BATTERY_LEVEL + " INTEGER DEFAULT 0 ");
                System.out.println("Columna '" + COLUMN_SYSTEM_NUMBER + "' añadida a la tabla '" + TABLE_NAME + "'.");
            } catch (Exception e) {
                System.out.println("Error al añadir la columna '" + COLUMN_SYSTEM_NUMBER + "' a la tabla '" + TABLE_NAME + "': " + e.getMessage());
            }

            // Intentar añadir la columna 'batteryStatus' a la tabla 'Device'
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_BATTERY_STATUS + " INTEGER DEFAULT 1 ");
                System.out.println("Columna 'battery status' añadida a la tabla '" + TABLE_NAME + "'.");
            } catch (Exception e) {
                System.out.println("Error al añadir la columna 'battery status' a la tabla '" + TABLE_NAME + "': " + e.getMessage());
            }

            // Nuevas columnas:
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DEVICE_ID + " TEXT ");
                System.out.println("Columna '" + COLUMN_DEVICE_ID + "' añadida a la tabla '" + TABLE_NAME + "'.");
            } catch (Exception e) {
                System.out.println("Error al añadir la columna 'battery status' a la tabla '" + TABLE_NAME + "': " + e.getMessage());
            }
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_REFRESH_TOKEN + " TEXT ");
                System.out.println("Columna '" + COLUMN_REFRESH_TOKEN + "' añadida a la tabla '" + TABLE_NAME + "'.");
            } catch (Exception e) {
                System.out.println("Error al añadir la columna 'battery status' a la tabla '" + TABLE_NAME + "': " + e.getMessage());
            }
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USER_EMAIL + " TEXT ");
                System.out.println("Columna '" + COLUMN_USER_EMAIL + "' añadida a la tabla '" + TABLE_NAME + "'.");
            } catch (Exception e) {
                System.out.println("Error al añadir la columna 'battery status' a la tabla '" + TABLE_NAME + "': " + e.getMessage());
            }
        }
    }

    /**
     * A null time is stored as 0, the time getFailedEventsFromQueue gives back for it, so that
     * removeEventFromQueue finds the row with that time.
     */
    public void addFailedEventToQueue(String event, String qualifier, Long time) {

        // The count and the insert use the same open connection, which is closed at the end on
        // both branches.
        SQLiteDatabase db = this.getWritableDatabase();

        // Contar los eventos que hay en la cola
        String countQuery = "SELECT COUNT(*) FROM " + QUEUE_TABLE_NAME;
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even for an empty queue
        // and gives 0.
        Cursor cursor = db.rawQuery(countQuery, null);
        int queueSize = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            queueSize = cursor.getInt(0);
            cursor.close();
        }

        // Si la cola tiene menos de 50 eventos, o el evento es 350 o 354, agregar el nuevo
        if (queueSize >= 50 && !"350".equals(event) && !"354".equals(event)) {
            System.out.println("QueueStatus - La cola está llena. No se puede agregar más eventos.");
        } else {
            // Once the queue holds 50 rows, only events "350" and "354" are still inserted, so
            // these two can push the queue past 50; for example with 50 rows, event "350" makes 51
            // while event "130" is dropped with only a printed message.
            ContentValues values = new ContentValues();
            values.put(COLUMN_EVENT, event);
            values.put(COLUMN_QUALIFIER, qualifier);
            values.put(COLUMN_TIMESTAMP, time != null ? time : 0L);

            // The insert result is not checked, so a failed insert goes unreported to the caller.
            db.insert(QUEUE_TABLE_NAME, null, values);

        }
        db.close();

    }

    /**
     * Each map uses the column names "event", "qualifier" and "timestamp" as keys, and the
     * timestamp is turned into a decimal string, for example 1700000000000L becomes
     * "1700000000000"; an empty queue gives an empty list.
     */
    public List<Map<String, String>> getFailedEventsFromQueue() {
        List<Map<String, String>> eventsList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Consultar todos los eventos en la cola
        Cursor cursor = db.query(QUEUE_TABLE_NAME,
                new String[]{COLUMN_EVENT, COLUMN_QUALIFIER, COLUMN_TIMESTAMP},
                null, null, null, null, COLUMN_TIMESTAMP + " ASC");

        // The ascending timestamp order puts rows stored with time 0 ahead of every real time, and
        // rows with equal times come back in no fixed order.
        if (cursor.moveToFirst()) {
            do {
                Map<String, String> eventData = new HashMap<>();
                eventData.put(COLUMN_EVENT, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT)));
                eventData.put(COLUMN_QUALIFIER, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_QUALIFIER)));
                // A caller must parse this string back to a long before passing it to
                // removeEventFromQueue.
                eventData.put(COLUMN_TIMESTAMP, String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP))));

                eventsList.add(eventData);
            } while (cursor.moveToNext());
        }

        // The cursor is closed before the database because it reads from that connection.
        cursor.close();
        db.close();

        return eventsList;
    }

    /**
     * Deletes every row matching all three values, so two queued copies of the same event,
     * qualifier and time are removed together; nothing matching leaves the table unchanged.
     */
    public void removeEventFromQueue(String event, String qualifier, long time) {
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            // Definir la cláusula WHERE para buscar el registro con el evento, qualifier y timestamp proporcionados
            String selection = COLUMN_EVENT + " = ? AND " + COLUMN_QUALIFIER + " = ? AND " + COLUMN_TIMESTAMP + " = ?";
            // The time is bound as text, but because the timestamp column has INTEGER affinity
            // SQLite converts "1700000000000" to the number 1700000000000 before comparing, so the
            // stored integer still matches.
            String[] selectionArgs = {event, qualifier, String.valueOf(time)};

            // Eliminar el registro correspondiente
            db.delete(QUEUE_TABLE_NAME, selection, selectionArgs);
        } catch (Exception e) {
            // Errors are only printed, so the caller cannot tell whether a row was deleted; the
            // finally block closes the database on both paths.
            System.out.println("DatabaseHelper Error al eliminar el evento: " + e.getMessage());
        }finally {
            // Cerrar la base de datos
            db.close();
        }

    }
}
