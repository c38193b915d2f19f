/*
 * Holds two fixed int constants, helpText and titleText, for static reference.
 */
package app.db;

public final class StringIds {
    public static final int helpText = 0x7f10010e;
    public static final int titleText = 0x7f10016c;
}
