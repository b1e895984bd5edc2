package JaldeFen;

/**
 * Makes a DataSource for a name, driver, URL and properties; registered by the caller.
 */
public interface DataSourceDriver {
   /**
    * Any exception may come out, so callers handle Exception.
    */
   DataSource createDataSource(String name, String driver, String dataSourceUrl, String dataSourceProperties) throws Exception;
}
