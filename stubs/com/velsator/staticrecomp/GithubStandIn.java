package com.velsator.staticrecomp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for GitHub (https://api.github.com and https://github.com), which this host cannot
 * reach: a small HTTP server on 127.0.0.1 that serves the releases laid out under a folder,
 * root/owner/name/tag/, one folder a release and its files the assets (a file named ".notes" is the
 * release's text instead). The newest release is the folder changed last. The JSON is computed
 * from the files. Both hosts are routed to it through URL.setURLStreamHandlerFactory; any other
 * https host fails, as there is no network here.
 */
public final class GithubStandIn implements AutoCloseable {
    private static final String PORT = "github.standin.port";
    private final HttpServer server;
    private final File root;

    private GithubStandIn(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        System.setProperty(PORT, Integer.toString(server.getAddress().getPort()));
    }

    /** Serves the releases under root and routes GitHub's hosts to them until closed. */
    public static GithubStandIn start(File root) throws IOException {
        route();
        return new GithubStandIn(root);
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty(PORT);
    }

    /** Routes GitHub's hosts to the running stand-in; with none running they fail, as here. */
    public static synchronized void route() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String port = System.getProperty(PORT);
                    if (port == null || !(url.getHost().equals("api.github.com") || url.getHost().equals("github.com")))
                        throw new IOException("no network here: " + url.getHost());
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // The factory is set once for the whole JVM; it reads the current port each time.
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            // /repos/o/n/releases, /repos/o/n/releases/latest, /o/n/releases/latest/download/a,
            // /o/n/releases/download/tag/a
            List<String> path = new ArrayList<>(Arrays.asList(exchange.getRequestURI().getPath().substring(1).split("/")));
            // Only the path is read, so query parameters such as per_page and page are ignored,
            // and the list below holds every release at once, where GitHub's API pages it, 30 a
            // page by default.
            boolean api = path.size() >= 4 && path.get(0).equals("repos");
            if (api) path.remove(0);
            if (path.size() < 3 || !path.get(2).equals("releases")) {
                // This 404 has no body, where GitHub's API answers with a JSON message.
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            String repo = path.get(0) + "/" + path.get(1);
            List<File> releases = releases(new File(root, repo));
            List<String> rest = path.subList(3, path.size());
            if (api && rest.isEmpty()) {
                JSONArray all = new JSONArray();
                for (File release : releases) all.put(release(repo, release));
                send(exchange, 200, all.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (api && rest.equals(List.of("latest")) && !releases.isEmpty()) {
                send(exchange, 200, release(repo, releases.get(0)).toString().getBytes(StandardCharsets.UTF_8),
                        "application/json");
            } else if (!api && rest.size() == 3 && rest.get(0).equals("latest") && rest.get(1).equals("download")
                    && !releases.isEmpty()) {
                // Both download routes answer with the file's bytes at once, where github.com
                // answers with a redirect to another host.
                asset(exchange, new File(releases.get(0), rest.get(2)));
            } else if (!api && rest.size() == 3 && rest.get(0).equals("download")) {
                asset(exchange, new File(new File(new File(root, repo), rest.get(1)), rest.get(2)));
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (JSONException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static List<File> releases(File repo) {
        File[] folders = repo.listFiles(File::isDirectory);
        List<File> list = new ArrayList<>(folders == null ? List.of() : Arrays.asList(folders));
        // Newest first by folder change time, then by name; GitHub picks its latest release by
        // creation date and skips drafts and prereleases.
        list.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        return list;
    }

    private static JSONObject release(String repo, File folder) throws IOException, JSONException {
        String tag = folder.getName();
        File notes = new File(folder, ".notes");
        JSONArray assets = new JSONArray();
        File[] files = folder.listFiles(f -> f.isFile() && !f.getName().equals(".notes"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                assets.put(new JSONObject().put("name", file.getName()).put("size", file.length())
                        .put("browser_download_url", "https://github.com/" + repo + "/releases/download/"
                                + tag + "/" + file.getName()));
            }
        }
        // Fewer fields than GitHub's release object: no id, prerelease flag or dates, and draft is
        // always false.
        return new JSONObject().put("tag_name", tag).put("name", tag).put("draft", false)
                .put("html_url", "https://github.com/" + repo + "/releases/tag/" + tag)
                .put("body", notes.isFile() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8) : "")
                .put("assets", assets);
    }

    private static void asset(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || file.getName().equals(".notes")) send(exchange, 404, new byte[0], "text/plain");
        else send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
