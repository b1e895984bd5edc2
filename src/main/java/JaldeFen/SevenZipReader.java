/*
 * Parses an archive's header database from a SeekableStream into the public folders, files and
 * packStreams lists, which are filled only once readDatabase has run. All parsing goes through one
 * cursor: readByte takes bytes from an in-memory buffer while one is set and from the stream
 * otherwise, and readNumber, the bit-vector, digest and string readers build on it.
 * readStartHeader checks the fixed 32-byte start header and loads the next header into that
 * buffer. An encoded header is decoded by readEncodedHeader and swapped into the same buffer. The
 * static applyPasswords and decodeFolder prepare and run a folder's decoders.
 */
package JaldeFen;

import java.io.IOException;

class SevenZipReader {
	/**
	 * Compared byte by byte with the first six bytes of the start header; any mismatch rejects the
	 * stream.
	 */
	private byte[] signature = {0x37, 0x7A, (byte)0xBC, (byte)0xAF, 0x27, 0x1C};
	private byte majorVersion;
	private byte minorVersion;
	private SeekableStream stream;
	/**
	 * While non-null, readByte reads this array from bufferPos up to bufferLimit instead of the
	 * stream; after the last byte readByte resets all three fields, so reads fall back to the
	 * stream.
	 */
	private byte[] buffer = null;
	private int bufferPos = 0;
	private int bufferLimit = 0;

	private String name = null;
	/**
	 * Used by readEncodedHeader when building decoders for an encoded header.
	 */
	private String password = null;

	public FolderList folders = new FolderList();
	public EntryList files = new EntryList();
	public PackStreamList packStreams = new PackStreamList();
	/**
	 * headerPacked is set when the first id after the start header is not 1; dataEncrypted comes
	 * from the encoded header's folder.
	 */
	public boolean headerPacked = false;
	public boolean dataEncrypted = false;

	public SevenZipReader(SeekableStream stream, String name) {
		this.name = name;
		this.stream = stream;
	}

	public String getName() {
		return name;
	}

	/**
	 * Limits the stream to one pack stream at the absolute offset readDatabase assigned, which is
	 * 32 plus the pack position plus all earlier pack sizes.
	 */
	public RangeInputStream openStream(PackStream pack) {
		return new RangeInputStream(this.stream, pack.offset, pack.size);
	}

	/**
	 * Unlike closeStream, this closes without a null check.
	 */
	public void flush() {
		try {
			this.stream.close();
		} catch(IOException e) {
			throw new ArchiveException(e);
		}
	}

	public void setStream(SeekableStream stream) {
		this.stream = stream;
	}

	// 加密标头的密码
	public void setPassword(String password) {
		this.password = password;
	}

	public void closeStream() {
		if (this.stream != null) {
			try {
				this.stream.close();
			} catch(IOException e) {
				throw new ArchiveException(e);
			}
		}
	}

	/**
	 * Runs the folder's decoders in the order init, decode, finish; readEncodedHeader calls
	 * applyPasswords first so folder.decoders is filled.
	 */
	public static void decodeFolder(Folder folder, PackStreamList packStreams, String password, SeekableStream packStream, DataSink out) {
		FolderDecoder decoder = new FolderDecoder();
		decoder.setPassword(password);
		decoder.init();
		decoder.decode(folder, packStreams, packStream, out);
		decoder.finish();
	}

	/**
	 * Rebuilds folder.decoders with one MethodDecoder per coder, in coder order; a coder without a
	 * decoder fails with code 250. A decoder that needs a password gets the given one, replaced by
	 * the provider's password for folderIndex when a provider is present and unattendedMode is
	 * false; a null or empty result fails with code 105. An AES decoder takes the provider's
	 * cached key for that password, or derives a key and stores it back with putKey, so later
	 * folders sharing the password skip derivation.
	 */
	public static void applyPasswords(Folder folder, int folderIndex, PasswordProvider provider, boolean unattendedMode, String password) {
		// Clearing first keeps a repeated call from appending a second set of decoders.
		folder.decoders.clear();
		for(int i=0; i < folder.coders.size(); i++) {
			Coder coder = folder.coders.get(i);
			MethodDecoder decompressor = MethodDecoder.create(coder, false);
			if(decompressor==null)
				throw new ArchiveException(250, "Unsupported method: " + coder.methodId);
			if (decompressor.needsPassword()) {
				String pw = password;
				if (!unattendedMode&&provider != null)
					pw = provider.getPassword(folderIndex);// 按文件夹索引获取已保存的密码
				if (pw == null || pw.length() <= 0)
					throw new ArchiveException(105, "A password is required, but was not supplied.");
				decompressor.setPassword(pw);
				if (decompressor instanceof AesDecoder) {
					AesDecoder aes = (AesDecoder)decompressor;
					byte[] key = null;
					if (provider != null&&!unattendedMode)
						key = provider.getKey(pw);
					// An empty cached key counts as missing and leads to derivation.
					if (key != null && key.length > 0) {
						aes.setKey(key);
					} else {
						try {
							aes.deriveKey();//生成新的密钥
						} catch(CryptoException e) {
							throw new ArchiveException(e);
						}
						if (provider != null&&!unattendedMode)
							provider.putKey(pw, aes.getKey());
					}
				}
			}
			folder.decoders.add(decompressor);
		}
	}

