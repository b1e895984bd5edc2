/*
 * A list of PackStream entries with no members beyond those of ArrayList.
 */
package JaldeFen;

import java.util.ArrayList;

class PackStreamList extends ArrayList<PackStream> {
}
