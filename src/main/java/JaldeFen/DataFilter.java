package JaldeFen;

/**
 * A filter the caller attaches to a DataSource.
 */
public interface DataFilter {
}
