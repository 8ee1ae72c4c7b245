/*
 * File subclass that adds recursive copy and delete. copyDir creates this path as a directory and
 * walks the source's entries. It recurses into each subdirectory through a new RecursiveFile at
 * the matching destination path, and copies each plain file with copyFile. delete empties a
 * directory's contents depth-first before removing the directory itself.
 */
package com.sollevel.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RecursiveFile extends File {

    public RecursiveFile(String dirPath) {
        super(dirPath);
    }

    /**
     * Returns true once the loop completes; an IOException from copying any file propagates and
     * stops the remaining entries.
     */
    public boolean copyDir(File sourceDir) throws IOException {
        // Create the destination file
        mkdirs();

        for (File src : sourceDir.listFiles()) {
            if (src.isDirectory()) {
                RecursiveFile dst = new RecursiveFile(getAbsolutePath() + "/" + src.getName());
                if (dst.copyDir(src) != true) {
                    Logger2.error("iPassFile", "Failed to copy sub directory");
                }
            } else {
                RecursiveFile dst = new RecursiveFile(getAbsolutePath() + "/" + src.getName());
                dst.copyFile(src);
            }
        }
        return true;
    }

    /**
     * Opens the destination with FileOutputStream, which creates or truncates it, then copies in 4
     * KB chunks until read returns -1 at end of stream. The finally block closes both streams even
     * when the copy throws, output first.
     */
    public boolean copyFile(File sourceFile) throws IOException {
        // Create the destination file
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(this);

            // Transfer data 4k at a time
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
        return false;
    }

    @Override
    public boolean delete() {
        // Plain files go straight to File.delete. A path that is neither a file nor a directory,
        // such as one that does not exist, returns true without any delete.
        if (!isFile()) {
            if (!isDirectory()) {
                return true;
            }

            for (File src : listFiles()) {
                if (src.isFile()) {
                    src.delete();
                } else if (src.isDirectory()) {
                    // Subdirectories are wrapped in RecursiveFile so this overridden delete
                    // empties them first; File.delete alone fails on a non-empty directory.
                    RecursiveFile file = new RecursiveFile(src.getAbsolutePath());
                    file.delete();
                }
            }
        }

        return super.delete();
    }
}
