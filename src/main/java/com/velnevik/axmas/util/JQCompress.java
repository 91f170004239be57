/*
 * Compresses and expands byte arrays in the GZIP format, entirely in memory, through a
 * ByteArrayOutputStream.
 */
package com.velnevik.axmas.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 压缩算法(GZIP)
 */
public class JQCompress {

	/**
	 * 对 inputbytes 进行 GZIP 压缩
	 * 
	 * @param inputbytes
	 * @return
	 * @throws IOException
	 */
	public static byte[] compress(byte[] inputbytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		try {
			gzip.write(inputbytes);
		} finally {
			// Closing finishes the deflate data and writes the GZIP trailer. The bytes are taken
			// only after this, since before it the output is incomplete.
			gzip.close();
		}
		return out.toByteArray();
	}

	/**
	 * 对 inputbytes 进行 GZIP 解压缩
	 * 
	 * @param inputbytes
	 * @return
	 * @throws IOException
	 */
	public static byte[] uncompress(byte[] inputbytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The constructor reads the GZIP header at once, so empty or non-GZIP input fails here
		// with an IOException.
		GZIPInputStream gunzip = new GZIPInputStream(new ByteArrayInputStream(inputbytes));
		try {
			byte[] buffer = new byte[1024];
			int n;
			// read gives -1 at the end of the data, which ends the loop; a read of 0 bytes writes
			// nothing and the loop continues.
			while ((n = gunzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			gunzip.close();
		}
		return out.toByteArray();
	}
}
