/*
 * Turns a parsed SELECT, INSERT, UPDATE or DELETE into a JSON request body, runs it through the
 * factory and turns the JSON response into result items. execute takes one of two paths: a
 * statement with a source query is a bulk write whose staged temp-store rows are sent as records
 * or hash values, and every other statement is rendered to SQL text and sent as an sql operation.
 * On both paths it adds JSONResponsePath and JSONResponseAttrName pairs to properties so response
 * values come back under names such as id and skipped_id. processResult then writes LastResultInfo
 * rows for bulk writes, one item for a SELECT, or an affected-rows item and an Id item for other
 * writes. bulkMode and hashColumn are instance state shared by execute, dropTempTable,
 * writeBulkResults and processResult, so they reflect the latest execute call.
 */
package JaldeFen;

import java.sql.Types;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class HarperDbStatement extends BaseStatement implements ResultProcessor, ExecutionListener {
    protected Vector<ResponseWriter> responseItems = new Vector<ResponseWriter>();

    /**
     * Name of the target table's hash column: the first staged column, in row order, that the
     * schema marks as hash column and that has a value; dropTempTable and writeBulkResults both
     * use it.
     */
    protected String hashColumn = null;

    /**
     * True while execute handles a statement with a source query; it decides whether the temp
     * table is released and how processResult reads the response.
     */
    private boolean bulkMode = false;

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public void execute(QueryRequest request) throws HarperDbException {
        prepare(request);
        // A bulk write that failed leaves its state behind, so each run starts out of bulk mode
        // and with the hash column of its own table.
        bulkMode = false;
        hashColumn = null;

        SqlStatement stmt = command.getStatement();
        Hashtable<String, TableSchema> tables;

        try {
            // The lookups below use the lowercased table name as key into these schemas.
            tables = connection.getTableSchemas(stmt);
        } catch (Exception e) {
            throw new DataConversionException("Get table schema failed, " + ErrorUtil.describe(e));
        }

        // For example FlattenObjects unset and FlattenArrays 2 give true; the flag only reaches
        // the SqlBuilder, since field responses below are added with flatten false.
        boolean flatten = StringUtil.toBoolean(properties.get("FlattenObjects"), false) || (StringUtil.toInt(properties.get("FlattenArrays"), 0) > 0);
        SqlBuilder sqlBuilder = new SqlBuilder(new SqlDialect(), tables, factory, flatten);
        // For Delete
        ResponseWriter delWriter = null;

        SqlStatement sql;
        String sqlWhereClause = "";
        TableRef targetTable = null;
        SqlQuery tempTable = null;

        // A SELECT with no explicit select list registers response mappings for every column of
        // every table, using properties itself as the response writer.
        if (this.command.getType() == CommandType.SELECT) {
            sql = this.command.getSelect();

            ColumnList cols = ((SqlQuery) sql).getSelectColumns();
            if (cols == null || cols.size() == 0) {
                addFieldResponses(properties, tables, null, null, false);
            }
        } else if (this.command.getType() == CommandType.INSERT) {
            // Bulk Mode
            if (this.command.getInsert().getSourceQuery() != null) {
                bulkMode = true;
                // A source query means the rows to write were staged in the temp store; tempTable
                // names that staged table, which the finally block below drops.
                tempTable = this.command.getInsert().getSourceQuery();
            }

            sql = command.getInsert();

            // Only non-bulk writes are checked here; bulk rows are type-checked value by value
            // while the request is built.
            if (!bulkMode) {
                //validate before processing
                validateRowTypes(sql, tables);
            }
        } else if (this.command.getType() == CommandType.UPDATE) {
            // Bulk Mode
            if (this.command.getUpdate().getSourceQuery() != null) {
                bulkMode = true;
                tempTable = this.command.getUpdate().getSourceQuery();
            }

            sql = command.getUpdate();

            if (!bulkMode) {
                //validate before processing
                validateRowTypes(sql, tables);
            }
        } else if (this.command.getType() == CommandType.DELETE) {
            // Bulk Mode
            if (this.command.getDelete().getSourceQuery() != null) {
                bulkMode = true;
                tempTable = this.command.getDelete().getSourceQuery();
            }

            sql = command.getDelete();
        } else {
            throw new DataConversionException("Only SELECT, INSERT, UPDATE, and DELETE queries are supported.");
        }

        if (bulkMode) {
            JsonBuilder json = new JsonBuilder();
            json.setArrayMode(true);
            json.setCompactArrays(true);
            json.setPrettyPrint(false);

            if (this.command.getType() == CommandType.UPDATE) {
                // Each JSONResponsePath pairs with the JSONResponseAttrName added after it, so
                // written hashes come back under id and skipped ones under skipped_id, the two
                // keys writeBulkResults counts.
                properties.add("JSONResponsePath", "/json/update_hashes");
                properties.add("JSONResponseAttrName", "id");
                properties.add("JSONResponsePath", "/json/skipped_hashes");
                properties.add("JSONResponseAttrName", "skipped_id");
                json.put("/json/operation", "update", JsonValueType.STRING);
            } else if (this.command.getType() == CommandType.DELETE) {
                properties.add("JSONResponsePath", "/json/deleted_hashes");
                properties.add("JSONResponseAttrName", "id");
                properties.add("JSONResponsePath", "/json/skipped_hashes");
                properties.add("JSONResponseAttrName", "skipped_id");
                json.put("/json/operation", "delete", JsonValueType.STRING);
                // Deletes collect each hash value sent as "id" in this writer; the response's
                // deleted_hashes and skipped_hashes are what writeBulkResults reports.
                delWriter = factory.createItem();
                delWriter.addColumn("*");
            } else {
                properties.add("JSONResponsePath", "/json/inserted_hashes");
                properties.add("JSONResponseAttrName", "id");
                properties.add("JSONResponsePath", "/json/skipped_hashes");
                properties.add("JSONResponseAttrName", "skipped_id");
                json.put("/json/operation", "insert", JsonValueType.STRING);
            }

            json.put("/json/schema", sql.getTable().getSchema(), JsonValueType.STRING);
            json.put("/json/table", sql.getTable().getName(), JsonValueType.STRING);

            try {
                // The target table's schema maps staged column names to JSON field names and SQL
                // column types.
                TableSchema tableSchema = tables.get(sql.getTableName().toLowerCase());
                RowIterator ri = connection.getTempStore().query(new TableRef(tempTable.getTableName()));
                // row counts staged rows from zero and is the array index in records[row] or
                // hash_values[row].
                int row = 0;

                for (; ri.next(); row++) {
                    for (String col : ri.getColumnNames()) {
                        int idx = ri.indexOf(col);

                        // A column with no value in this row is left out of that row's JSON
                        // entirely; only the text NULL, in a column the schema knows, becomes a
                        // JSON null.
                        if (ri.hasValue(idx)) {
                            // Values default to JSON strings; the switch below changes the type
                            // only when the text fits the column's SQL type.
                            int valType = JsonValueType.STRING;
                            String fieldName;

                            // resolve column name to json field name if necessary
                            if (tableSchema.hasColumn(col)) {
                                fieldName = tableSchema.getFieldName(col);
                                int colType = tableSchema.getColumnType(col);
                                String colVal = ri.getValue(idx);
                                // find non string column values
                                switch (colType) {
                                    // For numeric columns the text 42 is sent as the number 42,
                                    // while abc stays a string unless TypeDetectionScheme is
                                    // Rowscan in any letter case, which rejects it.
                                    case Types.BIGINT:
                                    case Types.DECIMAL:
                                    case Types.INTEGER:
                                    case Types.SMALLINT:
                                    case Types.FLOAT:
                                    case Types.DOUBLE:
                                        if (StringUtil.isEqual(colVal, "NULL")) {
                                            valType = JsonValueType.NULL;
                                        } else if (StringUtil.isNumeric(ri.getValue(idx))) {
                                            valType = JsonValueType.NUMBER;
                                        } else {
                                            if (StringUtil.equalsIgnoreCase(properties.get("TypeDetectionScheme"), "Rowscan"))
                                                throw new HarperDbException("InvalidStatement", "Write value is not of the expected type for the column. Please set TypeDetectionScheme property to None, or create a custom schema for the table, and retry the update.");
                                        }
                                        break;
                                    // Boolean columns accept true or false in any case, so TRUE
                                    // becomes a JSON boolean; other text follows the same Rowscan
                                    // rule as numbers.
                                    case Types.BOOLEAN:
                                        if (StringUtil.isEqual(colVal, "NULL")) {
                                            valType = JsonValueType.NULL;
                                        } else if (StringUtil.equalsIgnoreCase(ri.getValue(idx), "true") || StringUtil.equalsIgnoreCase(ri.getValue(idx), "false")) {
                                            valType = JsonValueType.BOOLEAN;
                                        } else {
                                            if (StringUtil.equalsIgnoreCase(properties.get("TypeDetectionScheme"), "Rowscan"))
                                                throw new HarperDbException("InvalidStatement", "Write value is not of the expected type for the column. Please set TypeDetectionScheme property to None, or create a custom schema for the table, and retry the update.");
                                        }
                                        break;
                                    case Types.DATE:
                                    case Types.TIME:
                                    case Types.TIMESTAMP:
                                        //validate for Date, Time ,Timestamp columns
                                        if (StringUtil.isEqual(colVal, "NULL")) {
                                            valType = JsonValueType.NULL;
                                        } else {
                                            // Any other value that does not parse as a date fails
                                            // the request, whatever TypeDetectionScheme says.
                                            try {
                                                // Parsing only validates, so a date that parses is
                                                // still sent as a JSON string.
                                                StringUtil.parseDate(ri.getValue(idx), null);
                                            } catch (DataConversionException dfe) {
                                                throw new HarperDbException("InvalidStatement", "Write value is not of the expected type for the column. Please set TypeDetectionScheme property to None, or create a custom schema for the table, and retry the update.");
                                            }
                                        }
                                        break;
                                    // Any other column type is sent as a string, or as a JSON null
                                    // when the text is NULL.
                                    default:
                                        if (StringUtil.isEqual(colVal, "NULL")) {
                                            valType = JsonValueType.NULL;
                                        }
                                }

                                // identify hash column if exists
                                if (StringUtil.isEmpty(hashColumn) && tableSchema.isHashColumn(col)) {
                                    hashColumn = col;
                                }
                            } else {
                                // Columns the schema does not know go out under their own name as
                                // strings.
                                fieldName = col;
                            }

                            // A delete sends only the hash column's value of each row, in
                            // hash_values, and ignores its other columns; inserts and updates send
                            // every valued column.
                            if (this.command.getType() == CommandType.DELETE) {
                                if (tableSchema.isHashColumn(col)) {
                                    String hashValue = ri.getValue(idx);

                                    json.put("/json/hash_values[" + row + "]", hashValue, valType);
                                    delWriter.add("id", hashValue);
                                }
                            } else {
                                // create json path-value using bulk_table column names
                                json.put("/json/records[" + row + "]" + "/" + fieldName, ri.getValue(idx), valType);
                            }
                        }
                    }
                }
                properties.set("requestdata", json.toString());
            } catch (Exception ex) {
                // Every failure in the loop, the type-check exceptions above included, is rethrown
                // with an empty first argument and only the original message.
                throw new HarperDbException("", ex.getMessage());
            } finally {
                // The temp table is released once its rows are serialised into requestdata, and
                // also when building the request fails.
                dropTempTable(tempTable);
            }

            properties.set("isbulkquery", "true");
        } else {
            String sqlText;

            try {
                sqlBuilder.build(sql);
                sqlText = sqlBuilder.getSql();
            } catch (Exception ex) {
                throw new DataConversionException("Error building SQL statement: " + ErrorUtil.describe(ex));
            }

            try {
                JsonBuilder json = new JsonBuilder();
                // Selects and non-bulk writes alike go out as one sql operation carrying the
                // rendered SQL text under /json/sql.
                json.put("/json/operation", "sql", JsonValueType.STRING);
                json.put("/json/sql", sqlText, JsonValueType.STRING);

                properties.set("requestdata", json.toString());
            } catch (Exception jsonEx) {
                throw new DataConversionException(jsonEx);
            }

            // The first element of inserted_hashes and of update_hashes both map to id, so a
            // single-row insert or update reports its hash as id either way; processResult copies
            // that into the Id attribute.
            properties.add("JSONResponsePath", "/json/inserted_hashes[0]");
            properties.add("JSONResponseAttrName", "id");

            properties.add("JSONResponsePath", "/json/update_hashes[0]");
            properties.add("JSONResponseAttrName", "id");
        }

        // This statement is passed as the ResultProcessor; bulkMode is cleared only after run
        // returns, so processResult still sees this request's value when run calls it.
        factory.run(new ResultFormatter(), properties, this);

        // reset bulk mode
        bulkMode = false;
    }

    /**
     * Registers response mappings in one of three cases: with no table and no column, every column
     * of every schema; with a table and a StarColumnRef, every column of that table; otherwise one
     * column, named by its schema field name, or by its own name if the schema lacks it, with a
     * column alias taking precedence over both.
     */
    protected void addFieldResponses(ResponseWriter response, Hashtable<String, TableSchema> tables, TableRef table, ColumnRef col, boolean flatten)
            throws HarperDbException {
        // Name and alias are lowercased to match how schemas are keyed in tables.
        String keyTableName = table == null ? null : table.getName().toLowerCase();
        String keyTableAlias = table == null ? null : table.getAlias().toLowerCase();

        if (keyTableName == null && col == null) {
            // add all columns, all tables
            Enumeration<String> enu = tables.keys();

            while (enu.hasMoreElements()) {
                TableSchema schema = tables.get(enu.nextElement());

                for (int y = 0; y < schema.getColumnCount(); y++) {
                    // keyTableAlias is always null in this branch, since it is set only when a
                    // table is given.
                    addColumnResponse(response, schema.getColumn(y), keyTableAlias, schema.getFieldName(y), flatten);
                }
            }
        } else if (keyTableName != null && col instanceof StarColumnRef) {
            // add all fields for the table
            TableSchema schema = tables.get(keyTableName);

            for (int i = 0; i < schema.getColumnCount(); i++) {
                addColumnResponse(response, schema.getColumn(i), (keyTableAlias == null) ? keyTableName : keyTableAlias, schema.getFieldName(i), flatten);
            }
        } else {
            // add the one column
            TableSchema schema = tables.get(keyTableName);
            ColumnMeta colMeta;
            String jsonField = null;

            if (schema.hasColumn(col.getName())) {
                jsonField = schema.getFieldName(schema.indexOf(col.getName()));
            } else {
                jsonField = col.getName();
            }

            // For example a column selected as total AS t registers t as its attribute name.
            if (col.hasAlias()) {
                jsonField = col.getAlias();
            }

            colMeta = schema.getColumn(col.getName());
            addColumnResponse(response, colMeta, (keyTableAlias == null) ? keyTableName : keyTableAlias, jsonField, flatten);
        }
    }

    /**
     * Picks the mapping for one column from its IsArray flag and other:xpath property: with an
     * xpath, arrays get a delimited path and other columns a plain one, both named columnName.
     * Without an xpath, arrays still register a delimited path, other columns are registered only
     * when flat is true, and in every other case nothing is added.
     */
    protected void addColumnResponse(ResponseWriter response, ColumnMeta col, String table, String columnName, boolean flat) throws HarperDbException {
        boolean isArray = StringUtil.toBoolean(col.getProperty("IsArray"), false);

        if (!StringUtil.isEmpty(col.getProperty("other:xpath"))) {
            if (isArray) {
                response.add("JSONDelimitedResponsePath", col.getProperty("other:xpath"));
                response.add("JSONDelimitedResponseAttrName", columnName);
            } else {
                response.add("JSONResponsePath", col.getProperty("other:xpath"));
                response.add("JSONResponseAttrName", columnName);
            }
        } else {
            if (isArray) {
                response.add("JSONDelimitedResponsePath", col.getProperty("other:xpath"));
                response.add("JSONDelimitedResponseAttrName", columnName);
            } else if (flat && StringUtil.isEmpty(col.getProperty("other:xpath"))) {
                // The path is the column name and the attribute the lowercased table.column, e.g.
                // table Orders and column Total give orders.total.
                String fullCol = (table + "." + columnName).toLowerCase();
                response.add("JSONResponsePath", columnName);
                response.add("JSONResponseAttrName", fullCol);
            }
        }
    }

    /**
     * Checks the values assigned by an insert or update against the target column types, but only
     * when TypeDetectionScheme is rowscan in any letter case; any other setting returns without
     * checking.
     */
    private void validateRowTypes(SqlStatement cmd, Hashtable<String, TableSchema> tables) throws HarperDbException {
        if (StringUtil.equalsIgnoreCase(properties.get("TypeDetectionScheme"), "rowscan")) {
            String tableName;
            ColumnList columns = cmd.getColumns();
            tableName = cmd.getTable().getName().toLowerCase();

            for (int i = 0; i < columns.size(); i++) {
                ColumnRef column = columns.get(i);
                // Columns without an assigned value are skipped.
                if (column.getAssignment().hasValue()) {
                    ColumnValue value = column.getAssignment().getValue();
                    int valueType = value.getType();
                    // VARCHAR stays the type when the schema lookup fails for any reason other
                    // than an unknown column.
                    int colType = Types.VARCHAR;
                    // get the target column type from schema
                    try {
                        colType = tables.get(tableName).getColumnType(column.getName());
                    } catch (HarperDbException e) {
                        // an unknown column is left for the server to report
                        if (StringUtil.contains(e.getMessage(), "Invalid column name", true)) {
                            return;
                        }
                    }
                    // A NULL value, like an unknown column, returns from the whole method, so no
                    // column after it is checked.
                    if (value.getKind() == ValueKind.NULL) {
                        return;
                    }
                    //validate for the date and time types
                    if (TypeUtil.isDateType(colType)) {
                        try {
                            StringUtil.parseDate(value.getText(null), null);
                        } catch (DataConversionException dfe) {
                            throw new HarperDbException("InvalidStatement", "Write value is not of the expected type for the column. Please set TypeDetectionScheme property to None, or create a custom schema for the table, and retry the update.");
                        }
                        // validate for numeric types
                    } else if ((TypeUtil.isNumericType(colType)) || colType == Types.INTEGER) {
                        if (!StringUtil.isNumeric(value.getText(null)))
                            throw new HarperDbException("InvalidStatement", "Write value is not of the expected type for the column. Please set TypeDetectionScheme property to None, or create a custom schema for the table, and retry the update.");
                    } else {
                        // validate for other types
                        if (valueType != colType) {
                            throw new HarperDbException("InvalidStatement", "Write value is not of the expected type for the column. Please set TypeDetectionScheme property to None, or create a custom schema for the table, and retry the update.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases the staged data after a bulk request by passing the temp store one VARCHAR column
     * of length 255 named after hashColumn; nothing happens for a null table or outside bulk mode.
     */
    protected void dropTempTable(SqlQuery table) throws HarperDbException {
        if (table == null)
            return;

        if (bulkMode) {
            try {
                ColumnMeta columns[] = new ColumnMeta[1];
                columns[0] = new ColumnMeta(hashColumn, Types.VARCHAR, 255);

                connection.getTempStore().release(columns);
            } catch (Exception e) {
                throw new HarperDbException("", e.getMessage());
            }
        }
    }

    /**
     * Turns a bulk write response into LastResultInfo rows in the temp store: pass 0 walks the
     * values under id as successes and pass 1 those under skipped_id as skips. Each value becomes
     * a one-row item whose first column is named after hashColumn. Only pass 0 sets count, so
     * three ids and one skipped_id append four rows but report 3 affected rows.
     */
    private void writeBulkResults(ResponseWriter response) throws HarperDbException {
        try {
            int count = 0;
            for (int pass = 0; pass < 2; pass++) {
                String key = "id";
                String success = "True";
                String errorStatusCode = "0";
                String errorMessage = "";
                // Successful rows carry Created as description for inserts, updates and deletes
                // alike.
                String errorDescription = "Created";
                boolean isSkipped = false;

                if (pass == 1) { //extract skipped records from write result and create skipped records entry in LastResultInfo
                    key = "skipped_id";
                    success = "False";
                    errorStatusCode = "1";
                    errorMessage = "Record was skipped";
                    errorDescription = "Record was skipped";
                    isSkipped = true;
                }

                int len = response.count(key);
                if (pass == 0) {
                    count = len;
                }

                for (int i = 0; i < len; i++) {
                    String hashValue = response.get(key, i);
                    // Populate bulk table LastResultInfo
                    ResponseWriter bulkRw = factory.createItem();
                    bulkRw.setRowMode(true);

                    // The map fixes each column's position in tempVec, so both must list the
                    // columns in the same order.
                    HashMap<String, Integer> map = new HashMap<>();
                    map.put(hashColumn, 0);
                    map.put("ErrorMessage", 1);
                    map.put("ErrorStatusCode", 2);
                    map.put("Success", 3);
                    map.put("ErrorDescription", 4);
                    map.put("AffectedRows", 5);

                    Vector<String> tempVec = new Vector<>();
                    tempVec.add(hashValue);
                    tempVec.add(errorMessage);
                    tempVec.add(errorStatusCode);
                    tempVec.add(success);
                    tempVec.add(errorDescription);
                    tempVec.add(isSkipped ? "0" : "1"); // Populate AffectedRows with 0(skipped) or 1(succeeded)

                    bulkRw.setColumns(map); // build column names
                    bulkRw.addRow(tempVec); //build row data

                    connection.getTempStore().append("LastResultInfo", bulkRw); // append to the existing list
                }
            }
            // After all rows are appended, one item is written marking a non-query with the
            // success count.
            factory.setAttribute("@isnonquery", "true");
            factory.setAttribute("@affectedrows", StringUtil.toText(count));
            factory.writeItem();
        } catch (Exception ex) {
            throw new HarperDbException("", ex.getMessage());
        }
    }

    /**
     * Bulk writes report through writeBulkResults and a SELECT through one writeItem call; any
     * other write is checked for a skipped record and then reported as two items.
     */
    @Override
    public void processResult(ResponseWriter response) throws HarperDbException {
        if (bulkMode)
            writeBulkResults(response);
            // Non-bulk mode for select queries
        else if (command.getType() == CommandType.SELECT)
            factory.writeItem();
        else {
            // A hash list counts as empty when missing, empty or exactly two double quotes, so an
            // insert answered only with skipped_hashes leaves both flags true.
            boolean insertedFlag = StringUtil.equalsIgnoreCase(response.get("inserted_hashes"), "\"\"") || StringUtil.isEmpty(response.get("inserted_hashes"));
            boolean updateFlag = StringUtil.equalsIgnoreCase(response.get("update_hashes"), "\"\"") || StringUtil.isEmpty(response.get("update_hashes"));

            if (!bulkMode) {
                // With nothing inserted or updated and at least one skipped hash, the write fails
                // as RecordExists instead of producing a result.
                if (insertedFlag && updateFlag && (response.get("skipped_hashes") != null) && (StringUtil.split(response.get("skipped_hashes"), ",").length >= 1)) {
                    throw new HarperDbException("RecordExists", "Write operation failed: 0 rows affected. Insert ID already exists, or update record already has the update value.");
                }
                // The affected-rows item is written before the Id item, which carries the hash
                // that execute mapped to id.
                factory.setAttribute("@affectedrows", "1");
                factory.writeItem();
                factory.setAttribute("Id", response.get("id"));
                factory.writeItem();
            }
        }
    }

}