	// CRC校验
	private static int crc(byte[] buf, int off, int len) {
		Crc32 crc = new Crc32();
		crc.update(buf, off, len);
		return crc.getValue();
	}

	//整个数组CRC校验
	private static int crcOf(byte[] buf) {
		return crc(buf, 0, buf.length);
	}

	private void readStartHeader() {
		// Local array, not the field: it holds the 32-byte start header, is later replaced by the
		// next-header bytes, and those are installed with setBuffer at the end.
		byte[] buffer = new byte[32]; 
		//读取标头
		if (readBytes(buffer, 0, buffer.length) != buffer.length)
			throw new ArchiveException("Stream length is too short");
		int i;
		for (i = 0; i < signature.length; i++)
			if (buffer[i] != signature[i])
				throw new ArchiveException("Invalid signature");
		// After the signature i is 6, so the fields sit at fixed little-endian offsets: versions
		// at 6 and 7, start-header CRC 8..11, next-header offset 12..19, size 20..27, CRC 28..31.
		majorVersion = buffer[i++];
		minorVersion = buffer[i++];
		int crcFromBuffer = readInt32(buffer, i); i += 4;
		long nextHeaderOffset = readInt64(buffer, i); i += 8;
		long nextHeaderSize = readInt64(buffer, i); i += 8;
		int nextHeaderCrc = readInt32(buffer, i); i += 4;

		// With all four fields zero the next header's place is not recorded, so it is searched for
		// in the stream's tail: the last position where either byte pair 0x17 0x06 or 0x01 0x04
		// starts is taken, and everything from there to the end is the next header. Example:
		// stream length 1032 gives remaining 1000 and sz 500; a match at pos 400 gives size 100
		// and offset 900, so the seek below goes to 32 + 900 = 932.
		if (crcFromBuffer == 0 && nextHeaderOffset == 0 && nextHeaderSize == 0 && nextHeaderCrc == 0) {
			try {
				// The 32 header bytes have been read, so remaining counts the bytes after the
				// start header.
				long remaining = stream.length() - stream.position();
				int sz = 500;
				if (remaining < 500)
					sz = (int)(remaining);
				byte[] tmp = new byte[sz];
				stream.seek(stream.length() - sz);
				stream.read(tmp, 0, tmp.length);//读取文件最后500或剩余长度的字节
				int pos;
				// Starting at sz-2 keeps tmp[pos+1] in range.
				for (pos = sz-2; pos >= 0; pos--) {//倒序查找
					if (tmp[pos] == 0x17 && tmp[pos+1] == 0x06) {
						break;
					}
					if (tmp[pos] == 0x01 && tmp[pos+1] == 0x04) {
						break;
					}
				}
				if (pos < 0) {
					// A stream of exactly 32 bytes holds only the start header; returning here
					// leaves no buffer set.
					if (stream.length() == 32)
						return;
					failFormat("Cannot find next header.");
				}
				nextHeaderSize = sz - pos;
				nextHeaderOffset = remaining - nextHeaderSize;
				// The CRC is computed from the found bytes themselves, so the check after reading
				// them matches in this path.
				nextHeaderCrc = crc(tmp, pos, (int)nextHeaderSize);
			} catch(IOException e) {
				throw new ArchiveException(e);
			}
		} else {
			// Covers bytes 12..31: the next header's offset, size and CRC.
			if (crc(buffer, 12, 20) != crcFromBuffer)
				failFormat("Header invalid");
		}

		try {
			// nextHeaderOffset counts from the end of the 32-byte start header.
			stream.seek(buffer.length + nextHeaderOffset);
		} catch(IOException e) {
			throw new ArchiveException(e);
		}

		// Rejected before the int cast below, which would otherwise wrap.
		if (nextHeaderSize > Integer.MAX_VALUE)
			throw new ArchiveException("The header size is:" + nextHeaderSize + ",This version does not support huge array.");
		// With no buffer set, available() measures from the seek position to the stream's end.
		if (nextHeaderSize < 0 || nextHeaderSize > available())
			failFormat("Next header size invalid");
		buffer = new byte[(int)nextHeaderSize];
		readBytes(buffer, 0, buffer.length);//实际标头读取存进字节数组
		if (crcOf(buffer) != nextHeaderCrc)
			failFormat("Next header invalid");
		// From here every id, number and vector is read from these bytes until they run out.
		setBuffer(buffer, buffer.length); // 设置缓存区
	}

	/**
	 * bufferLimit can expose just a prefix of the array; every caller here passes the full length.
	 */
	private void setBuffer(byte[] buffer, int bufferLimit) {
		this.bufferPos = 0;
		this.bufferLimit = bufferLimit;
		this.buffer = buffer;
	}

