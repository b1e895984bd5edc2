/*
 * An ArrayList of ArchiveEntry items, adding nothing but the type name.
 */
package JaldeFen;

import java.util.ArrayList;

class EntryList extends ArrayList<ArchiveEntry> {
}
