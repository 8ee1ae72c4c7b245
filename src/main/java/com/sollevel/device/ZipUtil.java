/*
 * Zip and gzip helpers for the app's files. addFilesToRootDirectoryOfZipFile flattens a directory
 * tree into one zip, compress gzips a UTF-8 string, and copyInputStream pumps one stream into
 * another and closes both. For extraction, extractZipFile finds app-private directories through
 * Context.getDir and calls unzip. extractZipResource writes a raw resource to disk, unzips it into
 * the same directory and deletes the copy. unzip checks that each entry's canonical path stays
 * inside the target before writing it. Most failures are logged and turned into false or swallowed
 * rather than thrown.
 */
package com.sollevel.device;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static final String TAG = "OM.ZipUtil";

    /**
     * Method iterates a directory and gets a list of files recursively
     *
     * @param directory: java.io.File object
     * @return List<String>
     */
    private static List<String> listFilesRecursive(File directory) {
        // Depth-first: a subdirectory's files are added at the point where that subdirectory is
        // met in the listing.
        List<String> filesList = new ArrayList<String>();

        // recursively list files inside directory
        for (File file : directory.listFiles()) {
            if (file.isFile()) {
                filesList.add(file.getAbsolutePath());
            } else if (file.isDirectory()) {
                //call ourself to recurse again with sub-dir
                filesList.addAll(listFilesRecursive(file));
            }
        }

        return filesList;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Example: target
     * "/data/cfg" with entry "../x" resolves to "/data/x", which does not start with "/data/cfg/",
     * so the result is false. The trailing separator in the prefix keeps "/data/cfgX/a" from
     * counting as inside "/data/cfg".
     */
    private static boolean isInsideDirectory(String directory, String entryName) throws IOException {
        String basePath = new File(directory + "/").getCanonicalPath();
        String entryPath = new File(directory + "/" + entryName).getCanonicalPath();
        // A root base path such as "/" already ends with the separator, so none is added.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return entryPath.equals(basePath) || entryPath.startsWith(prefix);
    }

    /**
     * Close failures are only logged, because this runs from a finally block.
     */
    private static void closeZipFile(ZipFile zipFile) {
        // cleanup
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
                Logger2.error(TAG, "Exception at close :", e.getMessage());
            }
        }
    }

    /**
     * Method to add files to zip file in the root directory
     *
     * @param inDir       : input directory to collect files of
     * @param zipFilePath : output zip file path
     */
    public static void addFilesToRootDirectoryOfZipFile(File inDir, String zipFilePath) {
        // Every file becomes a top-level entry named after the text following its last "/", so the
        // directory structure is lost. Two files with the same name in different subdirectories
        // make putNextEntry throw ZipException for the repeated name; the catch below swallows it
        // and the zip is left incomplete.
        try {
            //  get a list of all files recursively
            List<String> filesFullList = listFilesRecursive(inDir);

            FileOutputStream fileOutput = new FileOutputStream(zipFilePath);
            ZipOutputStream zipOutput = new ZipOutputStream(fileOutput);

            //now write all files to the root directory of zip
            for (String filePath : filesFullList) {

                String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
                ZipEntry entry = new ZipEntry(fileName);
                zipOutput.putNextEntry(entry);
                FileInputStream fileInputStream = new FileInputStream(filePath);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fileInputStream.read(buffer)) > 0) {
                    zipOutput.write(buffer, 0, len);
                }
                fileInputStream.close();
                zipOutput.closeEntry();

            }
            zipOutput.close();
            fileOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input returns a zero-length array, not a gzip stream. Otherwise the text is
     * encoded as UTF-8 and gzipped in memory.
     */
    public static byte[] compress(String stringText) {
        // expect emptyStr, we return empty (byte[0])
        if (stringText == null || stringText.length() == 0) {
            return new byte[0];
        } else {
            // compressed data returned in byte stream
            ByteArrayOutputStream gzByteOutputStream = new ByteArrayOutputStream();
            try {
                GZIPOutputStream compressGzipOutputStream = new GZIPOutputStream(gzByteOutputStream);
                compressGzipOutputStream.write(stringText.getBytes("UTF-8"));
                // close() writes the gzip trailer, which must happen before toByteArray. If an
                // exception occurs, whatever was written so far is returned.
                compressGzipOutputStream.close();
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage());
            }
            return gzByteOutputStream.toByteArray();
        }
    }

    /**
     * Copies until read returns -1, then closes both streams, so callers must not use either
     * stream afterwards.
     */
    public static final void copyInputStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }

        in.close();
        out.close();
    }

    public static boolean extractZipFile(Context context, String zipFileDir, String zipFileName, String targetDirName) {
        try {
            File cfgDir = context.getDir(zipFileDir, Context.MODE_PRIVATE);
            File zipFile = new File(cfgDir, zipFileName);

            if (!zipFile.exists()) {
                Logger2.error(TAG, String.format("%s not found", zipFileName));
                return false;
            }

            File configDir = context.getDir(targetDirName, Context.MODE_PRIVATE);
            if (!configDir.exists()) {
                if (!configDir.mkdirs()) {
                    Logger2.error(TAG, String.format("mkdirs failed for %s", targetDirName));
                    return false;
                }
            }

            // unzip logs its own failure and returns false, which this method adds to with its own
            // log line.
            if (!unzip(zipFile.toString(), configDir.toString())) {
                Logger2.error(TAG, String.format("failed to unzip %s to %s", zipFileName, targetDirName));
                return false;
            }

            Logger2.debug(TAG, "extractZipFile succeeded");
            return true;
        } catch (Exception e) {
            Logger2.error(TAG, String.format("extractZipFile failed: %s", e.getMessage()));
        }
        return false;
    }

    /**
     * Writes the raw resource to localFilePath, unzips it into that file's parent directory, then
     * deletes the copied zip.
     */
    public static void extractZipResource(Context context, int zipFileId, String localFilePath) {
        File path = new File(localFilePath);
        File parentDirectory = new File(path.getParent());
        String zipFileName = path.getName();

        if (!parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }

        FileOutputStream zipFileStream = null;
        try {
            int length = 0;
            byte[] buffer = new byte[4096];
            InputStream zipResourceStream;
            zipResourceStream = context.getResources().openRawResource(zipFileId);
            if (zipResourceStream != null) {
                while ((length = zipResourceStream.read(buffer)) > 0) {
                    // The output file is created only when the first chunk arrives, so an empty
                    // resource leaves no file and nothing is unzipped.
                    if (zipFileStream == null) {
                        zipFileStream = new FileOutputStream(new File(parentDirectory, zipFileName));
                    }
                    zipFileStream.write(buffer, 0, length);
                }
                if (zipFileStream != null) {
                    zipFileStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File localZipFile = new File(parentDirectory.getPath(), zipFileName);
        if (localZipFile.exists()) {
            // The unzip result is not checked; the zip copy is deleted whether extraction worked
            // or not.
            unzip(localZipFile.toString(), parentDirectory.toString());
            localZipFile.delete();
        }
    }

    /**
     * Every entry is checked before it is written. An entry that resolves outside the target
     * throws, which makes the method return false, and entries written before it stay on disk.
     * Names ending in "/" only create directories. For file entries, the parent directories are
     * created before writing, and the finally block closes the archive on every path.
     */
    public static boolean unzip(String zipFilePath, String targetDirectory) {
        ZipFile zipFile = null;
        try {
            File targetDir = new File(targetDirectory);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            zipFile = new ZipFile(zipFilePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (!isInsideDirectory(targetDirectory, entryName)) {
                    throw new IOException(String.format("entry %s is outside of %s", entryName, targetDirectory));
                }
                File destinationPath = new File(entryName);
                if (entryName.endsWith("/")) {
                    String fullPath = targetDirectory + "/" + destinationPath;
                    new File(fullPath).mkdirs();
                } else {
                    File parent = destinationPath.getParentFile();
                    if (parent != null) {
                        String fullPath = targetDirectory + "/" + parent;
                        new File(fullPath).mkdirs();
                    }
                    // copyInputStream closes both streams for each entry; closing the
                    // BufferedOutputStream flushes its buffer to the file.
                    copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(targetDirectory + "/" + entry.getName())));
                }
            }
            return true;
        } catch (Exception e) {
            Logger2.error(TAG, String.format("unzip failed %s", e.getMessage()));
        }
        finally {
            closeZipFile(zipFile);
        }
        return false;
    }
}
