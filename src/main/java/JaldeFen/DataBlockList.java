/*
 * An ArrayList of byte arrays, adding nothing but the type name.
 */
package JaldeFen;

import java.util.ArrayList;

class DataBlockList extends ArrayList<byte[]> {
}
