/*
 * A list of boxed Long values with no members beyond those of ArrayList.
 */
package JaldeFen;

import java.util.ArrayList;

class LongList extends ArrayList<Long> {
}
