/*
 * ShadowProxyStorageManager is a stand-in used by tests: on a device,
 * StorageManager.openProxyFileDescriptor mounts the platform's file bridge (appfuse) and hands out
 * a descriptor whose reads call the app's ProxyFileDescriptorCallback; Robolectric has no such
 * bridge. This shadow gives a real read-only descriptor backed by a temporary file that is fed on
 * the callback's handler: onGetSize, then onRead at increasing offsets until the whole size has
 * arrived, then onRelease (the copy needs the callback no longer). The descriptor is returned once
 * the copy is complete, so a reader sees every byte and may seek. Register it on a test with
 * @Config(shadows = ShadowProxyStorageManager.class); Robolectric's own StorageManager shadow
 * stays in force for everything else.
 */
package media;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowProxyStorageManager extends ShadowStorageManager {
    @Implementation
    protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback, Handler handler) throws IOException {
        if (mode != ParcelFileDescriptor.MODE_READ_ONLY) throw new UnsupportedOperationException("Only read-only proxy descriptors");
        File file = File.createTempFile("proxy-fd", ".bin");
        file.deleteOnExit();
        CompletableFuture<Void> copied = new CompletableFuture<>();
        handler.post(() -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                long size = callback.onGetSize();
                byte[] chunk = new byte[64 * 1024];
                for (long offset = 0; offset < size; ) {
                    int read = callback.onRead(offset, (int) Math.min(chunk.length, size - offset), chunk);
                    if (read <= 0) throw new IOException("Proxy read ended at " + offset + " of " + size);
                    out.write(chunk, 0, read);
                    offset += read;
                }
                copied.complete(null);
            } catch (Exception error) {
                copied.completeExceptionally(error);
            } finally {
                callback.onRelease();
            }
        });
        try {
            copied.get(30, TimeUnit.SECONDS);
        } catch (Exception error) {
            file.delete();
            throw new IOException("Proxy descriptor unavailable", error);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
