/*
 * Measures and empties an on-disk image cache without following symbolic links. bytes walks a tree
 * and sums file lengths, counting links and missing paths as zero. clear accepts only a non-link
 * directory named "native-image-cache". It then has erase delete everything beneath that directory
 * depth-first, keeping the directory itself.
 */
package com.selrivel.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class ImageCacheFiles {
    static long bytes(File file) throws IOException {
        if (!file.exists() || Files.isSymbolicLink(file.toPath())) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        // listFiles returns null on an I/O error, which is reported as a failure instead of a zero
        // size.
        if (children == null) {
            throw new IOException("Cache unavailable");
        }
        for (File child : children) {
            total += bytes(child);
        }
        return total;
    }

    static void clear(File directory) throws IOException {
        if (!directory.getName().equals("native-image-cache")) {
            throw new IOException("Not image storage");
        }
        if (Files.isSymbolicLink(directory.toPath())) {
            throw new IOException("Not private image storage");
        }
        // Passing false keeps the cache directory itself; only its contents are removed.
        erase(directory, false);
    }

    // Symbolic links are never followed; they are removed like plain files.
    private static void erase(File file, boolean delete) throws IOException {
        if (!file.exists()) {
            return;
        }
        // Children go first because a directory must be empty before delete succeeds.
        if (!Files.isSymbolicLink(file.toPath()) && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Cache unavailable");
            }
            for (File child : children) {
                erase(child, true);
            }
        }
        // A failure stops the walk, and deletions already made are not undone.
        if (delete && !file.delete()) {
            throw new IOException("Cache deletion failed");
        }
    }
}
