/*
 * Opens an SQLCipher-encrypted ORMLite database with ResponseWrapper and LoginRequest tables,
 * using the password PasswordCrypto stores. The constructor loads the native libraries and opens
 * the database with that password. When no password can be obtained, it deletes both the database
 * file and the stored password and opens again, so a fresh password and empty tables replace
 * unreadable ones. When the first open succeeds, it then trims the ResponseWrapper table to the
 * configured cache size. DAOs are created lazily, shared between calls and dropped on close.
 */
package com.valraren.smile.smile2go;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.cipher.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.valraren.smile.smile2go.model.LoginRequest;
import com.valraren.smile.smile2go.model.ResponseWrapper;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private String TAG = getClass().getName();
    private RuntimeExceptionDao<ResponseWrapper, Integer> mResponseWrapperDao = null;
    private RuntimeExceptionDao<LoginRequest, Integer> mLoginRequestDao = null;
    private static final String DATABASE_NAME ="BrowserDB.sqlite";
    private static final int DATABASE_VERSION = 1;
    private Context mContext;

    public DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        // The SQLCipher native libraries must be loaded before any of the database calls below.
        SQLiteDatabase.loadLibs(context);
        mContext = context;
        try {
            SQLiteDatabase db = findOrCreateDatabase();
            // A null result means the password lookup failed; the size check below runs only when
            // this first open returned a database.
            if (db == null) {
                deleteDatabase();
                findOrCreateDatabase();
            }
            if (db != null) {
                ensureDatabaseSizeLimit(db, Config.getCacheSizeLimitInMB());
            }
        } catch (Exception e) {
            CustCrashlytics.logException(e); e.printStackTrace();
        }
    }

    public SQLiteDatabase findOrCreateDatabase() {
        // An empty password stands for a failed lookup, and no open is attempted with it.
        String password = findOrCreateDatabaseKey();
        SQLiteDatabase database = null;
        if (!(password.equals(""))){
            database = this.getWritableDatabase(password);
        }
        return database;
    }

    private void deleteDatabase() {
        // Removing the stored password as well makes the next lookup generate a new one, while the
        // AES key kept by PasswordCrypto stays.
        mContext.deleteDatabase(DATABASE_NAME);
        deleteDatabaseKey();
    }

    private void deleteDatabaseKey() {
        PasswordCrypto.deletePassword(mContext);
    }

    public String findOrCreateDatabaseKey() {
        String password = "";
        // Any failure while reading the key or decrypting the password is logged and leaves the
        // empty string, which findOrCreateDatabase treats as failure.
        try {
            password = PasswordCrypto.getPassword(mContext, PasswordCrypto.getKey(mContext));
        } catch (Exception e) { CustCrashlytics.logException(e); e.printStackTrace();
        }
        Log.i(TAG, "password");
        return password;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            // A failure here is rethrown unchecked, so the open fails instead of leaving a
            // database without its tables.
            TableUtils.createTable(connectionSource, ResponseWrapper.class);
            TableUtils.createTable(connectionSource, LoginRequest.class);
        } catch (SQLException e){
            CustCrashlytics.logException(e);
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    public void clearTables(){
        try {
            Log.i(DatabaseHelper.class.getName(), "clearTables");
            // Rows are deleted but the table definitions stay.
            TableUtils.clearTable(this.getConnectionSource(), ResponseWrapper.class);
            TableUtils.clearTable(this.getConnectionSource(), LoginRequest.class);
        } catch (SQLException e){
            CustCrashlytics.logException(e); Log.e(DatabaseHelper.class.getName(), "Can't clear tables", e); throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // The true flag ignores errors such as a missing table; all cached rows are lost on
            // any version change before onCreate rebuilds the schema.
            TableUtils.dropTable(connectionSource, ResponseWrapper.class, true);
            TableUtils.dropTable(connectionSource, LoginRequest.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e){
            CustCrashlytics.logException(e); Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e); throw new RuntimeException(e);
        }
    }

    public RuntimeExceptionDao<ResponseWrapper, Integer> getResponseWrapperDao() {
        // Created on first use and reused until close clears it.
        if (mResponseWrapperDao == null) {
            mResponseWrapperDao = getRuntimeExceptionDao(ResponseWrapper.class);
        }
        return mResponseWrapperDao;
    }

    public RuntimeExceptionDao<LoginRequest, Integer> getLoginRequestDao() {
        if (mLoginRequestDao == null) {
            mLoginRequestDao = getRuntimeExceptionDao(LoginRequest.class);
        }
        return mLoginRequestDao;
    }
    @Override
    public void close() {
        super.close();
        // Clearing the cached DAOs makes the getters create fresh ones after a reopen.
        mResponseWrapperDao = null;
        mLoginRequestDao = null;
    }

    @Override
    protected String getPassword() {
        // Every open the base class makes itself uses the same stored password as
        // findOrCreateDatabase.
        return findOrCreateDatabaseKey();
    }

    private void ensureDatabaseSizeLimit(SQLiteDatabase database, double limitInMB){
        try {
            // Vacuuming first makes the measured file size reflect live data rather than freed
            // pages.
            compressDatabase(database);
            double dbSizeMB = getDatabaseSizeInMB(database);
            // A zero size, as for a missing file, or a negative limit skips trimming.
            if (dbSizeMB > 0 && limitInMB >= 0 && dbSizeMB > limitInMB){
                // want to be below limit but also want to keep some records
                double keepPart = 0.8 * (limitInMB / dbSizeMB);
                RuntimeExceptionDao<ResponseWrapper, Integer> resWrapperEntriesDao = getResponseWrapperDao();
                long colSizeLong = resWrapperEntriesDao.countOf();
                if (colSizeLong > 0) {
                    // Example: a 10 MB file with a 5 MB limit gives keepPart 0.8 × 0.5 = 0.4, so
                    // of 1000 rows 400 are kept and the 600 with the oldest colLastUpdateTime are
                    // deleted.
                    long toBeKeptAmount = (long)(colSizeLong * keepPart);
                    if (toBeKeptAmount > 0){
                        // delete the oldest records, keep the newest ones
                        QueryBuilder<ResponseWrapper, Integer> qBuilder = resWrapperEntriesDao.queryBuilder().orderBy("colLastUpdateTime", true).limit(colSizeLong - toBeKeptAmount);
                        List<ResponseWrapper> requestList = qBuilder.query();
                        resWrapperEntriesDao.delete(requestList);
                    }
                    else {
                        // When the kept share rounds down to zero, e.g. 1 row × 0.4, the whole
                        // table is cleared instead.
                        TableUtils.clearTable(this.getConnectionSource(), ResponseWrapper.class);
                    }
                }
                // Deleting rows alone does not shrink the file; this second vacuum does.
                compressDatabase(database);
            }
        }
        catch (SQLException e) {
            CustCrashlytics.logException(e); e.printStackTrace();
        }
    }

    private double getDatabaseSizeInMB(SQLiteDatabase database){
        File f = new File(database.getPath());
        long sizeInBytes = f.length();
        // Decimal megabytes: 2,500,000 bytes give 2.5.
        return (sizeInBytes * 1.0) * 0.000001;
    }

    private void compressDatabase(SQLiteDatabase database){
        // VACUUM rebuilds the database file without its unused pages.
        database.execSQL("VACUUM");
    }
}