	/**
	 * After the start header, an id other than 1 means an encoded header: readEncodedHeader
	 * decodes it into the buffer from pack data 32 bytes into the stream, and the following readId
	 * consumes the decoded header's own leading id. Sections then come in fixed order, each
	 * optional and each followed by a fresh id: 2 archive properties, 3 additional streams, 4 main
	 * streams info, then 5 files info. An id of 0 there ends with no files; any other id is
	 * invalid.
	 */
	public void readDatabase() throws ArchiveException {
		readStartHeader();
		int type = readId();
		// An id of -1 ends parsing with the public lists left empty.
		if (type == -1)
			return;
		// One entry per unpacked stream in folder order; readFilesInfo hands them out in that
		// order to the files that have streams.
		LongList unpackSizes = new LongList(); // 解压后的数据流大小
		BooleanList digestsThenCrcsDefined = new BooleanList();
		IntList digestsThenCrcs = new IntList();
		DataBlockList dataBlocks = new DataBlockList();
		if (type != 1) {
			headerPacked = true;
			long dataStartPos = 32;
			readEncodedHeader(dataStartPos, 0, dataBlocks);
			readId();
		} else {
			headerPacked = false;
			dataEncrypted = false;
		}
		type = readId();

		if (type == 2) {
			readArchiveProperties();
			type = readId();
		}
		if (type == 3) {
			readEncodedHeader(0, 0, dataBlocks);
			type = readId();
		}

		LongList packSizes = new LongList(); // 除去标头后压缩数据流大小
		BooleanList packCrcsDefined = new BooleanList();
		IntList packCrcs = new IntList();
		IntList numUnpackStreamsInFolders = new IntList();// 解压数据流数量
		
		if (type == 4) {
			long packPos = readStreamsInfo(dataBlocks, 0, packSizes, packCrcsDefined, packCrcs, folders, numUnpackStreamsInFolders,
							unpackSizes, digestsThenCrcsDefined, digestsThenCrcs);
			// Example: packPos 0 and pack sizes 100 and 50 give offsets 32 and 132.
			long position = 32 + packPos;
			for (int i = 0; i < packSizes.size(); i++) {
				PackStream pack = new PackStream();
				pack.offset = position;
				pack.size = packSizes.get(i);
				pack.crc = packCrcs.get(i);
				position += pack.size;
				packStreams.add(pack);
			}
			// Folders take consecutive pack streams, as many as each has packed stream indices:
			// folders needing 1 and 2 streams get pack stream 0 and pack streams 1 and 2.
			for (int i = 0, packStreamIndex = 0; i < folders.size(); i++) {
				Folder folder = folders.get(i);
				// readSubStreams supplies 1 per folder when the archive gives no counts.
				folder.numUnpackStreams = numUnpackStreamsInFolders.get(i);
				folder.packStreams = new PackStreamList();
				for (int j = 0; j < folder.packedStreamIndices.size(); j++) {
					// 将压缩数据流对应到文件夹
					folder.packStreams.add(packStreams.get(packStreamIndex + j));
				}
				packStreamIndex += folder.packedStreamIndices.size();
			}
			type = readId();
		}

		IntList propertyTypes = new IntList();

		if (type == 0) {
			return;
		}
		if (type == 5) {
			// These record which property ids were present; readFilesInfo appends its own.
			if (!packSizes.isEmpty())
				propertyTypes.add(6);
			if (!digestsThenCrcs.isEmpty())
				propertyTypes.add(10);
			readFilesInfo(files, propertyTypes, unpackSizes, digestsThenCrcs, digestsThenCrcsDefined, dataBlocks);
		} else
			invalidFormat();
		// Each folder claims files in archive order until it has numUnpackStreams files with a
		// stream; files without a stream are passed over but still get an index. Example: a count
		// of 2 and files A (stream), B (none), C (stream) give fileIndices [0, 2].
		for (int i = 0, fileIndex = 0; i < folders.size(); i++) {
			Folder folder = folders.get(i);
			int j = 0;
			while (j < folder.numUnpackStreams) {
				ArchiveEntry file = files.get(fileIndex);
				file.index = fileIndex;
				file.encrypted = folder.isEncrypted();
				if (file.hasStream()) {
					folder.fileIndices.add(fileIndex);
					j++;
				}
				fileIndex++;
			}
		}
	}

	// 读取存档属性
	private void readArchiveProperties() {
		while(readId() != 0) {
			skip();
		}
	}

	// 外部数据处理
	private void readExternalData(DataBlockList dataBlocks) {
		// A non-zero flag byte redirects later reads to dataBlocks[index] via setBuffer; a zero
		// flag keeps the current source.
		boolean external = readByte() != 0;
		if (external) {
			int index = readCount();
			if (index <= 0 || index >= dataBlocks.size()) {
				failFormat("Read External part data error");
			}
			setBuffer(dataBlocks.get(index), dataBlocks.get(index).length);
		}
	}

