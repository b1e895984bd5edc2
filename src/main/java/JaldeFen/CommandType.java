/*
 * The command kinds a statement can have, with OTHER for the rest.
 */
package JaldeFen;

public enum CommandType {
    SELECT, INSERT, UPDATE, DELETE, OTHER
}
