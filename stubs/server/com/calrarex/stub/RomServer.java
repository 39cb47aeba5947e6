package com.calrarex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the ROM download server, which can't be had. It serves the files under a folder by the
 * request's URL path (absolute URLs too, so that it works as the JVM's http.proxyHost), with
 * Content-Type application/zip and Content-Length; "Range: bytes=N-" gets 206 and the rest of the file,
 * a missing file 404. The body goes out at the rate its caller sets. Its caller may also have it act as
 * servers out there do at times: refuse some requests, drop the line, ignore Range, name another type.
 */
public class RomServer {

    private final HttpServer server;

    /** So many of the next requests get 503. */
    public volatile int refusals;
    /** Above 0: no answer carries more of its body than this; the line drops there. */
    public volatile long cut;
    /** Answers "Range" with 200 and the whole file, as a server without ranges does. */
    public volatile boolean ignoreRange;
    public volatile String contentType = "application/zip";

    public RomServer(final File root, final int bytesPerSecond) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                serve(exchange, new File(root, exchange.getRequestURI().getPath()), bytesPerSecond);
            } catch (IOException | InterruptedException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private void serve(HttpExchange exchange, File file, int bytesPerSecond)
            throws IOException, InterruptedException {
        if (refusals > 0) {
            refusals--;
            exchange.sendResponseHeaders(503, -1);
            return;
        }
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (!ignoreRange && range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            exchange.sendResponseHeaders(206, length - start);
        } else {
            exchange.sendResponseHeaders(200, length);
        }
        byte[] buffer = new byte[Math.max(1, bytesPerSecond / 20)];
        long left = cut > 0 ? cut : Long.MAX_VALUE;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            int n;
            while ((n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                out.flush();
                left -= n;
                Thread.sleep(50);
            }
            if (left == 0 && in.getFilePointer() < length) {
                // escapes the handler, and the server closes the connection
                throw new IllegalStateException("line dropped");
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The placeholder ROM: a stored zip holding FireEmblemU/FireEmblemU, made exactly size bytes long.
     */
    public static void writeRom(File zip, long size) throws IOException {
        zip.getParentFile().mkdirs();
        long overhead = writeZip(new FileOutputStream(zip), 0);
        writeZip(new FileOutputStream(zip), size - overhead);
    }

    private static long writeZip(FileOutputStream file, long dataSize) throws IOException {
        byte[] data = new byte[(int) dataSize];
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry("FireEmblemU/FireEmblemU");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(dataSize);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream out = new ZipOutputStream(file)) {
            out.putNextEntry(entry);
            out.write(data);
            out.closeEntry();
            out.finish();
            return file.getChannel().position();
        }
    }
}