	//读取文件信息
	private void readFilesInfo(EntryList files, IntList propertyTypes, LongList unpackSizes, IntList digestsThenCrcs, BooleanList digestsThenCrcsDefined, DataBlockList dataBlocks) {
		// Entries are recreated, then property records (id, size, payload) are read until id 0,
		// and a final pass hands out sizes and CRCs.
		files.clear();
		int numFiles = readCount();
		// The count is capped at the known unpacked sizes plus eight per remaining byte before any
		// entry is allocated.
		if (numFiles < 0 || numFiles > unpackSizes.size() + 8L * available())
			failFormat("Number of files invalid");

		for (int i = 0; i < numFiles; i++)
			files.add(new ArchiveEntry());

		propertyTypes.add(9);
		BooleanList emptyStreamVector = new BooleanList();//是否是空文件流 长度等于文件数量
		// Every file starts out with a stream, so without an empty-stream record each file takes
		// the next unpack size.
		setBits(emptyStreamVector, numFiles, false);// 默认为false

		BooleanList emptyFileVector = new BooleanList();
		BooleanList antiFileVector = new BooleanList();
		int numEmptyStreams = 0;
		// Ids above 0x40000000 and unlisted ids are skipped by their recorded size; handled ids
		// consume their payload through their own readers.
		for(;;) {
			int type = readId();
			if(type == 0)
				break;
			long size = readNumber();
			boolean addPropIdToList = true;
			boolean isKnownType = true;
			if (type > 0x40000000) {
				isKnownType = false;
			} else {
				switch(type) {
					case 14: {// 空数据流
						// emptyFileVector and antiFileVector are sized here to one entry per empty
						// stream, so records 15 and 16 rely on this record coming first to know
						// how many bits to read.
						readBitVector(numFiles, emptyStreamVector);
						for (int i = 0; i < emptyStreamVector.size(); i++)
							if (emptyStreamVector.get(i))
								numEmptyStreams++;
						setBits(emptyFileVector, numEmptyStreams, false);
						setBits(antiFileVector, numEmptyStreams, false);
						break;
					}
					case 15: {// 空文件
						readBitVector(numEmptyStreams, emptyFileVector);
						break;
					}
					case 16: {// 反文件
						readBitVector(numEmptyStreams, antiFileVector);
						break;
					}
					case 17: {// 文件名
						readExternalData(dataBlocks);
						for (int i = 0; i < files.size(); i++)
							files.get(i).name = readString();
						break;
					}
					case 18:
					case 19:
					case 20: {// 创建、访问、修改时间
						LongList times = new LongList();
						// Layout: defined bits or an all-defined flag, an optional external
						// redirect, then an 8-byte value per defined file; undefined files get 0
						// before conversion.
						readNumbers(dataBlocks, times, numFiles);
						for (int i = 0; i < numFiles; i++) {
							ArchiveEntry file = files.get(i);
							long t = times.get(i);
							if (type == 18) {
								file.created = ArchiveEntry.fromFileTime(t);
							} else if (type == 19) {
								file.lastAccessed = ArchiveEntry.fromFileTime(t);
							} else {
								file.lastModified = ArchiveEntry.fromFileTime(t);
							}
						}
						break;
					}
					case 21: {// 文件属性
						BooleanList boolVector = new BooleanList();
						// Same layout as the times but with 4-byte values; attributesDefined
						// mirrors each bit.
						readBitVectorOrAll(files.size(), boolVector);
						readExternalData(dataBlocks);
						for (int i = 0; i < numFiles; i++) {
							ArchiveEntry file = files.get(i);
							file.attributesDefined = boolVector.get(i);
							if (file.attributesDefined) {
								file.attributes = readStreamUInt32();
							}
						}
						break;
					}
					case 24: {// 起始位置
						LongList packed = new LongList();
						readNumbers(dataBlocks, packed, numFiles);
						for (int i = 0; i != numFiles; i++)
							files.get(i).startPosition = packed.get(i);
						break;
					}
					case 25: {// 填充字节, 必须为0
						// Padding of the recorded size; every byte must be zero, and its id is not
						// added to propertyTypes.
						for (long i = 0; i < size; i++)
							if (readByte() != 0)
								invalidFormat();
						addPropIdToList = false;
						break;
					}
					default: {
						isKnownType = false;
						addPropIdToList = false;
						break;
					}
				}
			}
			if (isKnownType) {
				if (addPropIdToList)
					propertyTypes.add(type);
			} else {
				skipBytes(size);
			}
		}
		// A file with a stream takes the next unpackSizes and CRC entries in order; an
		// empty-stream file takes the next emptyFileVector bit, false meaning directory. Without
		// record 15 every bit is false, so every empty-stream file becomes a directory. Example:
		// emptyStream [F,T,F] and emptyFile [F] make file 1 a directory and give files 0 and 2
		// unpackSizes[0] and unpackSizes[1].
		int emptyFileIndex = 0, sizeIndex = 0;
		int numAntiItems = 0;
		for (int i = 0; i < numEmptyStreams; i++)
			if (antiFileVector.get(i))
				numAntiItems++;
		
		for(int i = 0; i < numFiles; i++){
			ArchiveEntry f = files.get(i);
			if(!emptyStreamVector.get(i)){//非空数据流
				f.isDirectory = false;
				f.size = unpackSizes.get(sizeIndex);
				f.crc = digestsThenCrcs.get(sizeIndex);
				f.crcDefined = digestsThenCrcsDefined.get(sizeIndex);
				sizeIndex++;
				continue;
			}
			f.isDirectory = !emptyFileVector.get(emptyFileIndex);
			emptyFileIndex++;
			f.size = 0;
			f.crcDefined = false;//没有crc
		}
	}

