/*
 * An ArrayList of Boolean values, adding nothing but the type name.
 */
package JaldeFen;

import java.util.ArrayList;

class BooleanList extends ArrayList<Boolean> {
}
