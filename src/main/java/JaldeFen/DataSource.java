package JaldeFen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A connection to a HarperDB server's operations API. Properties are "Name=Value" pairs joined by
 * ';': User, Password, TypeDetectionScheme (None or RowScan), FlattenObjects, FlattenArrays.
 */
public class DataSource {
   private String url;
   private LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
   private List<DataFilter> filters = new ArrayList<DataFilter>();
   private TempStore tempStore = new TempStore();
   private HttpClient client;
   private ObjectMapper mapper = new ObjectMapper();

   public DataSource(String url, String dataSourceProperties) {
      this.url = url;
      if (dataSourceProperties != null) {
         // There is no quoting, so a value cannot itself contain ';'.
         for (String pair : dataSourceProperties.split(";")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pieces with no '=' or no name; a repeated name keeps its last value.
            if (eq > 0)
               properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
         }
      }
   }

   /**
    * Connects and checks the user with a user_info operation.
    */
   public void open() throws Exception {
      // The request goes out at once, so wrong credentials or an unreachable URL fail here rather
      // than on the first query.
      client = HttpClient.newHttpClient();
      send("{\"operation\":\"user_info\"}");
   }

   public void close() {
      // Afterwards send throws "not open" until open runs again.
      client = null;
   }

   public void addFilter(DataFilter filter) {
      filters.add(filter);
   }

   public LinkedHashMap<String, String> getProperties() {
      return properties;
   }

   public TempStore getTempStore() {
      return tempStore;
   }

   /**
    * Posts one operation and gives back the response body; a refused operation ends in a
    * HarperDbException with the HTTP status as its code and the server's error as its message.
    */
   public String send(String operation) throws HarperDbException {
      if (client == null)
         throw new HarperDbException("", "The connection is not open.");
      // A missing User or Password becomes empty, so ":" is still sent. User=admin and Password=pw
      // give "admin:pw" before Base64.
      String auth = properties.getOrDefault("User", "") + ":" + properties.getOrDefault("Password", "");
      HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/json")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString(operation))
            .build();
      HttpResponse<String> response;
      try {
         response = client.send(request, HttpResponse.BodyHandlers.ofString());
      } catch (Exception e) {
         throw new HarperDbException("", "Unable to reach " + url + ": " + ErrorUtil.describe(e), e);
      }
      // Only status 400 and above counts as refused; redirects are not followed, so their bodies
      // come back as results.
      if (response.statusCode() >= 400) {
         String message = response.body();
         try {
            // Uses the JSON error field when there is one. If the body is not JSON or lacks that
            // field, the raw body stays the message.
            message = mapper.readTree(message).path("error").asText(message);
         } catch (Exception e) {
         }
         throw new HarperDbException(String.valueOf(response.statusCode()), message);
      }
      return response.body();
   }

   /**
    * Describes the statement's table, keyed by its lower-case name; a temp table (name#TEMP) is
    * not on the server and is left out. Whatever TypeDetectionScheme says, each column takes its
    * type from the first value the table's rows hold, VARCHAR when none does; RowScan only makes
    * the statement refuse write values of another type.
    */
   public Hashtable<String, TableSchema> getTableSchemas(SqlStatement statement) throws Exception {
      Hashtable<String, TableSchema> tables = new Hashtable<String, TableSchema>();
      TableRef table = statement.getTable();
      // Returns an empty map without any request when there is no table or the name holds '#'.
      if (table == null || table.getName().contains("#"))
         return tables;

      ObjectNode op = mapper.createObjectNode();
      op.put("operation", "describe_table");
      op.put("schema", table.getSchema());
      op.put("table", table.getName());
      JsonNode described = mapper.readTree(send(op.toString()));
      String hash = described.path("hash_attribute").asText();

      LinkedHashMap<String, Integer> types = new LinkedHashMap<String, Integer>();
      // Every attribute starts as VARCHAR, so a column no row fills keeps that type.
      for (JsonNode attribute : described.path("attributes"))
         types.put(attribute.path("attribute").asText(), Types.VARCHAR);

      // Reuses the node: schema and table stay set, and operation is replaced.
      op.put("operation", "search_by_value");
      op.put("search_attribute", hash);
      // A '*' search on the hash attribute fetches every row, so typing costs a full table read.
      op.put("search_value", "*");
      op.putArray("get_attributes").add("*");
      ArrayList<String> typed = new ArrayList<String>();
      for (JsonNode row : mapper.readTree(send(op.toString()))) {
         for (String column : types.keySet()) {
            JsonNode value = row.path(column);
            // The first non-null value fixes the type. For the values null, 3, "x", the column
            // becomes BIGINT.
            if (typed.contains(column) || value.isMissingNode() || value.isNull())
               continue;
            // Jackson reads 3.0 as a double, so it gives DOUBLE, not BIGINT.
            types.put(column, value.isIntegralNumber() ? Types.BIGINT : value.isNumber() ? Types.DOUBLE : value.isBoolean() ? Types.BOOLEAN : Types.VARCHAR);
            typed.add(column);
         }
      }

      TableSchema schema = new TableSchema(table.getName(), hash);
      for (String column : types.keySet())
         schema.addColumn(new ColumnMeta(column, types.get(column), 255));
      // Keyed in lower case, so lookups must lower-case the name too.
      tables.put(table.getName().toLowerCase(), schema);
      return tables;
   }
}
