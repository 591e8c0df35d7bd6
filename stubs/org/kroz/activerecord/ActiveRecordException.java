/*
 * A small replacement for the unavailable org.kroz.activerecord ORM, written for this app from
 * its callers. ActiveRecordException is the checked exception that every failed open, query,
 * save or delete is reported with.
 */
package org.kroz.activerecord;

public class ActiveRecordException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActiveRecordException(String message) {
        super(message);
    }

    public ActiveRecordException(String message, Throwable cause) {
        super(message, cause);
    }
}
