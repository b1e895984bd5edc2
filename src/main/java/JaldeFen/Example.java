/*
 * Runs each part of the library against live inputs: truncates two numbers, lists and decodes the
 * first folder of a 7z test archive, runs SQL through a registered database driver, and creates
 * folders and files through two file-service requests. The calls in each section must come in this
 * order. The archive database is read before its files and folders are used, passwords are applied
 * before a folder is decoded, and the schema and table are created before rows are inserted.
 * Service URLs come from environment variables, with local defaults.
 */
package JaldeFen;

/**
 * Uses each part of the library once and prints what came back.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		TruncFunction trunc = new TruncFunction();
		System.out.println("TRUNC(123.456, 2) = " + trunc.evaluate(new EvalContext(), new Object[] { 123.456, 2 }));
		System.out.println("TRUNC(-7.89) = " + trunc.evaluate(new EvalContext(), new Object[] { -7.89 }));

		SeekableStream stream = new SeekableStream(java.nio.file.Files.readAllBytes(java.nio.file.Path.of("src/test/resources/sevenzip/password.7z")));
		SevenZipReader archive = new SevenZipReader(stream, null);
		archive.readDatabase();
		for (ArchiveEntry e : archive.files)
			System.out.println("7z entry: " + e.name + (e.isDirectory ? "/" : " " + e.size + " bytes") + " attributes " + Integer.toHexString(e.attributes));
		Folder folder = archive.folders.get(0);
		// Builds the folder's decoders with the password before decodeFolder reads it; the
		// folder's own packStreams locate the packed data inside the same stream.
		SevenZipReader.applyPasswords(folder, 0, null, true, "secret");
		ByteArraySink sink = new ByteArraySink("folder0");
		SevenZipReader.decodeFolder(folder, folder.packStreams, "secret", stream, sink);
		// Needs at least 20 decoded bytes; with fewer, the String constructor throws
		// IndexOutOfBoundsException.
		System.out.println("7z first bytes: " + new String(sink.toByteArray(), 0, 20));

		DataSourceRegistry registry = new DataSourceRegistry();
		registry.registerDriver("harperdb", (name, driver, url, props) -> new DataSource(url, props));
		// Credentials go in as User=...;Password=... text; an unset variable is concatenated as
		// the text null.
		DataSource db = registry.getDataSource("example", "harperdb", System.getenv().getOrDefault("HARPERDB_URL", "http://127.0.0.1:9925"),
				"User=" + System.getenv("HARPERDB_USER") + ";Password=" + System.getenv("HARPERDB_PASSWORD"), null);
		db.send("{\"operation\":\"create_schema\",\"schema\":\"example\"}");
		db.send("{\"operation\":\"create_table\",\"schema\":\"example\",\"table\":\"dog\",\"hash_attribute\":\"id\"}");
		Thread.sleep(1000);
		HarperDbStatement insert = new HarperDbStatement();
		insert.execute(new QueryRequest(db, "INSERT INTO example.dog (id, name) VALUES (1, 'Rex')"));
		System.out.println("HarperDB insert: " + insert.getResults());
		HarperDbStatement select = new HarperDbStatement();
		select.execute(new QueryRequest(db, "SELECT id, name FROM example.dog"));
		System.out.println("HarperDB select: " + select.getResults());
		try {
			// This statement is expected to fail; the catch prints the refusal instead of ending
			// the run.
			new HarperDbStatement().execute(new QueryRequest(db, "CREATE TABLE example.cat (id INT)"));
		} catch (HarperDbException e) {
			System.out.println("HarperDB refused: " + e.getMessage());
		}
		registry.closeAll();

		DriveRequest drive = new DriveRequest(null, null);
		drive.config("Endpoint=" + System.getenv().getOrDefault("GRAPH_URL", "http://127.0.0.1:8765"));
		drive.listDrives();
		// get(0) assumes the listing returned at least one drive.
		System.out.println("Drives: " + drive.getDrives().size() + ", first " + ((DriveEntry) drive.getDrives().get(0)).getName());
		drive.setRemoteId(drive.createFolder("example-" + System.currentTimeMillis()));
		drive.setContent("Hello, drive.".getBytes());
		drive.setRemoteId(drive.createFile("hello.txt"));
		drive.download();
		System.out.println("Drive file: " + new String(drive.getContent()));
		try {
			// An empty name is expected to be refused; the service error's code and message are
			// printed.
			drive.createFolder("");
		} catch (ServiceException e) {
			System.out.println("Drive refused: " + e.getCode() + " " + e.getMessage());
		}

		BoxResourceRequest box = new BoxResourceRequest(null, null);
		String folderId = box.createFolder("example-" + System.currentTimeMillis(), "");
		java.nio.file.Path upload = java.nio.file.Files.writeString(java.nio.file.Files.createTempFile("box", ".txt"), "Hello, Box.");
		// LocalFile, a base setting, names the temp file as the upload source for createFile.
		box.config("LocalFile=" + upload);
		box.createFile("hello.txt", folderId);
		box.listFolderItems(folderId);
		// Assumes the listing holds at least one item, at index 0.
		BoxResource listed = (BoxResource) box.getResources().get(0);
		System.out.println("Box folder " + folderId + ": " + listed.getName() + " " + listed.getSize() + " bytes, sha1 " + listed.getSha1());
		try {
			box.createFolder("nested", "f:1");
		} catch (ServiceException e) {
			System.out.println("Box refused: " + e.getCode() + " " + e.getMessage());
		}
	}
}
