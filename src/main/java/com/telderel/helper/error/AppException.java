/*
 * Checked exception type with an optional detail message and no cause.
 */
package com.telderel.helper.error;

public class AppException extends Exception {
    public AppException() {
    }

    public AppException(String detailMessage) {
        super(detailMessage);
    }
}
