/*
 * Wraps a database failure under the SqlError code, keeping a ContentValues set.
 */
package com.solnonia.vtlib.exception;

import android.content.ContentValues;

public class SqlException extends VtlibException {

    private final ContentValues values;

    public SqlException(ContentValues values, String message, Throwable e) {
        super(ErrorCode.SqlError, message, e);
        this.values = values;
    }

    /**
     * Appends a newline and the values' string form to the base message.
     */
    @Override
    public String getMessage() {
        return super.getMessage() + "\n" + values.toString();
    }
}
