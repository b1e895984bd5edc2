/*
 * Integration tests drive HarperDbStatement and DataSourceRegistry against a live server through
 * one shared DataSource, db, which createTable opens once. createTable creates schema jtest and a
 * fresh dog table, rows puts back two known records before each test, and close shuts every source
 * the shared registry cached. run wraps SQL in a QueryRequest, executes it and returns the
 * statement's result writers. tempRows and lastResultInfo write rows into a source's temp store
 * and read them back; bulk INSERT, UPDATE and DELETE take their input from there and report on
 * each row there. Tests share the table's contents, so each one depends on rows having restored
 * them first.
 */
package JaldeFen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against the HarperDB server that run.sh starts (HARPERDB_URL, HARPERDB_USER, HARPERDB_PASSWORD). */
class HarperDbStatementTest {
    /**
     * Environment values override these local defaults, so the same tests can target another
     * server.
     */
    static final String URL = System.getenv().getOrDefault("HARPERDB_URL", "http://127.0.0.1:9925");
    /**
     * Properties form a semicolon-separated Name=Value list; several tests append options such as
     * FlattenObjects or TypeDetectionScheme after the credentials.
     */
    static final String PROPS = "User=" + System.getenv().getOrDefault("HARPERDB_USER", "admin") + ";Password=" + System.getenv().getOrDefault("HARPERDB_PASSWORD", "pass1234");
    /**
     * One registry serves the whole class; it caches sources by name, which
     * registryCachesOpensAndRefuses checks with assertSame.
     */
    static DataSourceRegistry registry = new DataSourceRegistry();
    static DataSource db;

    /**
     * The registry hands back a cached source when the name was seen before, so a second call with
     * "test" returns db itself rather than a new connection.
     */
    static DataSource connect(String name, String props) throws Exception {
        registry.registerDriver("harperdb", (n, driver, url, p) -> new DataSource(url, p));
        return registry.getDataSource(name, "harperdb", URL, props, null);
    }

    /**
     * Swallows HarperDbException so that setup steps whose target already exists, or is already
     * absent, do not stop the run.
     */
    static void op(String json) {
        try {
            db.send(json);
        } catch (HarperDbException e) {
            // already there, or already gone
        }
    }

    @BeforeAll
    static void createTable() throws Exception {
        db = connect("test", PROPS);
        // Both steps go through op because either one may fail depending on what a previous run
        // left behind.
        op("{\"operation\":\"create_schema\",\"schema\":\"jtest\"}");
        op("{\"operation\":\"drop_table\",\"schema\":\"jtest\",\"table\":\"dog\"}");
        Thread.sleep(500);
        // Unlike the steps above, creation uses db.send directly, so a failure here fails setup;
        // id is the hash attribute that every delete and every WHERE id check relies on.
        db.send("{\"operation\":\"create_table\",\"schema\":\"jtest\",\"table\":\"dog\",\"hash_attribute\":\"id\"}");
        Thread.sleep(1000);
    }

    @BeforeEach
    void rows() throws Exception {
        // Deletes every id the tests may write (1 to 6), so each test starts from the same two
        // rows.
        op("{\"operation\":\"delete\",\"schema\":\"jtest\",\"table\":\"dog\",\"hash_values\":[1,2,3,4,5,6]}");
        // Row 1 carries a nested object and a three-element array, which the flattening checks in
        // selectsRows read; row 2 has only name and age.
        db.send("{\"operation\":\"insert\",\"schema\":\"jtest\",\"table\":\"dog\",\"records\":[{\"id\":1,\"name\":\"Rex\",\"age\":3,\"good\":true,\"info\":{\"color\":\"brown\"},\"toys\":[\"ball\",\"rope\",\"bone\"]},{\"id\":2,\"name\":\"Ace\",\"age\":5}]}");
    }

    @AfterAll
    static void close() throws Exception {
        // After closeAll a registry refuses further requests, as the second registry in
        // registryCachesOpensAndRefuses shows.
        registry.closeAll();
    }

    static List<ResponseWriter> run(DataSource source, String sql) throws HarperDbException {
        HarperDbStatement stmt = new HarperDbStatement();
        stmt.execute(new QueryRequest(source, sql));
        return stmt.getResults();
    }