	private void invalidFormat() throws ArchiveException {
		throw new ArchiveException("Format invalid");
	}

	private void failFormat(String msg) throws ArchiveException {
		throw new ArchiveException("Format invalid:" + msg);
	}

	/**
	 * Dispatches sections until id 0: pack info, whose pack position is returned (0 if absent),
	 * folders, and substreams. Any other id, including those above 0x40000000, is rejected.
	 */
	private long readStreamsInfo(DataBlockList dataBlocks, long expectedDataSize, LongList packSizes, BooleanList packCrcsDefined, IntList packCrcs, FolderList folders, IntList numUnpackStreamsInFolders, LongList unpackSizes, BooleanList digestsThenCrcsDefined, IntList digestsThenCrcs) {
		long dataOffset = 0;
		for(;;) {
			int type = readId();
			if (type > 0x40000000)
				invalidFormat();
			switch(type) {
				case 0: {// 结束
					return dataOffset;
				}
				case 6: {// 打包信息
					dataOffset = readPackInfo(expectedDataSize, packSizes, packCrcsDefined, packCrcs);
					break;
				}
				case 7: {// 文件夹信息
					readFolders(dataBlocks, folders);
					break;
				}
				case 8: {// 子数据流信息
					readSubStreams(folders, numUnpackStreamsInFolders, unpackSizes, digestsThenCrcsDefined, digestsThenCrcs);
					break;
				}
				default:
					invalidFormat();
			}
		}
	}

	/**
	 * The first loop stops at id 10, 9 or 0, so the id following the counts tells whether sizes
	 * (9) and then CRCs (10) follow.
	 */
	private void readSubStreams(FolderList folders, IntList numUnpackStreamsInFolders, LongList unpackSizes, BooleanList digestsThenCrcsDefined, IntList digestsThenCrcs) {
		long numStreams;
		boolean isEnd;
		numUnpackStreamsInFolders.clear();

		int type = 0;
		isEnd = false;
		while(isEnd == false) {
			type = readId();
			switch(type) {
				case 13: {// 每个文件夹的解压数据流个数
					for (int i = 0; i < folders.size(); i++) {
						numUnpackStreamsInFolders.add(readCount());
					}
					break;
				}
				case 10:
				case 9:
				case 0: {
					isEnd = true;
					break;
				}
				default:
					skip();
			}
		}

		// 默认值
		if (numUnpackStreamsInFolders.isEmpty()) {
			// Without a count record each folder holds one stream.
			for (int j = 0; j < folders.size(); j++)
				numUnpackStreamsInFolders.add(1);
		}

		isEnd = false;
		boolean hasSizes = type == 9;
		for (int i = 0; i < numUnpackStreamsInFolders.size(); i++) {
			numStreams = numUnpackStreamsInFolders.get(i);
			if (numStreams == 0)
				continue;
			// With sizes present, all but the last stream of a folder are listed, and the last is
			// the folder's unpack size minus their sum. Example: a folder of size 100 with three
			// streams and listed sizes 30 and 50 yields 30, 50 and 20. A folder with zero streams
			// adds nothing.
			long sum = 0;
			for (int j = 1; j < numStreams; j++) {
				if (hasSizes) {
					long size = readNumber();
					unpackSizes.add(size);
					sum += size;
				}
			}

			// 最后一个数据流的大小为文件夹解压大小减去其余数据流大小
			unpackSizes.add(folders.get(i).getUnpackSize() - sum);
		}

		if (hasSizes)
			type = readId();

		int numDigests = 0, numDigestsTotal = 0;
		// A folder with one stream and a defined folder CRC reuses that CRC and needs no stored
		// digest. Example: counts 1 (CRC defined) and 3 give numDigests 3 and numDigestsTotal 4.
		for (int i = 0; i < folders.size(); i++) {
			numStreams = numUnpackStreamsInFolders.get(i);
			if (numStreams != 1 || !folders.get(i).crcDefined)
				numDigests += numStreams;
			numDigestsTotal += numStreams;
		}

		isEnd = false;
		while(!isEnd) {
			switch(type) {
				case 10: {// 数据流的crc
					BooleanList digestsDefined = new BooleanList();
					IntList digests = new IntList();
					readDigestValues(numDigests, digestsDefined, digests);
					// Builds one entry per unpacked stream in folder order, matching unpackSizes,
					// mixing reused folder CRCs with the digests read.
					for (int i = 0, digestIndex = 0; i < folders.size(); i++) {
						numStreams = numUnpackStreamsInFolders.get(i);
						Folder folder = folders.get(i);
						if (numStreams == 1 && folder.crcDefined) {
							digestsThenCrcsDefined.add(true);
							digestsThenCrcs.add(folder.crc);
						} else {
							for (int j = 0; j < numStreams; j++) {
								digestsThenCrcsDefined.add(digestsDefined.get(digestIndex));
								digestsThenCrcs.add(digests.get(digestIndex++));
							}
						}
					}
					break;
				}
				case 0: {
					isEnd = true;
					// With no CRC record, one undefined zero entry per stream keeps this list
					// aligned with unpackSizes for readFilesInfo.
					if (digestsThenCrcsDefined.isEmpty()) {
						setBits(digestsThenCrcsDefined, numDigestsTotal, false);
						digestsThenCrcs.clear();
						for (int i = 0; i < numDigestsTotal; i++)
							digestsThenCrcs.add(0);
					}
					break;
				}
				default:
					skip();
			}
			if (!isEnd)
				type = readId();
		}
	}

