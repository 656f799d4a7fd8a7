/*
 * Stand-in for the home server that a project talks to (a server that commands other machines is
 * not rebuilt here). Serves on 127.0.0.1 the files under stubs/server: the CA (any path ending in
 * .crt gets www/ca.crt), the suite (a request with op=suiteDownload gets the folder suite/ packed
 * as .tar.gz) and everything else from www/ by its path, "/" being www/index.html.
 * Run (on the tutorial's port 8765, or the port given as its argument):
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.belsaria.ikonclient.host.HomeServer
 */
package com.belsaria.ikonclient.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public class HomeServer implements Closeable {
    public static final Path CONTENT = Paths.get("stubs", "server");

    private final HttpServer server;
    /** The paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public HomeServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(path);
        byte[] body = null;
        if (query != null && query.contains("op=suiteDownload")) {
            body = pack(CONTENT.resolve("suite"));
        } else {
            Path file = path.endsWith(".crt") ? CONTENT.resolve("www/ca.crt")
                    : CONTENT.resolve("www" + (path.equals("/") ? "/index.html" : path)).normalize();
            if (file.startsWith(CONTENT.resolve("www")) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] pack(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (Stream<Path> walk = Files.walk(folder);
             TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            for (Path file : files) {
                TarArchiveEntry entry = new TarArchiveEntry(file.toFile(), "./" + folder.relativize(file));
                tar.putArchiveEntry(entry);
                Files.copy(file, tar);
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        HomeServer server = new HomeServer("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("home server stand-in on 127.0.0.1:" + server.getPort());
    }
}
