/*
 * Stores byte blobs on disk under a two-level path built from SHA-256 hex digests of namespace and
 * key, passing content through the vault's protectCache on write and unprotectCache on read with
 * "namespace:key" as the second argument. A write goes to a uniquely named temporary file, is
 * synced, then moved over the target, and every sixteenth successful write runs a prune. Pruning
 * deletes the least recently modified entries until their total size fits a budget. Reads refresh
 * the modification time, so recently read entries are the last to go. Image mode keeps a separate
 * "native-image-cache" directory beside the vault cache with a lower cap.
 */
package com.selrivel.app;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

final class NativeDiskCache {
    private final SessionVault vault;
    private final boolean images;
    /**
     * Counts successful writes on this instance; only touched inside the synchronized write.
     */
    private int writes;
    NativeDiskCache(SessionVault vault) { this(vault, false); }
    NativeDiskCache(SessionVault vault, boolean images) { this.vault = vault; this.images = images; }
    File directory() {
        return images ? new File(vault.cacheDirectory().getParentFile(), "native-image-cache") : vault.cacheDirectory();
    }

    /**
     * Yields 64 lowercase hex characters; masking with 255 keeps a negative byte such as -1 as
     * "ff" instead of a sign-extended value.
     */
    static String digest(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : hash) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }

    /**
     * Path is directory/<digest(namespace)>/<digest(key)>.bin, so raw namespace and key text never
     * appears in file names.
     */
    private File file(String namespace, String key) throws Exception {
        File directory = new File(directory(), digest(namespace));
        return new File(directory, digest(key) + ".bin");
    }

    boolean contains(String namespace, String key) {
        if (namespace.isEmpty()) return false;
        try {
            File cached = file(namespace, key);
            // Checks only presence and the 32 MiB cap; nothing is decoded, so read can still
            // return null for an entry this reports as present.
            return cached.isFile() && cached.length() <= 32L * 1024L * 1024L;
        } catch (Exception ignored) { return false; }
    }

    byte[] read(String namespace, String key) {
        if (namespace.isEmpty()) return null;
        try {
            File cached = file(namespace, key);
            if (!cached.isFile() || cached.length() > 32L * 1024L * 1024L) return null;
            byte[] value = vault.unprotectCache(Files.readAllBytes(cached.toPath()), namespace + ":" + key);
            // Touched only after unprotectCache returns, so prune ranks this entry as recently
            // used; any exception along the way yields null.
            cached.setLastModified(System.currentTimeMillis());
            return value;
        } catch (Exception ignored) { return null; }
    }
    synchronized boolean write(String namespace, String key, byte[] data) {
        // Same 32 MiB cap as read and contains, so a stored entry is never refused later for its
        // size.
        if (namespace.isEmpty() || data.length > 32 * 1048576) return false;
        File temporary = null;
        try {
            File cached = file(namespace, key);
            File parent = cached.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) return false;
            // Needs three times the data plus 128 MiB free; for 10 MiB of data that is 158 MiB
            // usable.
            if (parent.getUsableSpace() < data.length * 3L + 128L * 1048576L) return false;
            // The random suffix keeps the temporary name distinct from the target and from other
            // temporary files in the same folder.
            temporary = new File(parent, cached.getName() + "." + UUID.randomUUID() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(vault.protectCache(data, namespace + ":" + key));
                // Synced before the move so the target is only ever replaced by fully flushed
                // content.
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The counter advances only after a move succeeds, so failed writes never trigger
            // pruning.
            if (++writes % 16 == 0) prune();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            // Removes the temporary file after any failure; after a successful move it no longer
            // exists.
            if (temporary != null && temporary.exists()) temporary.delete();
        }
    }
    /**
     * Collects only .bin files exactly one level below each namespace folder and sums their sizes.
     */
    private void prune() {
        ArrayList<File> files = new ArrayList<>();
        long total = 0L;
        File[] namespaces = directory().listFiles();
        if (namespaces != null) for (File namespace : namespaces) {
            File[] children = namespace.listFiles();
            if (children == null) continue;
            for (File child : children) if (child.getName().endsWith(".bin")) {
                files.add(child);
                total += child.length();
            }
        }
        // Example: 2048 MiB usable and 200 MiB cached gives (2048 + 200) / 4 = 562 MiB; the limit
        // is then 562 MiB for data and min(256, 562) = 256 MiB for images, never below 128 MiB
        // from this budget.
        long availableBudget = Math.max(128L * 1048576L, (directory().getUsableSpace() + total) / 4L);
        long hardLimit = Math.min((images ? 256L : 1024L) * 1048576L, availableBudget);
        files.sort(Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= hardLimit) return;
            long size = file.length();
            // Size is subtracted only when the delete succeeds; the loop returns as soon as the
            // total fits.
            if (file.delete()) total -= size;
        }
    }
}
