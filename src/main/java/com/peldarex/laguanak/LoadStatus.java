/*
 * The states a playlist passes through while being loaded, expanded and saved, including the
 * failure and cancel outcomes.
 */
package com.peldarex.laguanak;

/**
 * Status of the playlist manager, kept in its preferences and sent with its error broadcasts.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
