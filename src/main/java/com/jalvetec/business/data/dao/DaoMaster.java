/*
 * Opens the DRAFT_ENTITY schema through greenDAO. The master wraps a database, registers
 * DraftEntityDao's config, and hands out DaoSessions built from that config map. OpenHelper
 * creates the table when the database is first made. Creating and dropping the table go through
 * DraftEntityDao's static helpers.
 */
package com.jalvetec.business.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** The schema's entry point, in the form greenDAO's generator writes it. */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper as the database version, so raising this number makes SQLite treat
     * the existing database as needing an upgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        DraftEntityDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        DraftEntityDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // This registration must happen before newSession, which looks up this DAO's config in
        // daoConfigMap.
        registerDaoClass(DraftEntityDao.class);
    }

    /**
     * The Session scope caches entities by key within one session.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates the tables when the database is created. */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false is used because on a fresh database the table cannot exist yet.
            createAllTables(db, false);
        }
    }
}
