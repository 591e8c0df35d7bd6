/*
 * A small replacement for the unavailable org.kroz.activerecord ORM, written for this app from
 * its callers. A DatabaseBuilder names one database file and lists the entity classes stored in
 * it (one table each); Database.setBuilder registers it under that name.
 */
package org.kroz.activerecord;

import java.util.ArrayList;
import java.util.List;

public class DatabaseBuilder {

    private final String name;
    private final List<Class<? extends ActiveRecordBase>> classes = new ArrayList<>();

    public DatabaseBuilder(String name) {
        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("database name is empty");
        this.name = name;
    }

    public synchronized void addClass(Class<? extends ActiveRecordBase> type) {
        if (type == null)
            throw new IllegalArgumentException("class is null");
        if (!classes.contains(type))
            classes.add(type);
    }

    String getName() {
        return name;
    }

    synchronized List<Class<? extends ActiveRecordBase>> getClasses() {
        return new ArrayList<>(classes);
    }
}