    /**
     * Builds a row-mode writer whose column map gives each name its position, for example {id:0,
     * age:1}, and appends it to the temp store under table, where SQL can name it as dog#TEMP.
     * Every value is staged as a string.
     */
    static void tempRows(DataSource db, String table, String[] columns, String[]... rows) {
        ResponseWriter w = new ResponseWriter();
        w.setRowMode(true);
        HashMap<String, Integer> map = new HashMap<>();
        for (int i = 0; i < columns.length; i++)
            map.put(columns[i], i);
        w.setColumns(map);
        for (String[] row : rows)
            w.addRow(new Vector<>(List.of(row)));
        db.getTempStore().append(table, w);
    }

    /**
     * Formats each row of the LastResultInfo temp table as id:Success, for example 3:True.
     */
    static List<String> lastResultInfo(DataSource db) {
        List<String> out = new java.util.ArrayList<>();
        RowIterator ri = db.getTempStore().query(new TableRef("LastResultInfo"));
        while (ri.next())
            out.add(ri.getValue(ri.indexOf("id")) + ":" + ri.getValue(ri.indexOf("Success")));
        return out;
    }

    @Test
    void registryCachesOpensAndRefuses() throws Exception {
        assertSame(db, connect("test", PROPS));
        HarperDbException e = assertThrows(HarperDbException.class, () -> registry.getDataSource("x", "nodriver", URL, PROPS, null));
        assertTrue(e.getMessage().startsWith("Unable to load the driver 'nodriver'"));
        // Bad credentials already fail at getDataSource, so the server's message text is only
        // checked for being non-empty.
        e = assertThrows(HarperDbException.class, () -> registry.getDataSource("bad", "harperdb", URL, "User=nobody;Password=x", null));
        assertFalse(e.getMessage().isEmpty());

        // Uses a separate registry so that closing it leaves the shared db open.
        DataSourceRegistry other = new DataSourceRegistry();
        other.registerDriver("harperdb", (name, driver, url, p) -> new DataSource(url, p));
        DataSource source = other.getDataSource("o", "harperdb", URL, PROPS, null);
        other.closeAll();
        // A closed source refuses to send, and the closed registry refuses even a name it had
        // cached.
        assertThrows(HarperDbException.class, () -> source.send("{\"operation\":\"user_info\"}"));
        assertThrows(HarperDbException.class, () -> other.getDataSource("o", "harperdb", URL, PROPS, null));
    }

    @Test
    void selectsRows() throws Exception {
        // Values come back as strings: the numeric age 5 reads as "5".
        List<ResponseWriter> all = run(db, "SELECT * FROM jtest.dog ORDER BY id");
        assertEquals(2, all.size());
        assertEquals("Rex", all.get(0).get("name"));
        assertEquals("5", all.get(1).get("age"));

        List<ResponseWriter> some = run(db, "SELECT id, name FROM jtest.dog WHERE age > 4");
        assertEquals(1, some.size());
        assertEquals("Ace", some.get(0).get("name"));
        // A column left out of the projection reads as null.
        assertNull(some.get(0).get("age"));

        // FlattenObjects turns info into info.color, and FlattenArrays=2 keeps only toys.0 and
        // toys.1, so toys.2 and the unflattened info column are absent.
        ResponseWriter flat = run(connect("flat", PROPS + ";FlattenObjects=true;FlattenArrays=2"), "SELECT * FROM jtest.dog WHERE id = 1").get(0);
        assertEquals("brown", flat.get("info.color"));
        assertEquals("rope", flat.get("toys.1"));
        assertNull(flat.get("toys.2"));
        assertNull(flat.get("info"));
    }

    @Test
    void writesSingleRows() throws Exception {
        List<ResponseWriter> items = run(db, "INSERT INTO jtest.dog (id, name, age) VALUES (4, 'Bo', 2)");
        assertEquals("1", items.get(0).get("@affectedrows"));
        // A single insert puts the affected count in the first result and the new row's hash,
        // under Id, in the second.
        assertEquals("4", items.get(1).get("Id"));

        // Inserting the same id a second time fails with code RecordExists.
        HarperDbException e = assertThrows(HarperDbException.class, () -> run(db, "INSERT INTO jtest.dog (id, name, age) VALUES (4, 'Bo', 2)"));
        assertEquals("RecordExists", e.getCode());

        assertEquals("1", run(db, "UPDATE jtest.dog SET age = 9 WHERE id = 4").get(0).get("@affectedrows"));
        assertEquals("9", run(db, "SELECT age FROM jtest.dog WHERE id = 4").get(0).get("age"));
        assertEquals("1", run(db, "DELETE FROM jtest.dog WHERE id = 4").get(0).get("@affectedrows"));
        assertTrue(run(db, "SELECT * FROM jtest.dog WHERE id = 4").isEmpty());
    }

