/*
 * Tests SevenZipReader on fixture archives under src/test/resources/sevenzip and on headers built
 * by hand. extract reads the database first. Then, for each folder, it applies a password or
 * provider, decodes the folder's pack streams into one ByteArraySink and slices that buffer by the
 * sizes of the folder's files, in order. The checks cover header parsing, entry attributes, the
 * CRCs of extracted data, key caching by a PasswordProvider, and the errors raised for damaged
 * input, missing passwords and an unsupported coder.
 */
package JaldeFen;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class SevenZipReaderTest {
	static SeekableStream open(String archive) throws Exception {
		// Reads the whole archive into memory, so the stream seeks within a byte array.
		return new SeekableStream(Files.readAllBytes(Path.of("src/test/resources/sevenzip", archive)));
	}

	/** An archive of a start header and the given next header, both with their CRCs. */
	static SeekableStream archive(byte... header) throws Exception {
		// Places the eight fixed leading bytes in a 32-byte start header followed by the given
		// next header. Byte 20 holds the header length in a single byte, so only headers of up to
		// 255 bytes fit.
		byte[] b = Arrays.copyOf(new byte[] { 0x37, 0x7A, (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4 }, 32 + header.length);
		b[20] = (byte) header.length;
		Crc32 crc = new Crc32();
		crc.update(header, 0, header.length);
		// Stores the header CRC little-endian in bytes 28 to 31, lowest byte first.
		for (int i = 0, c = crc.getValue(); i < 4; i++)
			b[28 + i] = (byte) (c >> (8 * i));
		// The start-header CRC comes last because it covers bytes 12 to 31, which include the
		// length and the header CRC just written.
		crc = new Crc32();
		crc.update(b, 12, 20);
		for (int i = 0, c = crc.getValue(); i < 4; i++)
			b[8 + i] = (byte) (c >> (8 * i));
		System.arraycopy(header, 0, b, 32, header.length);
		return new SeekableStream(b);
	}

	/** Reads the database, decodes each folder and cuts its bytes by the file sizes. */
	static Map<String, byte[]> extract(SevenZipReader reader, SeekableStream stream, String password, PasswordProvider provider) {
		reader.readDatabase();
		Map<String, byte[]> out = new HashMap<>();
		for (int i = 0; i < reader.folders.size(); i++) {
			Folder folder = reader.folders.get(i);
			// Passwords are applied per folder index before decoding; the fourth argument is true
			// exactly when no provider is given.
			SevenZipReader.applyPasswords(folder, i, provider, provider == null, password);
			ByteArraySink sink = new ByteArraySink("folder" + i);
			SevenZipReader.decodeFolder(folder, folder.packStreams, password, stream, sink);
			byte[] data = sink.toByteArray();
			// A folder's files lie back to back in its decoded stream, so pos moves on by each
			// size: sizes 21 and 10 give ranges 0 to 21 and 21 to 31.
			int pos = 0;
			for (int index : folder.fileIndices) {
				ArchiveEntry e = reader.files.get(index);
				out.put(e.name, Arrays.copyOfRange(data, pos, pos += (int) e.size));
			}
		}
		return out;
	}

	@ParameterizedTest
	@ValueSource(strings = { "plain.7z", "packedheader.7z", "lzma.7z", "copy.7z", "password.7z", "encheader.7z" })
	void readsAndDecodes(String archive) throws Exception {
		SeekableStream stream = open(archive);
		SevenZipReader reader = new SevenZipReader(stream, archive);
		reader.setPassword("secret");
		Map<String, byte[]> data = extract(reader, stream, "secret", null);

		// Only plain.7z has an unpacked header; every other fixture sets headerPacked.
		assertEquals(!archive.equals("plain.7z"), reader.headerPacked);
		Map<String, ArchiveEntry> byName = new HashMap<>();
		for (ArchiveEntry e : reader.files)
			byName.put(e.name, e);
		// Seven distinct names, including two directories and an empty file.
		assertEquals(7, byName.size());
		assertTrue(byName.get("empty").isDirectory);
		assertTrue(byName.get("docs/notes").isDirectory);
		assertEquals(0x10, byName.get("empty").attributes & 0x10);
		assertEquals(0x20, byName.get("hello.txt").attributes & 0x30);
		ArchiveEntry zero = byName.get("docs/zero.bin");
		assertFalse(zero.isDirectory);
		assertEquals(0, zero.size);
		assertEquals(new Date(1777636800000L), byName.get("hello.txt").lastModified);
		assertEquals("Hello from JaldeFen.\n", new String(data.get("hello.txt")));
		assertEquals("deep note\n", new String(data.get("docs/notes/note.md")));
		assertEquals(871, data.get("docs/report.txt").length);
		// Each extracted file's length and CRC must match its entry.
		for (String name : data.keySet()) {
			ArchiveEntry e = byName.get(name);
			Crc32 crc = new Crc32();
			crc.update(data.get(name), 0, data.get(name).length);
			assertEquals(e.size, data.get(name).length);
			assertEquals(e.crc, crc.getValue(), name);
		}
	}

	@Test
	void passwordProviderGivesPasswordAndKeepsKey() throws Exception {
		Map<String, byte[]> keys = new HashMap<>();
		// Answers the same password for every folder and stores derived keys in the map, where the
		// key for secret ends up 32 bytes long.
		PasswordProvider provider = new PasswordProvider() {
			public String getPassword(int folderIndex) { return "secret"; }
			public byte[] getKey(String password) { return keys.get(password); }
			public void putKey(String password, byte[] key) { keys.put(password, key); }
		};
		SeekableStream stream = open("password.7z");
		// Passes a null password with a provider, so the reader can only get the password through
		// it.
		Map<String, byte[]> data = extract(new SevenZipReader(stream, null), stream, null, provider);
		assertEquals("deep note\n", new String(data.get("docs/notes/note.md")));
		assertEquals(32, keys.get("secret").length);
	}

	@Test
	void refusesDamagedArchivesMissingPasswordsAndUnknownMethods() throws Exception {
		byte[] damaged = Files.readAllBytes(Path.of("src/test/resources/sevenzip/plain.7z"));
		// Flipping bits near the end of the file damages the next header, which is reported as
		// Next header invalid.
		damaged[damaged.length - 10] ^= 0x55;
		SeekableStream bad = new SeekableStream(damaged);
		assertEquals("Format invalid:Next header invalid", assertThrows(ArchiveException.class, () -> new SevenZipReader(bad, null).readDatabase()).getMessage());
		// Header, files info, one file, a name that the header ends before its terminating zero.
		SeekableStream cut = archive(new byte[] { 1, 5, 1, 0x11, 3, 0, 'a', 0 });
		// The preemptive timeout turns a parser that keeps looking for the missing zero into a
		// failed test instead of a hang.
		assertEquals("Format invalid", assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> assertThrows(ArchiveException.class, () -> new SevenZipReader(cut, null).readDatabase())).getMessage());

		SeekableStream stream = open("password.7z");
		// Without a password or a provider, the encrypted archive fails with code 105.
		ArchiveException e = assertThrows(ArchiveException.class, () -> extract(new SevenZipReader(stream, null), stream, null, null));
		assertEquals(105, e.getCode());

		Folder folder = new Folder();
		// A folder with this single coder and no password source fails in applyPasswords with code
		// 250.
		folder.coders.add(Coder.create(0x040108));
		e = assertThrows(ArchiveException.class, () -> SevenZipReader.applyPasswords(folder, 0, null, true, null));
		assertEquals(250, e.getCode());
	}
}
