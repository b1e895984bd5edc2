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
		SevenZipReader.applyPasswords(folder, 0, null, true, "secret");
		ByteArraySink sink = new ByteArraySink("folder0");
		SevenZipReader.decodeFolder(folder, folder.packStreams, "secret", stream, sink);
		System.out.println("7z first bytes: " + new String(sink.toByteArray(), 0, 20));
	}
}
