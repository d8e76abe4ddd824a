/*
 * Maps DraftEntity objects to rows of the DRAFT_ENTITY table and back for greenDAO. Four
 * numberings must agree: the Properties ordinals, the CREATE TABLE column order, the 1-based bind
 * indexes and the cursor offsets. Property n is bind index n+1 and cursor column offset+n. Drafts
 * are keyed by a String id that the caller supplies; SQLite's rowid is not the key.
 */
package com.jalvetec.business.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.jalvetec.business.data.DraftEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "DRAFT_ENTITY", in the form greenDAO's generator writes it. */
public class DraftEntityDao extends AbstractDao<DraftEntity, String> {
    public static final String TABLENAME = "DRAFT_ENTITY";

    public static class Properties {
        /**
         * Ordinal 0 with primary key true marks ID as the key column, matching TEXT PRIMARY KEY in
         * createTable.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property TemplateJsonPath = new Property(2, String.class, "templateJsonPath", false, "TEMPLATE_JSON_PATH");
        public final static Property ThumbnailUrl = new Property(3, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        public final static Property TemplateId = new Property(4, String.class, "templateId", false, "TEMPLATE_ID");
        public final static Property StyleId = new Property(5, int.class, "styleId", false, "STYLE_ID");
        /**
         * Stored as INTEGER 0 or 1, since SQLite has no boolean type.
         */
        public final static Property IsFromTemplate = new Property(6, boolean.class, "isFromTemplate", false, "IS_FROM_TEMPLATE");
        public final static Property Time = new Property(7, long.class, "time", false, "TIME");
        public final static Property Date = new Property(8, long.class, "date", false, "DATE");
    }

    public DraftEntityDao(DaoConfig config) {
        super(config);
    }

    public DraftEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists. With
        // false, it throws if the table exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"DRAFT_ENTITY\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," +
                "\"TITLE\" TEXT," +
                "\"TEMPLATE_JSON_PATH\" TEXT," +
                "\"THUMBNAIL_URL\" TEXT," +
                "\"TEMPLATE_ID\" TEXT," +
                "\"STYLE_ID\" INTEGER NOT NULL ," +
                "\"IS_FROM_TEMPLATE\" INTEGER NOT NULL ," +
                "\"TIME\" INTEGER NOT NULL ," +
                "\"DATE\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DRAFT_ENTITY\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DraftEntity entity) {
        // Clearing comes first because the statement is reused and a null field is skipped below.
        // Without clearBindings, a skipped slot would keep the previous entity's value instead of
        // NULL.
        stmt.clearBindings();
        bindString(stmt, 1, entity.getId());
        bindString(stmt, 2, entity.getTitle());
        bindString(stmt, 3, entity.getTemplateJsonPath());
        bindString(stmt, 4, entity.getThumbnailUrl());
        bindString(stmt, 5, entity.getTemplateId());
        // Primitive fields are always bound, so STYLE_ID, IS_FROM_TEMPLATE, TIME and DATE meet
        // their NOT NULL constraints.
        stmt.bindLong(6, entity.getStyleId());
        stmt.bindLong(7, entity.isFromTemplate() ? 1L : 0L);
        stmt.bindLong(8, entity.getTime());
        stmt.bindLong(9, entity.getDate());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DraftEntity entity) {
        stmt.clearBindings();
        // The array order must follow bind indexes 1 to 5, because texts[i] binds to i + 1. For
        // example, templateId at array index 4 binds to slot 5.
        String[] texts = {entity.getId(), entity.getTitle(), entity.getTemplateJsonPath(), entity.getThumbnailUrl(),
                entity.getTemplateId()};
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                stmt.bindString(i + 1, texts[i]);
            }
        }
        stmt.bindLong(6, entity.getStyleId());
        stmt.bindLong(7, entity.isFromTemplate() ? 1L : 0L);
        stmt.bindLong(8, entity.getTime());
        stmt.bindLong(9, entity.getDate());
    }

    /**
     * Leaves the slot unbound when the value is null, which after clearBindings stores NULL.
     */
    private static void bindString(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the ID column at offset, read as null when that column is NULL.
        return cursor.isNull(offset) ? null : cursor.getString(offset);
    }

    @Override
    public DraftEntity readEntity(Cursor cursor, int offset) {
        DraftEntity entity = new DraftEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DraftEntity entity, int offset) {
        // Each text column maps NULL to null, while primitive columns are read directly.
        entity.setId(cursor.isNull(offset) ? null : cursor.getString(offset));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTemplateJsonPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThumbnailUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTemplateId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStyleId(cursor.getInt(offset + 5));
        // Any non-zero value reads as true, matching the 1 or 0 that bindValues writes.
        entity.setFromTemplate(cursor.getShort(offset + 6) != 0);
        entity.setTime(cursor.getLong(offset + 7));
        entity.setDate(cursor.getLong(offset + 8));
    }

    @Override
    protected final String updateKeyAfterInsert(DraftEntity entity, long rowId) {
        // The String key does not come from rowId; the id set before the insert is returned as it
        // is.
        return entity.getId();
    }

    @Override
    public String getKey(DraftEntity entity) {
        // A null entity yields a null key rather than a NullPointerException.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(DraftEntity entity) {
        // Unlike getKey, this method needs a non-null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
