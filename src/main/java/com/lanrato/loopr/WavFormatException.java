/*
 * Checked exception carrying the message of a WavInfo header check that failed.
 */
package com.lanrato.loopr;

public class WavFormatException extends Exception {
    public WavFormatException(String message) {
        super(message);
    }
}
