/*
 * Static helpers for local files: reading and writing whole files as strings or bytes, copying,
 * deleting and creating folders. They also check a file's contents against an MD5 hex digest held
 * in one dot-separated part of its own name. That check splits the name with explode, hashes the
 * contents in 4096-byte chunks with getFileMd5, and turns the digest into lowercase hex with
 * toHexString for a case-insensitive comparison.
 */
package com.misarel.poseidon;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	public static String getFileName(String url) {
		int index = url.lastIndexOf('/');
		return url.substring(index + 1);
	}

	public static boolean fileExists(String filePath) {
		return new File(filePath).exists();
	}

	/**
	 * An existing path passes even if it is a regular file; only a failed mkdirs raises
	 * IOException.
	 */
	public static void ensureFolder(File folder) throws IOException {
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				throw new IOException("Unable to mkdirs for "
						+ folder.getAbsolutePath());
			}
		}
	}

	public static void ensureFolder(String folder) throws IOException {
		ensureFolder(new File(folder));
	}

	public static String readFileToString(File file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToString(file);
	}

	public static String readFileToString(String path) throws IOException {
		return org.apache.commons.io.FileUtils
				.readFileToString(new File(path));
	}

	public static byte[] readFileToBytes(File path) throws IOException {
		FileInputStream fin = new FileInputStream(path);
		// The buffer is sized from the file's length and read until it is full.
		try {
			byte[] buffer = new byte[(int) path.length()];
			new DataInputStream(fin).readFully(buffer);
			return buffer;
		} finally {
			fin.close();
		}
	}

	public static byte[] readFileToBytes(String path) throws IOException {
		return readFileToBytes(new File(path));
	}

	public static void writeBytesToFile(String path, byte[] buffer)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(new File(path));
		try {
			fos.write(buffer);
		} finally {
			fos.close();
		}
	}

	/**
	 * The whole source is held in memory and the target is overwritten. A missing source returns
	 * false without touching the target.
	 */
	public static boolean copyFile(String sourcePath, String targetPath)
			throws IOException {
		File sourceFile = new File(sourcePath);
		if (sourceFile.exists()) {
			byte[] buffer = readFileToBytes(sourceFile);
			writeBytesToFile(targetPath, buffer);
			return true;
		}
		return false;
	}

	public static void writeStringToFile(File file, String s)
			throws IOException {
		org.apache.commons.io.FileUtils.writeStringToFile(file, s);
	}

	public static void delete(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	static char toHexChar(int i) {
		if (i > 9) {
			return (char) ((i - 10) + 'a');
		} else {
			return (char) (i + '0');
		}
	}

	public static String toHexString(byte[] buf) {
		char[] cs = new char[buf.length << 1];
		for (int i = 0, j = 0; i < buf.length; i++) {
			// The shift sign-extends negative bytes, so the mask is needed: byte 0xAB gives (-85
			// >> 4) & 0xf = 10 for 'a', then 0xB for 'b', making "ab".
			cs[j++] = toHexChar((buf[i] >> 4) & 0xf);
			cs[j++] = toHexChar(buf[i] & 0xf);
		}
		return new String(cs);
	}

	public static String getFileMd5(File file) throws NoSuchAlgorithmException,
			IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		FileInputStream is = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		int length;
		try {
			while ((length = is.read(buffer)) > 0) {
				md.update(buffer, 0, length);
			}
		} finally {
			is.close();
		}
		return toHexString(md.digest());
	}

    /**
     * Splits on each occurrence of separator and keeps empty parts: "a..b" with "." gives [a, ,
     * b], and input without the separator gives a one-element list. Each new search starts one
     * character past the previous match.
     */
    public static List<String> explode(String separator, String s) {
        int pos = 0;
        List<String> list = new ArrayList<String>();
        while (true) {
            int end = s.indexOf(separator, pos);
            if (end < 0) {
                break;
            }
            list.add(s.substring(pos, end));
            pos = end + 1;
        }
        list.add(s.substring(pos));
        return list;
    }

	/**
	 * md5PartReverseIndex counts parts from the end of the dot-split name: a.0123abcd.apk has 3
	 * parts, and index 2 selects part 1, 0123abcd. A name with fewer parts than the index fails
	 * without hashing.
	 */
	static boolean checkFileMd5(File file, int md5PartReverseIndex)
			throws NoSuchAlgorithmException, IOException {
		List<String> list = explode(".", file.getName());
		if (list.size() < md5PartReverseIndex) {
			// no md5 part in the file name
			return false;
		} else {
			String s1 = list.get(list.size() - md5PartReverseIndex);
			String s2 = getFileMd5(file);
			return s1.equalsIgnoreCase(s2);
		}
	}

	public static boolean checkFileMd5(File file)
			throws NoSuchAlgorithmException, IOException {
		return checkFileMd5(file, 2);
	}

	/**
	 * Index 3 skips one more trailing part, so a.0123abcd.apk.tmp checks the same part as above.
	 */
	public static boolean checkTmpFileMd5(File file)
			throws NoSuchAlgorithmException, IOException {
		return checkFileMd5(file, 3);
	}

}
