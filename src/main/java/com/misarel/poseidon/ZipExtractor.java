/*
 * Opens a zip archive once in the constructor and serves its entries by name, as UTF-8 text or
 * copied to a file path, until close.
 */
package com.misarel.poseidon;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Reads entries out of a zip file, such as the apk.
 */
public class ZipExtractor {
	private final ZipFile zip;

	public ZipExtractor(String zipPath) throws IOException {
		zip = new ZipFile(zipPath);
	}

	public boolean exists(String entry) {
		return zip.getEntry(entry) != null;
	}

	private ZipEntry entry(String name) throws FileNotFoundException {
		ZipEntry entry = zip.getEntry(name);
		// A missing entry becomes a FileNotFoundException naming both the entry and the archive.
		if (entry == null) {
			throw new FileNotFoundException(name + " not in " + zip.getName());
		}
		return entry;
	}

	public String extractFileToString(String entry) throws IOException {
		InputStream in = zip.getInputStream(entry(entry));
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}

	public void extractFile(String entry, String outPath) throws IOException {
		extractFile(entry(entry), outPath);
	}

	public void extractFile(ZipEntry entry, String outPath) throws IOException {
		InputStream in = zip.getInputStream(entry);
		// The output file is created or truncated before copying.
		OutputStream out = new FileOutputStream(outPath);
		try {
			IOUtils.copy(in, out);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Entries can only be read while the archive is open; ZipFile rejects this call after close.
	 */
	public Enumeration<? extends ZipEntry> entries() {
		return zip.entries();
	}

	public void close() throws IOException {
		zip.close();
	}
}
