/*
 * Broad kinds of a value: null, text, number or anything else.
 */
package JaldeFen;

public enum ValueKind {
    NULL, STRING, NUMBER, OTHER
}
