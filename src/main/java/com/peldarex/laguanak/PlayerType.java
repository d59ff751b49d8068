/*
 * Enum holding the one player type, STREAM.
 */
package com.peldarex.laguanak;

// How the player gets remote tracks; only streaming is offered
public enum PlayerType {
    STREAM
}
