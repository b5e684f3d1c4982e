/*
 * Copies a prebuilt SQLite database from the app's assets to disk and opens it, either in the
 * app's internal database folder or in a package-named folder on external storage. The constructor
 * computes the location into the static DB_PATH and DB_NAME, then calls openDataBase. That calls
 * createDataBase, which test-opens the file with checkDataBase; if that fails, it creates the
 * directory and an empty file and copies the asset over it. The opened handle is cached in
 * database until close clears it, after which reopenDataBase opens it again. getInstance hands out
 * one shared helper. Every constructor call overwrites the static path fields, so all instances
 * use the last computed path.
 */
package ru.dalnoto.myrecipes;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.dalnoto.myrecipes.abstracts.MyClass;

public class ExternalDbOpenHelper extends SQLiteOpenHelper {
    private static final String CLASS_NAME = "ExternalDbOpenHelper";
    /**
     * Created once by getInstance and never reset, so only the arguments of the first call matter.
     */
    private static ExternalDbOpenHelper sInstance;
    /**
     * Static and always ending in "/", so getDatabaseFullPath can append DB_NAME directly; each
     * constructor call replaces it for every instance.
     */
    private static String DB_PATH;
    private static String DB_NAME;
    private final Context context;
    /**
     * Cached handle; null means "not opened yet", and openDataBase opens only in that state.
     */
    private SQLiteDatabase database;
    /**
     * True selects the external-storage path and a direct SQLiteDatabase.openDatabase instead of
     * getWritableDatabase.
     */
    private boolean isScardDB = false;

    public ExternalDbOpenHelper(Context context, String databaseName, int dbVer, boolean isScardDB) {
        super(context, databaseName, null, dbVer);
        Log.d(CLASS_NAME, "call ExternalDbOpenHelper " + "databaseName:" + databaseName + " dbVer:" + dbVer + " isScardDB:" + isScardDB);
        this.context = context;
        this.isScardDB = isScardDB;
        String packageName = context.getPackageName();
        // With isScardDB false the directory is the one SQLiteOpenHelper opens the database in,
        // context.getDatabasePath(databaseName), e.g. "/data/data/ru.dalnoto.myrecipes/databases/".
        DB_PATH = isScardDB ? getStorageDirectories() + "/" + packageName + "/" : context.getDatabasePath(databaseName).getParent() + "/";
        DB_NAME = databaseName;
        // Opening here means that constructing the helper already copies the asset if needed, and
        // a failed copy surfaces as an Error from the constructor.
        openDataBase();
    }

    public SQLiteDatabase getDb() {
        return database;
    }

    public void setDb(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Later calls return the existing helper even if they pass a different name, version or
     * storage choice.
     */
    public static synchronized ExternalDbOpenHelper getInstance(Context context, String databaseName, int dbVer, boolean isScardDB) {
        if (sInstance == null) {
            sInstance = new ExternalDbOpenHelper(context, databaseName, dbVer, isScardDB);
        }
        return sInstance;
    }

    public SQLiteDatabase reopenDataBase() {
        Log.d(CLASS_NAME, "call reopenDataBase");
        // A handle can be non-null yet closed; it must be set to null first because openDataBase
        // skips opening whenever database is non-null.
        if (database == null || database.isOpen() == false) {
            database = null;
            database = openDataBase();
        }
        return database;
    }

    /**
     * After creating or verifying the file, the internal database is opened by getWritableDatabase(),
     * which lets SQLiteOpenHelper track the version and call onCreate or onUpgrade; the one on
     * external storage, outside the helper's folder, is opened directly.
     */
    public SQLiteDatabase openDataBase() throws SQLException {
        Log.d(CLASS_NAME, "call openDataBase");

        String path = getDatabaseFullPath();
        if (database == null) {
            createDataBase();
            database = isScardDB ? SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE) : this.getWritableDatabase();
        }

        return database;
    }

