package com.teltanor.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Stand-in for the broker's web server on 127.0.0.1: answers the version check the app makes
 * before it connects ({WebLink}/AnywhereDoor.aspx?Key=60300001&Channel=04) with the app's own
 * version, so no update is forced, the pages a function knows (news attachments, and research
 * reports as files to download) and every other web request with a plain page.
 */
final class WebServer {

    static HttpServer start(int port, String version, Function<URI, String> pages) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            boolean versionCheck = query != null && query.contains("Key=60300001");
            String known = versionCheck ? null : pages.apply(exchange.getRequestURI());
            String page = versionCheck ? version : known != null ? known
                    : "<html><body><h1>Stand-in page</h1><p>" + exchange.getRequestURI().getRawPath() + "</p></body></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", versionCheck ? "text/plain" : "text/html; charset=utf-8");
            String path = exchange.getRequestURI().getRawPath();
            if (known != null && path.startsWith("/research/")) {
                // a report is a file to download, which the app's web view hands to DownloadManager
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"research-"
                        + path.substring("/research/".length()) + ".html\"");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }
}
