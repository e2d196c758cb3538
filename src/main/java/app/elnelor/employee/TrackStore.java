/*
 * Keeps captured location fixes in a local SQLite table until an upload confirms them, through one
 * lazily built instance whose methods all lock on it. add inserts a row and trims old rows past
 * the cap. batch reads the oldest rows as JSON along with the highest row number read. deleteUpTo
 * then removes every row up to that number, so rows added between a batch and its delete survive.
 */
package app.elnelor.employee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent offline GPS point queue. Points are written here the instant they
 * are captured and removed only after the server confirms receipt, so a
 * network outage or app or device restart doesn't lose the trail.
 */
public final class TrackStore extends SQLiteOpenHelper {

  /**
   * After each insert, rows more than this far below the newest row number are dropped: with a
   * newest n of 25000, rows 1 to 5000 go.
   */
  private static final int MAX_ROWS = 20000;
  private static TrackStore inst;

  private TrackStore(Context c) { super(c, "tc_track.db", null, 1); }

  public static synchronized TrackStore get(Context c) {
    // The application context is held so the long-lived instance keeps no activity or service
    // alive.
    if (inst == null) inst = new TrackStore(c.getApplicationContext());
    return inst;
  }

  @Override public void onCreate(SQLiteDatabase db) {
    // AUTOINCREMENT keeps row numbers rising and never reused, which batch and deleteUpTo depend
    // on as an upload watermark.
    db.execSQL("CREATE TABLE points (n INTEGER PRIMARY KEY AUTOINCREMENT,"
        + " cid TEXT, t INTEGER, lat REAL, lng REAL, acc REAL, mock INTEGER,"
        + " mock_app TEXT)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

  public synchronized void add(long epochMs, double lat, double lng, float acc, boolean mock, String mockApp) {
    ContentValues v = new ContentValues();
    // The client id is the epoch millis in base 36, a hyphen, then hex of a random 0 to 65534:
    // epochMs 1000 with random 255 gives rs-ff.
    v.put("cid", Long.toString(epochMs, 36) + "-" + Integer.toHexString((int) (Math.random() * 65535)));
    v.put("t", epochMs);
    v.put("lat", lat);
    v.put("lng", lng);
    v.put("acc", acc);
    v.put("mock", mock ? 1 : 0);
    v.put("mock_app", mockApp == null ? "" : mockApp);
    SQLiteDatabase db = getWritableDatabase();
    db.insert("points", null, v);
    // Cap the backlog so an extended outage can't grow the DB without bound.
    db.execSQL("DELETE FROM points WHERE n <= (SELECT MAX(n) FROM points) - " + MAX_ROWS);
  }

  /** Up to {@code limit} pending points, paired with the highest row number among them. */
  public synchronized Object[] batch(int limit) {
    // Stays 0 when the table is empty or the query fails, and deleteUpTo(0) then removes nothing
    // because row numbers start at 1.
    long maxN = 0;
    JSONArray arr = new JSONArray();
    try {
      Cursor cur = getReadableDatabase().rawQuery(
          "SELECT n,cid,t,lat,lng,acc,mock,mock_app FROM points ORDER BY n LIMIT " + limit, null);
      try {
        while (cur.moveToNext()) {
          JSONObject o = new JSONObject();
          o.put("id", cur.getString(1));
          o.put("t", cur.getLong(2));
          o.put("lat", cur.getDouble(3));
          o.put("lng", cur.getDouble(4));
          o.put("acc", cur.getDouble(5));
          if (cur.getInt(6) == 1) { o.put("mock", 1); o.put("mock_app", cur.getString(7)); }
          arr.put(o);
          // Rows arrive in ascending order, so the last one read holds the highest number.
          maxN = cur.getLong(0);
        }
      } finally { cur.close(); }
    } catch (Exception ignored) {}
    return new Object[] { maxN, arr };
  }

  public synchronized int count() {
    int n = 0;
    Cursor cur = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM points", null);
    try { if (cur.moveToFirst()) n = cur.getInt(0); } finally { cur.close(); }
    return n;
  }

  public synchronized void deleteUpTo(long maxN) {
    getWritableDatabase().execSQL("DELETE FROM points WHERE n <= " + maxN);
  }
}
