package com.aldalix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the language data server: serves GET /LANG.zip, a zip of the LANG.* files of the
 * tesseract data folder (system property "readtome.tessdata", Debian's tesseract-ocr-eng folder by
 * default), on loopback. An unknown language gets 404.
 */
public class LanguageDataServer {

    /** Starts the server on a free port and returns its base address. */
    public static String start() throws IOException {
        File folder = new File(System.getProperty("readtome.tessdata", "/usr/share/tesseract-ocr/5/tessdata"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File[] files = name.endsWith(".zip")
                    ? folder.listFiles((dir, file) -> file.startsWith(name.substring(0, name.length() - 3)))
                    : null;
            if (files == null || files.length == 0) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream archive = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(archive)) {
                for (File file : files) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                }
            }
            exchange.sendResponseHeaders(200, archive.size());
            try (OutputStream out = exchange.getResponseBody()) {
                archive.writeTo(out);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }
}