	// 读取打包信息
	// packSizes 打包数据流大小 packCrcsDefined是否存在crc
	// packCrcs crc校验信息
	private long readPackInfo(long dataOffset, LongList packSizes, BooleanList packCrcsDefined, IntList packCrcs) {
		// Layout: pack position, stream count, then after id 9 one size per pack stream, then
		// optional CRC records until id 0.
		long packPos = readNumber();
		int numPackStreams = readCount();
		skipUntil(9);

		packSizes.clear();
		for (int i = 0; i < numPackStreams; i++) {
			packSizes.add(readNumber());
		}
		for (;;) {
			int type = readId();
			if (type == 0) {
				break;
			}
			if (type == 10) {
				readDigestValues(numPackStreams, packCrcsDefined, packCrcs);
				continue;
			}
			skip();
		}
		// Without a CRC record, one undefined zero entry per pack stream lets readDatabase call
		// packCrcs.get(i) for each size.
		if (packCrcsDefined.isEmpty()) {
			setBits(packCrcsDefined, numPackStreams, false);
			packCrcs.clear();
			for (int i = 0; i < numPackStreams; i++)
				packCrcs.add(0);
		}
		return packPos;
	}

	/**
	 * Defined bits or an all-defined flag, then a 4-byte little-endian CRC only for each defined
	 * item; the rest get 0. Example: three items with bits 1, 0, 1 read 8 bytes of CRCs.
	 */
	private void readDigestValues(int numItems, BooleanList digestsDefined, IntList digests) {
		readBitVectorOrAll(numItems, digestsDefined);
		digests.clear();
		for (int i = 0; i < numItems; i++) {
			int crc = 0;
			if(digestsDefined.get(i))
				crc = readStreamUInt32();
			digests.add(crc);
		}
	}

	// 读取文件夹信息
	private void readFolders(DataBlockList dataBlocks, FolderList folders) {
		// Layout: after id 11 the folder count, an optional external redirect and each folder's
		// coders; after id 12 one unpack size per output stream of every folder; then optional
		// folder CRCs until id 0.
		skipUntil(11);
		int numFolders = readCount();
		readExternalData(dataBlocks);

		folders.clear();
		for (int i = 0; i < numFolders; i++) {
			Folder folder = new Folder();
			folders.add(folder);
			readFolderInfo(folder);
		}

		skipUntil(12);
		for (int i = 0; i < numFolders; i++) {
			Folder folder = folders.get(i);
			int numStreams = folder.getNumOutStreams();
			for (int j = 0; j < numStreams; j++) {
				long unpackSize = readNumber();
				folder.unpackSizes.add(unpackSize);
			}
		}
		for (;;) {
			int type = readId();
			if (type == 0) {
				break;
			}

			if (type == 10) {// 文件夹的crc
				BooleanList digestsDefined = new BooleanList();
				IntList digests = new IntList();
				readDigestValues(numFolders, digestsDefined, digests);
				for (int i = 0; i < numFolders; i++) {
					Folder folder = folders.get(i);
					folder.crcDefined = digestsDefined.get(i);
					folder.crc = digests.get(i);
				}
			}
			skip();
		}
	}

	/**
	 * Reads the encoded header's streams info into local lists, copies the first pack size's worth
	 * of bytes at dataStartPos + packPos into memory, and decodes them with the first folder, its
	 * decoders built unattended from the reader's password. The decoded bytes replace the parse
	 * buffer, so the caller's next readId continues inside the decoded header.
	 */
	private long readEncodedHeader(long dataStartPos, long packOffset, DataBlockList dataBlocks) throws ArchiveException {
		LongList packSizes = new LongList();
		BooleanList packCrcsDefined = new BooleanList();
		IntList packCrcs = new IntList();
		FolderList folders = new FolderList();
		long packPos = readStreamsInfo(null, packOffset, packSizes, packCrcsDefined, packCrcs, folders, new IntList(), new LongList(), new BooleanList(), new IntList());
		Folder folder = folders.get(0);
		PackStreamList packStreams = new PackStreamList();
		long position = 0;
		for (int i = 0; i < packSizes.size(); i++) {
			PackStream pack = new PackStream();
			// Offsets are relative to the in-memory header array, so the first pack stream starts
			// at 0.
			pack.offset = position;
			pack.size = packSizes.get(i);
			pack.crc = packCrcs.get(i);
			position += pack.size;
			packStreams.add(pack);
		}
		dataEncrypted = folder.isEncrypted();

		folder.numUnpackStreams = 1;
		long unpackSize = packSizes.get(0);
		long streamLength;
		try {
			streamLength = this.stream.length();
		} catch(IOException e) {
			throw new ArchiveException(e);
		}
		// Bounded by the stream length and int range before the array is allocated.
		if (unpackSize < 0 || unpackSize > streamLength || unpackSize > Integer.MAX_VALUE)
			failFormat("Encoded header size invalid");
		byte[] header = new byte[(int)unpackSize];
		
		new RangeInputStream(this.stream, dataStartPos + packPos, unpackSize).read(header, 0, header.length);
		SeekableStream headerStream;
		try {
			headerStream = new SeekableStream(header);
		} catch(IOException e) {
			throw new ArchiveException(e);
		}
		// With no provider and unattended mode, only this.password is used; when a coder needs a
		// password and none is set, it fails.
		applyPasswords(folder, 0, null, true, this.password);
		ByteArraySink out = new ByteArraySink("");
		decodeFolder(folder, packStreams, "", headerStream, out);
		header = out.toByteArray();
		this.setBuffer(header, header.length);//解压后的数据添加到缓存区进行二次读取
		return packPos;
	}


