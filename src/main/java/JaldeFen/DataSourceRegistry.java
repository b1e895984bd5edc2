/*
 * Hands out one open DataSource for each driver, name and URL, creating it on first request
 * through the driver registered under that name and reusing it afterwards. A data source is cached
 * only after open succeeds, so after a failed open the next request tries again. closeAll closes
 * and removes every cached data source and then forgets all drivers, so registerDriver must run
 * again before new ones can be created.
 */
package JaldeFen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DataSourceRegistry {
   private Hashtable<String, DataSourceDriver> drivers = new Hashtable<String, DataSourceDriver>();
   private Hashtable<String, DataSource> dataSources = new Hashtable<String, DataSource>();
   private List<DataFilter> filters;

   public void registerDriver(String driverName, DataSourceDriver driver) {
      drivers.put(driverName, driver);
   }

   public DataSource getDataSource(String name, String driver, String dataSourceUrl, String dataSourceProperties, List<DataFilter> filters) throws HarperDbException {
      DataSource db = null;

      // dataSourceProperties and filters are not part of the key, so a later call with different
      // ones gets the cached instance unchanged.
      String key = buildKey(name, driver, dataSourceUrl);

      // Holding this lock across lookup, creation and open keeps two concurrent getDataSource
      // calls from each opening a data source for the same key.
      synchronized (dataSources) {
         if (dataSources.containsKey(key)) {
            db = dataSources.get(key);
         } else {
            db = createDataSource(name, driver, dataSourceUrl, dataSourceProperties, filters);

            if (db != null) {
               try {
                  db.open();
                  dataSources.put(key, db);
               } catch (Exception e) {
                  throw new HarperDbException(null, ErrorUtil.describe(e));
               }
            }
         }
      }

      return db;
   }

   public void closeAll() throws Exception {
      Enumeration<String> e = dataSources.keys();

      while (e.hasMoreElements()) {
         String key = e.nextElement();
         dataSources.remove(key).close();
      }

      drivers.clear();
   }

   private DataSource createDataSource(String name, String driver, String dataSourceUrl, String dataSourceProperties, List<DataFilter> filters) throws HarperDbException {
      DataSource db = null;
      DataSourceDriver dataSourceDriver;

      // An unregistered driver, or one whose createDataSource returns null, leaves db null and
      // reaches the exception below.
      if (drivers.containsKey(driver)) {
         dataSourceDriver = drivers.get(driver);

         try {
            db = dataSourceDriver.createDataSource(name, driver, dataSourceUrl, dataSourceProperties);

            if (filters != null) {

               for (DataFilter filter : filters) {
                  db.addFilter(filter);
               }
            }
         } catch (Exception e) {
            throw new HarperDbException(null, "Unable to create data source with driver '" + driver + "', " + StringUtil.getErrorMessage(e));
         }
      }

      if (db == null) {
         throw new HarperDbException(null, "Unable to load the driver '" + driver + "'. ");
      }

      return db;
   }

   /**
    * For example driver csv, name sales and URL data.csv give the key csv_sales_data.csv.
    */
   private static String buildKey(String dataSourceName, String dataSourceType, String dataSourceUrl) {
      return dataSourceType + "_" + dataSourceName + "_" + dataSourceUrl;
   }

}