    @Test
    void rowScanRefusesWrongTypes() throws Exception {
        // Under RowScan each value is checked against its column's type, so the string old for age
        // is refused.
        DataSource typed = connect("typed", PROPS + ";TypeDetectionScheme=RowScan");
        // A failed bulk write leaves the same statement able to check a single write.
        HarperDbStatement stmt = new HarperDbStatement();
        tempRows(typed, "dog#TEMP", new String[] { "id", "age" }, new String[] { "7", "old" });
        assertThrows(HarperDbException.class, () -> stmt.execute(new QueryRequest(typed, "INSERT INTO jtest.dog (id, age) SELECT id, age FROM dog#TEMP")));
        // The same stmt, after its failed bulk write, still reports InvalidStatement for a single
        // mistyped insert.
        HarperDbException e = assertThrows(HarperDbException.class, () -> stmt.execute(new QueryRequest(typed, "INSERT INTO jtest.dog (id, name, age) VALUES (5, 'Kit', 'old')")));
        assertEquals("InvalidStatement", e.getCode());
        // A correctly typed insert and an update with a boolean literal both pass under RowScan.
        assertEquals("1", run(typed, "INSERT INTO jtest.dog (id, name, age) VALUES (5, 'Kit', 7)").get(0).get("@affectedrows"));
        assertEquals("1", run(typed, "UPDATE jtest.dog SET good = FALSE WHERE id = 1").get(0).get("@affectedrows"));
    }

    @Test
    void bulkWritesReportEachRow() throws Exception {
        // Without RowScan too, a numeric column's temp values are sent as numbers, so "2" is the hash 2.
        tempRows(db, "dog#TEMP", new String[] { "id", "name", "age" }, new String[] { "2", "Ace", "5" }, new String[] { "3", "Kit", "1" }, new String[] { "6", "Max", "4" });
        // Id 2 already exists, so two of the three staged rows are inserted, and LastResultInfo
        // lists them in the order 3, 6, 2.
        List<ResponseWriter> items = run(db, "INSERT INTO jtest.dog (id, name, age) SELECT id, name, age FROM dog#TEMP");
        assertEquals("2", items.get(items.size() - 1).get("@affectedrows"));
        assertEquals(List.of("3:True", "6:True", "2:False"), lastResultInfo(db));
        // The staged rows are released before dog#TEMP is staged again for the next bulk
        // statement.
        db.getTempStore().release(null);

        tempRows(db, "dog#TEMP", new String[] { "id", "age" }, new String[] { "1", "8" }, new String[] { "3", "2" }, new String[] { "9", "2" });
        // Rows are matched by id: 1 and 3 exist and take the new age, while 9 is absent and
        // reports False, giving 2 affected.
        items = run(db, "UPDATE jtest.dog SET (id, age) = (SELECT id, age FROM dog#TEMP)");
        assertEquals("2", items.get(items.size() - 1).get("@affectedrows"));
        assertEquals(List.of("1:True", "3:True", "9:False"), lastResultInfo(db));
        assertEquals("8", run(db, "SELECT age FROM jtest.dog WHERE id = 1").get(0).get("age"));
        db.getTempStore().release(null);

        tempRows(db, "dog#TEMP", new String[] { "id" }, new String[] { "1" }, new String[] { "6" }, new String[] { "9" });
        // Ids 1 and 6 are deleted and 9 is missing, which leaves rows 2 and 3, hence a size of 2
        // below.
        items = run(db, "DELETE FROM jtest.dog WHERE EXISTS (SELECT id FROM dog#TEMP)");
        assertEquals("2", items.get(items.size() - 1).get("@affectedrows"));
        assertEquals(List.of("1:True", "6:True", "9:False"), lastResultInfo(db));
        assertEquals(2, run(db, "SELECT * FROM jtest.dog").size());
    }

    @Test
    void refusesOtherStatements() {
        // Every statement other than the four supported kinds fails with this fixed message.
        HarperDbException e = assertThrows(HarperDbException.class, () -> run(db, "CREATE TABLE jtest.cat (id INT)"));
        assertEquals("Only SELECT, INSERT, UPDATE, and DELETE queries are supported.", e.getMessage());
    }
}