	// 解析文件夹信息
	private void readFolderInfo(Folder folder) {
		// Each coder starts with a flag byte: the low four bits give the method id length (at most
		// 8 accepted), 0x10 marks explicit in/out stream counts (otherwise 1 and 1), 0x20 marks a
		// properties block, and 0x80 is rejected.
		int numCoders = readCount();
		folder.coders.clear();
		int numInStreams = 0, numOutStreams = 0;
		for (int i = 0; i < numCoders; i++) {
			int flags = readByte();
			int idSize = flags & 0xF; // 获取id大小
			byte[] idBytes = new byte[15];
			// idBytes has room for 15 bytes, the most a four-bit length can ask for, so this read
			// fits even before the length check.
			readBytes(idBytes, 0, idSize);
			if (idSize > 8)
				invalidFormat();
			long id = 0;
			// Big-endian: id bytes 0x12 0x34 give 0x1234.
			for (int j = 0; j < idSize; j++)
				// 大端字节转long
				id |= ((long)(idBytes[idSize - 1 - j] & 0xFF)) << (8 * j);
			Coder coder = Coder.create(id);
			folder.coders.add(coder);
			if ((flags & 0x10) != 0) {
				coder.numInStreams = readCount();
				coder.numOutStreams = readCount();
			} else {
				coder.numInStreams = 1;
				coder.numOutStreams = 1;
			}
			if ((flags & 0x20) != 0) {
				int propertiesSize = readCount();
				if (propertiesSize < 0 || propertiesSize > available())
					invalidFormat();
				coder.properties = new byte[propertiesSize];
				readBytes(coder.properties, 0, propertiesSize);
			}

			if ((flags & 0x80) != 0) {
				invalidFormat();
			}
			numInStreams += coder.numInStreams;
			numOutStreams += coder.numOutStreams;
		}

		// Each output stream but one feeds another coder through a bind pair. Example: two coders
		// with one in and one out each give one bind pair and one pack stream.
		int numBindPairs = numOutStreams - 1;
		folder.bindPairs.clear();
		for (int i = 0; i < numBindPairs; i++) {
			BindPair bp = new BindPair();
			bp.inIndex = readCount();
			bp.outIndex = readCount();
			folder.bindPairs.add(bp);
		}

		if (numInStreams < numBindPairs) {
			invalidFormat();
		}
		// In-streams not bound to a coder are fed from pack streams; when there is exactly one, it
		// is the first unbound in-stream and is not stored in the data.
		int numPackStreams = numInStreams - numBindPairs;
		folder.packedStreamIndices.clear();
		if (numPackStreams == 1) {

			for (int i = 0; i < numInStreams; i++) {
				if (folder.findBindPairForInStream(i) < 0) {
					folder.packedStreamIndices.add(i);
					break;
				}
			}
			if (folder.packedStreamIndices.size() != 1)
				invalidFormat();
		} else {
			for (int i = 0; i < numPackStreams; i++) {
				folder.packedStreamIndices.add(readCount());
			}
		}
	}

	/**
	 * Bytes left in the current source: the buffer when one is set, otherwise the stream from its
	 * position to the end.
	 */
	private long available() {
		if (this.buffer != null && this.buffer.length > 0)
			return this.bufferLimit - this.bufferPos;
		try {
			return stream.length() - stream.position();
		} catch(IOException e) {
			throw new ArchiveException(e);
		}
	}

	private static void setBits(BooleanList bits, int len, boolean value) {
		bits.clear();
		for (int i = 0; i < len; i++)
			bits.add(value);
	}

	/**
	 * Little-endian: bytes 0x34 0x12 give 0x1234.
	 */
	private static int readUInt16(byte[] buf, int offset) {
		int n = 0;
		for (int i = 0; i < 2; i++) {
			n |= (buf[offset + i] & 0xFF) << (8 * i);
		}
		return n;
	}

