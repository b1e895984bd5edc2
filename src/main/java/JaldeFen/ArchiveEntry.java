/*
 * Plain record of one 7z archive entry, with public fields and a FILETIME converter.
 */
package JaldeFen;

import java.util.Date;

/**
 * One file or folder listed in a 7z archive.
 */
class ArchiveEntry {
	public int index;
	public String name;
	public long size;
	public int crc;
	public boolean crcDefined;
	public boolean isDirectory;
	public boolean encrypted;
	public Date created;
	public Date lastAccessed;
	public Date lastModified;
	public boolean attributesDefined;
	public int attributes;
	public long startPosition;

	// 空文件和文件夹没有数据流
	public boolean hasStream() {
		return !isDirectory && size > 0;
	}

	// FILETIME: 从1601-01-01起的100纳秒数
	public static Date fromFileTime(long fileTime) {
		// Divides 100 ns ticks by 10000 to get milliseconds, then subtracts the 1601-to-1970 gap:
		// 116444736000000000 gives Date(0).
		return new Date(fileTime / 10000 - 11644473600000L);
	}
}
