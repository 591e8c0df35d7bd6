/*
 * A small replacement for the unavailable org.kroz.activerecord ORM, written for this app from
 * its callers. Database keeps the registered builders (one per database name, so several
 * databases can be open at once) and one open SQLite file: a table per registered class, named
 * after the class, with "_id INTEGER PRIMARY KEY AUTOINCREMENT" and a column per public
 * non-static field (long, int or String) named in snake_case (bookingTime -> booking_time).
 * A version change drops the tables and creates them again.
 */
package org.kroz.activerecord;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Database {

    static final String ID_COLUMN = "_id";

    private static final Map<String, DatabaseBuilder> builders = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Field[]> fieldCache = new ConcurrentHashMap<>();

    private final String name;
    private final List<Class<? extends ActiveRecordBase>> classes;
    private final SQLiteOpenHelper helper;
    private final SQLiteDatabase db;

    /**
     * Registers the builder under its database name, replacing an earlier one of that name.
     */
    public static void setBuilder(DatabaseBuilder builder) {
        if (builder == null)
            throw new IllegalArgumentException("builder is null");
        builders.put(builder.getName(), builder);
    }

    private Database(Context context, String name, int version) throws ActiveRecordException {
        if (context == null)
            throw new ActiveRecordException("no context to open database " + name);
        DatabaseBuilder builder = builders.get(name);
        if (builder == null)
            throw new ActiveRecordException("no builder set for database " + name);
        this.name = name;
        this.classes = builder.getClasses();
        for (Class<? extends ActiveRecordBase> type : classes)
            fieldsOf(type);

        this.helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                dropTables(db);
                createTables(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                dropTables(db);
                createTables(db);
            }
        };
        try {
            this.db = helper.getWritableDatabase();
        } catch (RuntimeException e) {
            helper.close();
            throw new ActiveRecordException("cannot open database " + name + ": " + e.getMessage(), e);
        }
    }

    static Database open(Context context, String name, int version) throws ActiveRecordException {
        return new Database(context, name, version);
    }

    boolean isOpen() {
        return db.isOpen();
    }

    void close() {
        helper.close();
    }

    String getName() {
        return name;
    }

    /**
     * The open SQLite database, or an ActiveRecordException once it is closed.
     */
    SQLiteDatabase db() throws ActiveRecordException {
        if (!db.isOpen())
            throw new ActiveRecordException("database " + name + " is closed");
        return db;
    }

    /**
     * The table of a class registered with this database.
     */
    String tableOf(Class<?> type) throws ActiveRecordException {
        if (type == null || !classes.contains(type))
            throw new ActiveRecordException("class " + (type == null ? null : type.getName())
                    + " is not registered with database " + name);
        return type.getSimpleName();
    }

    private void createTables(SQLiteDatabase db) {
        for (Class<? extends ActiveRecordBase> type : classes) {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS ").append(type.getSimpleName())
                    .append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fieldCache.get(type)) {
                sql.append(", ").append(columnName(field.getName())).append(' ')
                        .append(field.getType() == String.class ? "TEXT" : "INTEGER");
            }
            sql.append(')');
            db.execSQL(sql.toString());
        }
    }

    private void dropTables(SQLiteDatabase db) {
        for (Class<? extends ActiveRecordBase> type : classes)
            db.execSQL("DROP TABLE IF EXISTS " + type.getSimpleName());
    }

    /**
     * The stored fields of an entity class: its public non-static fields (and those of its
     * superclasses below ActiveRecordBase), each a long, an int or a String.
     */
    static Field[] fieldsOf(Class<?> type) throws ActiveRecordException {
        Field[] fields = fieldCache.get(type);
        if (fields != null)
            return fields;
        List<Field> list = new ArrayList<>();
        for (Class<?> c = type; c != null && c != ActiveRecordBase.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)
                        || Modifier.isTransient(modifiers) || field.isSynthetic())
                    continue;
                Class<?> t = field.getType();
                if (t != long.class && t != int.class && t != String.class)
                    throw new ActiveRecordException("field " + type.getName() + "." + field.getName()
                            + " has unsupported type " + t.getName());
                list.add(field);
            }
        }
        fields = list.toArray(new Field[0]);
        fieldCache.put(type, fields);
        return fields;
    }

    /**
     * bookingTime -> booking_time, latE6 -> lat_e6.
     */
    static String columnName(String fieldName) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fieldName.length(); i++) {
            char ch = fieldName.charAt(i);
            if (Character.isUpperCase(ch)) {
                if (i > 0)
                    sb.append('_');
                sb.append(Character.toLowerCase(ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
