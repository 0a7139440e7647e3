/*
 * Packs files and folder trees into zip archives and reads them back: it can list the entries,
 * open one entry as a stream, or extract a whole archive into a folder. There are two packing
 * paths. zipFiles recurses through zipFile with a 1 MiB buffer and uses each top-level item's name
 * as the entry prefix. zipPath recurses through zip with a shared static 2 KiB buffer and stores
 * only the contents of the source folder. UnZipFolder writes entries under the output folder after
 * checking that each resolved path stays inside it.
 */
package com.fenterio.chcp.main.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	/**
	 * Used both as the stream buffer size and as the read array in zipFile, so every file that is
	 * zipped allocates 1 MiB.
	 */
	private static final int BUFF_SIZE = 1024 * 1024; // 1M Byte

	public static void zipFiles(ArrayList<File> filesList, File zipFile)
			throws IOException {

		ZipOutputStream zipStream = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(zipFile),
						BUFF_SIZE));
		for (File file : filesList) {
			ZipUtils.zipFile(file, zipStream, "");
		}
		// Closing writes the archive's central directory; the archive is not complete until this
		// runs.
		zipStream.close();
	}

	public static void zipFiles(final Collection<File> files,
			final File outputZipFile, final String comment) throws IOException {
		ZipOutputStream zipStream = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(outputZipFile),
						BUFF_SIZE));
		for (File file : files) {
			ZipUtils.zipFile(file, zipStream, "");
		}
		// The comment goes into the central directory, which is written on close, so setting it
		// after the entries still takes effect.
		zipStream.setComment(comment);
		zipStream.close();
	}

	private static void zipFile(File file, ZipOutputStream zipStream,
			String path) throws FileNotFoundException, IOException {

		// The entry name is the parent path, a separator, then this name, with no separator for a
		// top-level item; for example, path "a" and file b.txt give "a/b.txt" on Android.
		String filePath = path + (path.trim().length() == 0 ? "" : File.separator) + file.getName();
		if (file.isDirectory()) {
			// A directory gets no entry of its own, so an empty folder does not appear in the
			// archive.
			File[] fileList = file.listFiles();
			for (File f : fileList) {
				zipFile(f, zipStream, filePath);
			}
		} else {
			byte[] inputByte = new byte[BUFF_SIZE];
			BufferedInputStream bufferInputStream = new BufferedInputStream(
					new FileInputStream(file), BUFF_SIZE);
			ZipEntry zipEntry = new ZipEntry(filePath);
			zipStream.putNextEntry(zipEntry);
			int readCount;
			while ((readCount = bufferInputStream.read(inputByte)) != -1) {
				zipStream.write(inputByte, 0, readCount);
			}
			bufferInputStream.close();
			// Each entry is closed before the next putNextEntry starts a new one.
			zipStream.flush();
			zipStream.closeEntry();
		}
	}

	public static void zipPath(String path, String zipPath) {
		File sourceZip = new File(path);
		try {
			FileOutputStream fos = new FileOutputStream(zipPath);
			ZipOutputStream zos = new ZipOutputStream(fos);
			// Only the children of the source folder are added, with an empty prefix, so the
			// folder's own name is not part of any entry name.
			zip(sourceZip.listFiles(), "", zos);
			zos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A 2 KiB read buffer reused for every file and every call of zip.
	 */
	static byte[] buffer = new byte[2 * 1024];

	private static void zip(File sourceZip[], String preStr,
			ZipOutputStream zos) throws Exception {
		for (File file : sourceZip) {
			if (file.isDirectory()) {
				// A subfolder extends the prefix with its name and a separator, so file c.txt in
				// folder b becomes entry b/c.txt.
				zip(file.listFiles(), preStr + file.getName() + File.separator, zos);
			} else {
				ZipEntry zipEntry = new ZipEntry(preStr + file.getName());
				zos.putNextEntry(zipEntry);
				FileInputStream fis = new FileInputStream(file);

				int len = 0;
				while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
					zos.write(buffer, 0, len);
				}
				fis.close();
			}
		}

	}

	/**
	 * Lists entries without extracting them; the two flags decide whether folder entries, file
	 * entries or both go into the result.
	 */
	public static List<File> GetFileList(String zipFileName,
			boolean bContainFolder, boolean bContainFile) throws Exception {
		Log.v("XZip", "GetFileList(String)");
		List<File> fileNameList = new ArrayList<File>();
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(
				zipFileName));
		ZipEntry zipEntry;
		String szName = "";

		while ((zipEntry = inZip.getNextEntry()) != null) {
			szName = zipEntry.getName();

			if (zipEntry.isDirectory()) {
				// Directory entry names end in a slash, and dropping that last character gives the
				// folder name: "res/" becomes "res".
				szName = szName.substring(0, szName.length() - 1);
				// These File objects are built only from entry names and hold relative paths;
				// nothing is created on disk.
				File folder = new File(szName);
				if (bContainFolder) {
					fileNameList.add(folder);
				}
			} else {
				File file = new File(szName);
				if (bContainFile) {
					fileNameList.add(file);
				}
			}
		}// end of while
		inZip.close();
		return fileNameList;
	}

	public static InputStream UpZip(String zipFileString, String fileString)
			throws Exception {
		Log.v("XZip", "UpZip(String, String)");
		// The ZipFile stays open so the returned stream can be read from it.
		ZipFile zipFile = new ZipFile(zipFileString);
		ZipEntry zipEntry = zipFile.getEntry(fileString);

		return (zipFile.getInputStream(zipEntry));
	}

	public static boolean UnZipFolder(String zipFileString, String outPathString) {
		// Set true once any entry is read and reset to false on an I/O error, so an empty archive
		// also returns false.
		boolean isUnZip = false;
		try {
			ZipInputStream inZip = new ZipInputStream(new FileInputStream(
					zipFileString));
			ZipEntry zipEntry;
			String szName = "";
			// entries must stay inside the output folder
			String outCanonical = new File(outPathString).getCanonicalPath() + File.separator;

			while ((zipEntry = inZip.getNextEntry()) != null) {
				isUnZip = true;
				szName = zipEntry.getName();

				if (zipEntry.isDirectory()) {
					// get the folder name
					szName = szName.substring(0, szName.length() - 1);
					File folder = new File(outPathString + File.separator
							+ szName);
					// Canonical resolution removes ".." segments, so an entry such as "../x"
					// resolves outside outCanonical and is skipped; the trailing separator on
					// outCanonical stops a sibling such as "/out2" from matching "/out".
					if (!folder.getCanonicalPath().startsWith(outCanonical)) {
						continue;
					}
					folder.mkdirs();
				} else {
					File file = new File(outPathString + File.separator
							+ szName);
					if (!file.getCanonicalPath().startsWith(outCanonical)) {
						continue;
					}
					// createNewFile does not make parent folders; if no earlier directory entry
					// created them it throws IOException and the method returns false.
					file.createNewFile();
					// get the output stream of the file
					FileOutputStream out = new FileOutputStream(file);
					// inZip.read returns -1 at the end of the current entry, not of the whole
					// archive, so the loop copies exactly one entry.
					int len;
					byte[] buffer = new byte[1024];
					// read (len) bytes into buffer
					while ((len = inZip.read(buffer)) != -1) {
						// write (len) byte from buffer at the position 0
						out.write(buffer, 0, len);
						out.flush();
					}
					out.close();
				}
			}// end of while
			inZip.close();
		} catch (FileNotFoundException e) {
			isUnZip = false;
			e.printStackTrace();
		} catch (IOException e) {
			isUnZip = false;
			e.printStackTrace();
		}
		return isUnZip;
	}
}
