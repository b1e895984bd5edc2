/*
 * An ArrayList of ColumnRef items, adding nothing but the type name.
 */
package JaldeFen;

import java.util.ArrayList;

public class ColumnList extends ArrayList<ColumnRef> {
}
