package JaldeFen;

/**
 * All columns of one table, as in "d.*".
 */
public class StarColumnRef extends ColumnRef {
    public StarColumnRef(String table) {
        // The name becomes "<table>.*", for example "d.*", with no alias and no value.
        super(table + ".*", null, null);
    }
}