    public void createDataBase() {
        Log.d(CLASS_NAME, "call createDataBase");
        // A file that exists but cannot be opened as SQLite counts as missing and is overwritten
        // by the asset copy.
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            createDatabaseFile();
            try {
                copyDataBase();
            } catch (IOException e) {
                Log.d(CLASS_NAME, "Copying error");
                // The checked IOException becomes an unchecked Error, which propagates through
                // openDataBase and the constructor.
                throw new Error("Error copying database!");
            }
        } else {
            Log.d(CLASS_NAME, "Database already exists");
        }
    }

    private void checkExistsDbDirectory() {
        Log.d(CLASS_NAME, "call checkExistsDbDirectory");

        File dbDirectory = new File(DB_PATH);
        if (!dbDirectory.exists()) {
            Log.d(CLASS_NAME, "Not exists directory " + DB_PATH + ".. Create it");
            // mkdirs also creates missing parent folders; a false result stops everything with an
            // Error.
            if (!dbDirectory.mkdirs())
                throw new Error("Error create DB directory on sdcard!");
        }

    }

    /**
     * Returns true only when the file was created by this call; createDataBase ignores the result,
     * and a failed create is only printed.
     */
    private boolean createDatabaseFile() {
        Log.d(CLASS_NAME, "call createDatabaseFile");
        boolean res = false;

        checkExistsDbDirectory();

        File dbFile = new File(getDatabaseFullPath());

        if (!dbFile.exists()) {
            try {
                dbFile.createNewFile();
                res = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    private boolean checkDataBase() {
        boolean dbExists = false;
        Log.d(CLASS_NAME, "call checkDataBase");
        SQLiteDatabase checkDb = null;
        try {
            // OPEN_READWRITE without CREATE_IF_NECESSARY makes a missing file throw instead of
            // silently creating an empty database.
            checkDb = SQLiteDatabase.openDatabase(getDatabaseFullPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLException e) {
            Log.d(CLASS_NAME, "Error while checking db. Message:" + e.getMessage());
        }
        if (checkDb != null)
            checkDb.close();

        // dbExists never changes, so the result is simply whether the test open succeeded.
        return (checkDb != null) ? true : dbExists;
    }

    private void copyDataBase() throws IOException {
        Log.d(CLASS_NAME, "call copyDataBase");
        // The asset must carry the same name as the database file.
        InputStream in = context.getAssets().open(DB_NAME);
        String outFileName = getDatabaseFullPath();
        // FileOutputStream truncates any existing file, so a broken database is fully replaced.
        OutputStream out = new FileOutputStream(outFileName);

        byte[] buffer = new byte[1024];
        int len;
        // Copies in 1024-byte chunks until read returns -1; a 3000-byte asset is written as 1024,
        // 1024 and 952 bytes.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.flush();
        out.close();
    }

    public void copyDatabaseToSdCard() {
        Log.d(CLASS_NAME, "call copyDatabaseToSdCard");
        File dbFile;
        File outFileName;
        try {
            dbFile = new File(getDatabaseFullPath());
            if (!dbFile.exists())
                return;

            InputStream in = new FileInputStream(dbFile);
            // The copy always goes to the root of primary external storage under DB_NAME, whatever
            // isScardDB is, replacing any file already there.
            outFileName = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/" + DB_NAME);
            outFileName.createNewFile();
            OutputStream out = new FileOutputStream(outFileName);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();

        } catch (FileNotFoundException ex) {
            System.out.println(ex.getMessage() + " in the specified directory.");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    @Override
    public synchronized void close() {
        Log.d(CLASS_NAME, "call close");
        // The own handle is closed and cleared before super.close so the next openDataBase or
        // reopenDataBase opens a fresh one.
        if (database != null) {
            database.close();
            database = null;
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(CLASS_NAME, "call onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(CLASS_NAME, "call onUpgrade " + "oldVersion:" + oldVersion + " newVersion:" + newVersion);
    }

    public String getDatabaseFullPath() {
        return DB_PATH + DB_NAME;
    }


    public static class Log {
        public static int d(String DEBUG_TAG, String text) {
            return MyClass.Log.d(DEBUG_TAG, text);
        }
    }

    public String getStorageDirectories() {
        // Uses the SECONDARY_STORAGE environment variable when it is set, otherwise the primary
        // external storage directory.
        return System.getenv("SECONDARY_STORAGE") == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : System.getenv("SECONDARY_STORAGE");
    }
}
