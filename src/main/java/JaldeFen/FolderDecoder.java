/*
 * Streams a folder's main output into a sink in buffered reads, building the decoder chain
 * recursively from the bind pairs. init must run before decode, which reads through its 64 KiB
 * buffer, and finish drops that buffer. A folder with no decoders gets them from applyPasswords
 * with the stored password.
 */
package JaldeFen;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a folder: its main output stream, pulled through the coders that the bind pairs join.
 */
class FolderDecoder {
	private String password;
	private byte[] buffer;

	public void setPassword(String password) {
		this.password = password;
	}

	public void init() {
		buffer = new byte[65536];
	}

	public void decode(Folder folder, PackStreamList packStreams, SeekableStream packStream, DataSink sink) {
		if (folder.decoders.isEmpty())
			SevenZipReader.applyPasswords(folder, 0, null, true, password);
		long remaining = folder.getUnpackSize();
		try {
			InputStream in = openOutStream(folder, folder.getMainOutStream(), packStreams, packStream);
			while (remaining > 0) {
				// The cast holds because the count is at most 65536.
				int n = in.read(buffer, 0, (int)Math.min(buffer.length, remaining));
				// Data that ends before the unpack size is reached is an error.
				if (n < 0)
					throw new ArchiveException("Unexpected end of data");
				sink.write(buffer, 0, n);
				remaining -= n;
			}
		} catch(IOException e) {
			throw new ArchiveException(e);
		}
	}

	/**
	 * Finds the coder that owns outIndex by counting outputs per coder. That coder's single input
	 * comes either from a bound coder's output, opened recursively, or from the packed stream
	 * whose slot in packedStreamIndices gives its offset and size.
	 */
	private InputStream openOutStream(Folder folder, int outIndex, PackStreamList packStreams, SeekableStream packStream) throws IOException {
		int inIndex = 0, outStart = 0;
		for (int i = 0; i < folder.coders.size(); i++) {
			Coder coder = folder.coders.get(i);
			if (outIndex < outStart + coder.numOutStreams) {
				if (coder.numInStreams != 1 || coder.numOutStreams != 1)
					throw new ArchiveException(250, "Unsupported method: " + coder.methodId);
				InputStream in;
				int bp = folder.findBindPairForInStream(inIndex);
				if (bp >= 0) {
					in = openOutStream(folder, folder.bindPairs.get(bp).outIndex, packStreams, packStream);
				} else {
					PackStream ps = packStreams.get(folder.packedStreamIndices.indexOf(inIndex));
					in = new RangeInputStream(packStream, ps.offset, ps.size);
				}
				// Decoder i pairs with coder i, capped at this output's unpack size.
				return folder.decoders.get(i).open(in, folder.unpackSizes.get(outIndex));
			}
			inIndex += coder.numInStreams;
			outStart += coder.numOutStreams;
		}
		throw new ArchiveException("Format invalid");
	}

	public void finish() {
		buffer = null;
	}
}
