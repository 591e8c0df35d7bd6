/*
 * A small replacement for the unavailable org.kroz.activerecord ORM, written for this app from
 * its callers. ActiveRecordBase is both the open database that open() returns (newEntity,
 * findByID, find, findAll, delete) and the base class of the stored entities (_id, getID, save,
 * delete). Entities that newEntity and the finds return are bound to their database, so save()
 * and delete() work on them. Entity classes need a public no-arg constructor.
 */
package org.kroz.activerecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class ActiveRecordBase {

    /** The row id; 0 until the entity is first saved. */
    protected long _id;

    private Database database;

    /** What open() returns: a database with no stored fields of its own. */
    private static final class OpenDatabase extends ActiveRecordBase {
    }

    /**
     * Opens the database registered under name by Database.setBuilder.
     */
    public static ActiveRecordBase open(Context context, String name, int version) throws ActiveRecordException {
        ActiveRecordBase result = new OpenDatabase();
        result.database = Database.open(context, name, version);
        return result;
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public void close() {
        if (database != null)
            database.close();
    }

    public long getID() {
        return _id;
    }

    /**
     * A new, unsaved entity bound to this database.
     */
    public <T extends ActiveRecordBase> T newEntity(Class<T> type) throws ActiveRecordException {
        Database db = database();
        db.tableOf(type);
        T entity = instantiate(type);
        ((ActiveRecordBase) entity).database = db;
        return entity;
    }

    /**
     * The entity with this row id, or null when no row has it.
     */
    public <T extends ActiveRecordBase> T findByID(Class<T> type, long id) throws ActiveRecordException {
        List<T> list = find(type, false, Database.ID_COLUMN + " = ?", new String[] {String.valueOf(id)},
                null, null, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The entities matching where (null for all); the list is an ArrayList.
     */
    public <T extends ActiveRecordBase> List<T> find(Class<T> type, String where, String[] args) throws ActiveRecordException {
        return find(type, false, where, args, null, null, null, null);
    }

    /**
     * As SQLiteDatabase.query; null or "" leaves out where, groupBy, having, orderBy and limit.
     * The list is an ArrayList.
     */
    public <T extends ActiveRecordBase> List<T> find(Class<T> type, boolean distinct, String where, String[] args,
            String groupBy, String having, String orderBy, String limit) throws ActiveRecordException {
        Database db = database();
        String table = db.tableOf(type);
        Field[] fields = Database.fieldsOf(type);
        ArrayList<T> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.db().query(distinct, table, null, emptyToNull(where), args, emptyToNull(groupBy),
                    emptyToNull(having), emptyToNull(orderBy), emptyToNull(limit));
            int idIndex = cursor.getColumnIndexOrThrow(Database.ID_COLUMN);
            int[] indexes = new int[fields.length];
            for (int i = 0; i < fields.length; i++)
                indexes[i] = cursor.getColumnIndex(Database.columnName(fields[i].getName()));
            while (cursor.moveToNext()) {
                T entity = instantiate(type);
                ((ActiveRecordBase) entity).database = db;
                entity._id = cursor.getLong(idIndex);
                for (int i = 0; i < fields.length; i++) {
                    if (indexes[i] >= 0)
                        readField(entity, fields[i], cursor, indexes[i]);
                }
                result.add(entity);
            }
        } catch (RuntimeException e) {
            throw new ActiveRecordException("find " + table + " failed: " + e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    public <T extends ActiveRecordBase> List<T> findAll(Class<T> type) throws ActiveRecordException {
        return find(type, false, null, null, null, null, null, null);
    }

    /**
     * Deletes the rows matching where (null for all) and returns how many were deleted.
     */
    public int delete(Class<? extends ActiveRecordBase> type, String where, String[] args) throws ActiveRecordException {
        Database db = database();
        String table = db.tableOf(type);
        try {
            return db.db().delete(table, emptyToNull(where), args);
        } catch (RuntimeException e) {
            throw new ActiveRecordException("delete from " + table + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Inserts a new entity (its _id is set afterwards) or updates the row with its _id.
     */
    public synchronized void save() throws ActiveRecordException {
        Database db = database();
        String table = db.tableOf(getClass());
        ContentValues values = new ContentValues();
        for (Field field : Database.fieldsOf(getClass()))
            writeField(values, field);
        try {
            SQLiteDatabase sqlite = db.db();
            if (_id > 0) {
                int count = sqlite.update(table, values, Database.ID_COLUMN + " = ?", new String[] {String.valueOf(_id)});
                if (count > 0)
                    return;
                // No row has this id any more: store it again under the same id.
                values.put(Database.ID_COLUMN, _id);
            }
            _id = sqlite.insertOrThrow(table, null, values);
        } catch (RuntimeException e) {
            throw new ActiveRecordException("save to " + table + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes this entity's row; returns whether there was one. The entity counts as new again.
     */
    public synchronized boolean delete() throws ActiveRecordException {
        Database db = database();
        String table = db.tableOf(getClass());
        if (_id <= 0)
            return false;
        try {
            int count = db.db().delete(table, Database.ID_COLUMN + " = ?", new String[] {String.valueOf(_id)});
            _id = 0;
            return count > 0;
        } catch (RuntimeException e) {
            throw new ActiveRecordException("delete from " + table + " failed: " + e.getMessage(), e);
        }
    }

    private Database database() throws ActiveRecordException {
        if (database == null)
            throw new ActiveRecordException(getClass().getName() + " is not bound to a database");
        return database;
    }

    private static <T> T instantiate(Class<T> type) throws ActiveRecordException {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ActiveRecordException("cannot create " + type.getName()
                    + " (it needs a public no-arg constructor): " + e, e);
        }
    }

    private static void readField(Object entity, Field field, Cursor cursor, int index) throws ActiveRecordException {
        try {
            Class<?> t = field.getType();
            if (t == long.class)
                field.setLong(entity, cursor.getLong(index));
            else if (t == int.class)
                field.setInt(entity, cursor.getInt(index));
            else
                field.set(entity, cursor.isNull(index) ? null : cursor.getString(index));
        } catch (IllegalAccessException e) {
            throw new ActiveRecordException("cannot set " + field.getName() + ": " + e.getMessage(), e);
        }
    }

    private void writeField(ContentValues values, Field field) throws ActiveRecordException {
        String column = Database.columnName(field.getName());
        try {
            Class<?> t = field.getType();
            if (t == long.class)
                values.put(column, field.getLong(this));
            else if (t == int.class)
                values.put(column, field.getInt(this));
            else
                values.put(column, (String) field.get(this));
        } catch (IllegalAccessException e) {
            throw new ActiveRecordException("cannot read " + field.getName() + ": " + e.getMessage(), e);
        }
    }

    private static String emptyToNull(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }
}