	private static int readInt32(byte[] buf, int offset) {
		int n = 0;
		for (int i = 0; i < 4; i++) {
			n |= (buf[offset + i] & 0xFF) << (8 * i);
		}
		return n;
	}

	/**
	 * The high half is sign-extended when widened, but the 32-bit shift discards those bits; the
	 * low half is masked to stop sign extension.
	 */
	private static long readInt64(byte[] buf, int offset) {//byte数组组合成为long
		long high = readInt32(buf, offset + 4);
		return (high << 32) | (0xFFFFFFFFL & readInt32(buf, offset));
	}

	private void readNumbers(DataBlockList dataBlocks, LongList vals, int numItems) {
		BooleanList boolVector = new BooleanList();
		int i;
		readBitVectorOrAll(numItems, boolVector);
		readExternalData(dataBlocks);
		for (i = 0; i < numItems; i++) {
			long val = 0;
			if(boolVector.get(i))
				val = readStreamUInt64();
			vals.add(val);
		}
	}
	/**
	 * Bits are taken most significant first, one new byte every eight items. Example: three items
	 * from byte 0xA0 give true, false, true.
	 */
	private void readBitVector(int numItems, BooleanList bits) {
		bits.clear();
		int b = 0;
		int mask = 0;
		for(int i = 0; i < numItems; i++) {
			if(mask == 0) {
				b = readByte();
				mask = 0x80;
			}
			bits.add((b&mask) != 0);
			mask >>= 1;
		}
	}
	
	/**
	 * A non-zero leading byte means every item is set and no vector follows.
	 */
	private void readBitVectorOrAll(int numItems, BooleanList bits) {
		if(readByte() == 0) {
			readBitVector(numItems, bits);
			return;
		}
		bits.clear();
		for (int i = 0; i < numItems; i++)
			bits.add(true);
	}

	/**
	 * Each other positive id is followed by one consumed byte; an id of 0 or below is rejected.
	 */
	private void skipUntil(int expectedType) {
		for(;;) {
			int type = readId();
			if(type == expectedType) break;
			if(type <= 0) invalidFormat();
			readByte();
		}
	}

	private void skip() {

	}

	private void skipBytes(long count) {
		for (long i = 0; i < count; i++)
			readByte();
	}

	/**
	 * Appends 16-bit little-endian units as chars until a zero unit; running out of bytes first is
	 * invalid.
	 */
	private String readString() {//读取文件名
		StringBuffer s = new StringBuffer();
		byte[] buf = new byte[2];
		for(;;) {
			if (readBytes(buf, 0, 2) < 2)
				invalidFormat();
			int c = readUInt16(buf, 0);
			if (c == 0)
				break;
			s.append((char)c);
		}
		return s.toString();
	}

	private int readId() {
		return (int)readNumber();
	}

	private int readCount() {
		return (int)readNumber();
	}

	/**
	 * Each leading 1 bit of the first byte, from the top, adds one more little-endian byte, and
	 * the bits after the first 0 bit become the highest part. Example: 0x05 gives 5; 0x81 then
	 * 0x23 stores 0x23 and adds (0x81 & 0x3F) << 8, giving 0x123 = 291. A first byte of 0xFF reads
	 * eight more bytes.
	 */
	private long readNumber() {
		int firstByte = readByte();
		int mask = 0x80;
		long value = 0;

		for (int i = 0; i < 8; i++) {
			if ((firstByte & mask) == 0) {
				long highPart = firstByte & (mask - 1);
				value += highPart << (i * 8);
				return value;
			}

			int b = readByte();
			value |= ((long)b << (8 * i));

			mask >>= 1;
		}

		return value;
	}
	
	private int readStreamUInt32() {
		byte[] buf = new byte[4];
		readBytes(buf, 0, 4);
		return readInt32(buf, 0);
	}

	private long readStreamUInt64() {
		byte[] buf = new byte[8];
		readBytes(buf, 0, 8);
		return readInt64(buf, 0);
	}

	/**
	 * Stops early at the array end or when readByte returns a negative value, and returns how many
	 * bytes were stored.
	 */
	private int readBytes(byte[] buf, int offset, int length) throws ArchiveException {
		int count = 0;
		for(int i = 0; i < length; i++) {
			if(offset + i >= buf.length) break;
			int b = readByte();
			if(b < 0) break;
			buf[offset + i] = (byte)b;
			count += 1;
		}
		return count;
	}

	/**
	 * Buffer mode returns an unsigned byte 0..255; stream mode returns the stream's value
	 * unchanged.
	 */
	private int readByte() throws ArchiveException {
		int r;
		if(this.buffer == null || this.buffer.length <= 0) {
			try {
				r = stream.read();
			} catch(IOException e) {
				throw new ArchiveException(e);
			}
			return r;
		}

		byte b = this.buffer[bufferPos];
		bufferPos++;
		// After the last buffered byte the buffer is dropped, so the next read switches to the
		// stream.
		if (bufferPos >= this.buffer.length||bufferPos >= this.bufferLimit) {
			this.buffer = null;
			this.bufferPos = 0;
			this.bufferLimit = 0;
		}
		return b&0xFF;
	}
}
