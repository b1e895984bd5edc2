/*
 * A list of boxed Integer values with no members beyond those of ArrayList.
 */
package JaldeFen;

import java.util.ArrayList;

class IntList extends ArrayList<Integer> {
}
