package com.selrivel.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;

/**
 * The TV side of screen sharing. A background thread creates the ShareTls identity, listens on the
 * TV's LAN address and shows the pairing QR that NativeQrScannerActivity scans. A phone that sends
 * this screen's token first (NativeShareService writes it with writeUTF) then streams
 * [int length][JPEG] frames, shown one after the other. Connections are served one at a time; a
 * wrong token only closes that connection. Leaving the screen (root detached) closes the server,
 * the connection and the identity.
 */
final class NativeShareReceiver {
    private final MainActivity app;
    final LinearLayout root;
    /** The pairing QR, and the phone's latest frame. */
    final ImageView code, screen;
    private final TextView status;
    /** 32 lowercase hex characters, as ShareEndpoint.parse requires. */
    final String token;
    volatile ShareTls tls;
    volatile ServerSocket server;
    private volatile Socket client;
    private volatile boolean closed;

    NativeShareReceiver(MainActivity app) {
        String host = lanAddress();
        this.app = app;
        byte[] random = new byte[16]; new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte item : random) hex.append(String.format(Locale.ROOT, "%02x", item & 255));
        token = hex.toString();
        root = TvUi.column(app); TvUi.style(app, root, app.strings);
        root.addView(TvUi.heading(app, localize("استقبال شاشة الهاتف", "Recevoir l’écran du téléphone", "Receive phone screen")));
        root.addView(TvUi.button(app, app.strings.text("back"), app::homeSettings));
        status = TvUi.text(app, host == null ? localize("لا توجد شبكة محلية. صِل التلفاز بنفس Wi‑Fi أو Ethernet الخاص بالهاتف.",
                "Aucun réseau local. Connectez la TV au même Wi‑Fi ou Ethernet que le téléphone.",
                "No local network. Connect the TV to the same Wi‑Fi or Ethernet as the phone.") : waiting(), 18);
        root.addView(status);
        code = new ImageView(app);
        root.addView(code, new LinearLayout.LayoutParams(TvUi.dp(app, 280), TvUi.dp(app, 280)));
        screen = new ImageView(app); screen.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(screen, new LinearLayout.LayoutParams(-1, 0, 1));
        // MainActivity.show replaces the content view on every screen change, which detaches
        // this root; the activity's end detaches it too.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) { close(); }
        });
        // Without a LAN address (host null) nothing can be offered.
        if (host != null) new Thread(() -> serve(host), "prince-share-receiver").start();
    }

    /**
     * The first IPv4 address of an up, non-loopback interface that ShareEndpoint.parse accepts
     * (10/8, 172.16/12, 192.168/16), or null.
     */
    static String lanAddress() {
        try {
            for (NetworkInterface item : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (item.isLoopback() || !item.isUp()) continue;
                for (InetAddress address : Collections.list(item.getInetAddresses())) {
                    if (address instanceof Inet4Address && ShareEndpoint.privateHost(address.getHostAddress())) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private void serve(String host) {
        try {
            tls = new ShareTls();
            // Port 0 takes an ephemeral port, always above the 1024 that ShareEndpoint requires.
            server = tls.context.getServerSocketFactory().createServerSocket(0, 1,
                    InetAddress.getByName(host));
            // close() may have run while the key was being made; it missed what exists only now.
            if (closed) { close(); return; }
            Bitmap qr = qr("valvibex-share://" + host + ":" + server.getLocalPort()
                    + "/pair?token=" + token + "&pin=" + tls.pin, TvUi.dp(app, 280));
            app.runOnUiThread(() -> code.setImageBitmap(qr));
            while (!closed) {
                // Throws once close() has closed the server, which ends the loop.
                Socket socket = server.accept();
                client = socket;
                // close() may have run between accept and the line above, missing this socket.
                try (socket) { if (!closed) receive(socket); } catch (Exception ignored) {}
                app.runOnUiThread(() -> {
                    if (closed) return;
                    screen.setImageDrawable(null); code.setVisibility(View.VISIBLE); status.setText(waiting());
                });
            }
        } catch (Exception error) {
            if (!closed) app.runOnUiThread(() -> status.setText(localize("تعذّر بدء الاستقبال. ارجع وحاول مجددًا.",
                    "Réception impossible. Revenez et réessayez.", "Receiving could not start. Go back and try again.")));
        }
    }

    private void receive(Socket socket) throws IOException {
        // The sender's own 6000 ms, so a silent connection cannot hold the only slot.
        socket.setSoTimeout(6000);
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // A wrong token returns at once, and serve() closes the connection.
        if (!ShareEndpoint.matches(token, in.readUTF())) return;
        // A still phone screen sends no frames, so the frame wait has no limit.
        socket.setSoTimeout(0);
        app.runOnUiThread(() -> {
            if (closed) return;
            code.setVisibility(View.GONE);
            status.setText(localize("الهاتف متصل", "Téléphone connecté", "Phone connected"));
        });
        while (true) {
            int length = in.readInt();
            // The sender never writes more than 2 MiB.
            if (length < 1 || length > 2 * 1024 * 1024) throw new IOException("Bad frame length");
            byte[] jpeg = new byte[length];
            in.readFully(jpeg);
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, length);
            if (frame != null) app.runOnUiThread(() -> { if (!closed) screen.setImageBitmap(frame); });
        }
    }

    private void close() {
        closed = true;
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        try { if (client != null) client.close(); } catch (IOException ignored) {}
        if (tls != null) tls.close();
    }

    private static Bitmap qr(String text, int size) throws Exception {
        // Drawn at the view's own size, so the modules stay sharp; the matrix keeps a white quiet
        // zone around the code.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private String waiting() {
        return localize("امسح هذا الرمز من الهاتف (الإعدادات · الهاتف: مسح QR ومشاركة الشاشة) على نفس الشبكة المحلية.",
                "Scannez ce QR depuis le téléphone (Réglages · Téléphone : scanner le QR et partager), sur le même réseau local.",
                "Scan this QR from the phone (Settings · Phone: scan QR and share screen) on the same local network.");
    }

    private String localize(String ar, String fr, String en) { return new String[]{ar, fr, en}[app.strings.index()]; }
}
