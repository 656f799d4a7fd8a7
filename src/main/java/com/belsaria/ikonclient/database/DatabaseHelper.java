/*
 * Stores connection projects in a local SQLite table and serves them to the app through a single
 * shared helper. The table is built from SQL statements in an XML resource, and it is rebuilt in
 * place when upgrading from schema version 3. Reads open a cursor per call and return a caller
 * default when no row matches. The helper also remembers a current project id: getProject and
 * createProject set it, and the getCurrent and updateCurrent methods read and write the row it
 * names. When the tutorial is enabled, the project list gets the tutorial's cursor placed before
 * the stored rows.
 */
package com.belsaria.ikonclient.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.belsaria.ikonclient.MainApplication;
import com.belsaria.ikonclient.R;
import com.belsaria.ikonclient.SettingsFragment;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.TutorialProject;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatabaseHelper extends SQLiteOpenHelper {

    @SuppressWarnings("unused")
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME       = "User_Data.sqlite";
    private static final int    DATABASE_VERSION    = 4;

    private static final String TABLE_PROJECTS      = "projects";

    private long currentProjectId;

    private final Context context;

    private static DatabaseHelper sInstance;

    /**
     * Being synchronized means two threads making the first call still get one instance. After
     * that the context argument is ignored and the existing helper is returned.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you 
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            // Runs the text of each <statement> element from the raw XML resource, in document
            // order, so later statements may depend on earlier ones. Execution stops at the first
            // statement that fails, and the error fails the creation.
            InputStream inputStream = context.getResources().openRawResource(R.raw.sql);
            DocumentBuilderFactory    dbf   = DocumentBuilderFactory.newInstance();
            DocumentBuilder           documentBuilder = dbf.newDocumentBuilder();
            Document                  doc   = documentBuilder.parse(inputStream, null);
            inputStream.close();

            NodeList nl = doc.getElementsByTagName("statement");
            for (int i=0; i < nl.getLength(); i++) {
                Node n                      = nl.item(i);
                // Only the first child node's value is used as the SQL text, so each statement
                // element must hold its SQL as one leading text node.
                Node f                      = n.getChildNodes().item(0);
                String sql                  = f.getNodeValue();

                db.execSQL(sql);

            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only version 3 can be upgraded. Any other old version throws IllegalStateException, so
        // the open fails instead of running against an unknown schema.
        if (oldVersion == 3) {
            try {
                // The default flag does not exist in the new table, so the id of the flagged
                // project is copied into shared preferences first. Because _id values are kept
                // during the copy, that stored id still names the same row afterwards.
                Cursor cursor = db.rawQuery("SELECT _id FROM projects WHERE is_default = 1;", null);
                if (null != cursor){
                    try {
                        if (cursor.moveToFirst()) {
                            context
                                    .getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE)
                                    .edit()
                                    .putLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, cursor.getLong(0))
                                    .apply();
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // The column set changes, so the table is rebuilt: create a new table, copy the
                // rows, drop the old one and rename the new one into place.
                db.execSQL("CREATE TABLE temp (_id INTEGER PRIMARY KEY AUTOINCREMENT, label VARCHAR, username VARCHAR, password VARCHAR, host VARCHAR, port INTEGER, https INTEGER DEFAULT 1, ssid VARCHAR, remoteHost VARCHAR, remotePort INTEGER, remoteHttps INTEGER DEFAULT 1, useLocalContents INTEGER DEFAULT 1);");
                // Columns map by position: private_ip becomes host, public_ip becomes remoteHost
                // and public_port becomes remotePort. Every row gets port 443 and https,
                // remoteHttps and useLocalContents set to 1.
                db.execSQL("INSERT INTO temp SELECT _id, label, username, password, private_ip, 443, 1, ssid, public_ip, public_port, 1, 1 FROM projects;");
                db.execSQL("DROP TABLE projects;");
                db.execSQL("ALTER TABLE Temp RENAME TO projects;");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new IllegalStateException(
                    "onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    /**
     * currentProjectId stays 0 until getProject or createProject sets it, so the current-project
     * methods act on id 0 before that.
     */
    private long getCurrentProjectId() {
        return currentProjectId;
    }

    public void updateCurrentProject(ContentValues cv) {
        updateProject(getCurrentProjectId(), cv);
    }

    public String getCurrentProjectString(String column, String def) {
        return getProjectString(getCurrentProjectId(), column, def);
    }

    public boolean getCurrentProjectBoolean(String column, boolean def) {
        return getProjectBoolean(getCurrentProjectId(), column, def);
    }

    public Cursor getProjects() {
        SQLiteDatabase database = getReadableDatabase();
        // Rows are sorted by label, and the cursor must be closed by the caller.
        Cursor result = database.query(TABLE_PROJECTS, null, null, null, null, null, "label");
        if (showTutorial()) {
            TutorialProject tutorialProject = new TutorialProject(context);
            Cursor tutorial = tutorialProject.getCursor();
            // The tutorial cursor comes first, so its rows appear ahead of the sorted projects.
            result = new MergeCursor(new Cursor[] {tutorial, result});
        }
        return result;
    }

    public BaseProject getProject(long projectId) {
        // Fetching a project also makes it the current one, and later getCurrent and updateCurrent
        // calls follow this id.
        this.currentProjectId = projectId;
        return BaseProject.newInstance(context, this.currentProjectId);
    }

    public BaseProject getCurrentProject() {
        return getProject(currentProjectId);
    }

    public String getProjectString(long projectId, String column, String def) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(TABLE_PROJECTS, null, "_id = ?", new String[]{String.valueOf(projectId)}, null, null, null);
        // If no row matches, the loop never runs and def is returned unchanged.
        while (cursor.moveToNext()) {
            def = cursor.getString(cursor.getColumnIndex(column));
        }
        cursor.close();
        return def;
    }

    public int getProjectInt(long projectId, String column, int def) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(TABLE_PROJECTS, null, "_id = ?", new String[]{String.valueOf(projectId)}, null, null, null);
        while (cursor.moveToNext()) {
            def = cursor.getInt(cursor.getColumnIndex(column));
        }
        cursor.close();
        return def;
    }

    public boolean getProjectBoolean(long projectId, String column, boolean def) {
        // The boolean default is passed as 1 or 0, and only a stored value of exactly 1 reads as
        // true. For example, a stored 2 returns false.
        return getProjectInt(projectId, column, def ? 1 : 0) == 1;
    }

    public long getProjectsCount() {

       return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_PROJECTS);
    }

    public BaseProject createProject(String label) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("label", label);
        contentValues.put("username", "");
        contentValues.put("password", "");
        // The https defaults come from boolean resources, while host and port are left unset.
        contentValues.put("https", context.getResources().getBoolean(R.bool.https));
        contentValues.put("remoteHttps", context.getResources().getBoolean(R.bool.remoteHttps));
        SQLiteDatabase database = getWritableDatabase();
        // insert returns the new row id, or -1 when the insert fails. That value goes to
        // getProject and becomes the current project id.
        long projectId = database.insert(TABLE_PROJECTS, null, contentValues);
        return getProject(projectId);
    }

    private void updateProject(long projectId, ContentValues contentValues) {
        SQLiteDatabase database = getWritableDatabase();
        database.update(TABLE_PROJECTS, contentValues, "_id = ?", new String[]{String.valueOf(projectId)});
    }

    public long removeProjects(long[] projectIds) {
        SQLiteDatabase database = getWritableDatabase();
        // Each id is bound as its own placeholder rather than written into the SQL. The method
        // returns the number of rows deleted.
        return database.delete(TABLE_PROJECTS, "_id IN (" + getInClause(projectIds.length) + ")", getStringIds(projectIds));
    }

    /**
     * Builds one placeholder per id. For example, size 3 gives "?, ?, ?".
     */
    private String getInClause(int size) {
        StringBuilder stringBuilder = new StringBuilder("");
        for (int index = 0; index < size; index++) {
            if (index > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("?");
        }
        return stringBuilder.toString();
    }

    /**
     * Converts the ids to bind arguments in the same order as the placeholders. For example, {5,
     * 12} becomes {"5", "12"}.
     */
    private String[] getStringIds(long[] projectIds) {
        String[] stringIds = new String[projectIds.length];
        for (int index = 0; index < projectIds.length; index++) {
            stringIds[index] = String.valueOf(projectIds[index]);
        }
        return stringIds;
    }

    private boolean showTutorial()
    {
        // When the preference has never been set, the tutorial is shown if the application has
        // one.
        return MainApplication.hasTutorial() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsFragment.KEY_PREF_TUTORIAL, true);
    }
}
