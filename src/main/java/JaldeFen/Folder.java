/*
 * Holds the parsed layout of one 7z folder and answers questions about it. Stream indexes run
 * across the coders in list order, and each bind pair links a coder's input to another coder's
 * output.
 */
package JaldeFen;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of a 7z archive: coders joined by bind pairs, fed by packed streams.
 */
class Folder {
	public List<Coder> coders = new ArrayList<Coder>();
	public List<MethodDecoder> decoders = new ArrayList<MethodDecoder>();
	public List<BindPair> bindPairs = new ArrayList<BindPair>();
	public IntList packedStreamIndices = new IntList();
	public PackStreamList packStreams;
	public LongList unpackSizes = new LongList();
	public IntList fileIndices = new IntList();
	public int numUnpackStreams;
	public int crc;
	public boolean crcDefined;

	/**
	 * True as soon as any coder uses the AES method id.
	 */
	public boolean isEncrypted() {
		for (Coder coder : coders)
			if (coder.methodId == AesDecoder.METHOD_ID)
				return true;
		return false;
	}

	public int getNumOutStreams() {
		int n = 0;
		for (Coder coder : coders)
			n += coder.numOutStreams;
		return n;
	}

	// 主输出流: 没有被绑定的输出流
	public int getMainOutStream() {
		// Outputs are numbered across coders in order. With coders AES then LZMA and one pair
		// binding output 0, output 1 is main. Throws when every output is bound.
		for (int i = 0; i < getNumOutStreams(); i++)
			if (findBindPairForOutStream(i) < 0)
				return i;
		throw new ArchiveException("Format invalid");
	}

	public long getUnpackSize() {
		// With no sizes read, this gives 0 rather than an index error.
		if (unpackSizes.isEmpty())
			return 0;
		return unpackSizes.get(getMainOutStream());
	}

	/**
	 * Gives -1 when no pair names the index.
	 */
	public int findBindPairForInStream(int inIndex) {
		for (int i = 0; i < bindPairs.size(); i++)
			if (bindPairs.get(i).inIndex == inIndex)
				return i;
		return -1;
	}

	public int findBindPairForOutStream(int outIndex) {
		for (int i = 0; i < bindPairs.size(); i++)
			if (bindPairs.get(i).outIndex == outIndex)
				return i;
		return -1;
	}
}
