// Stand-in for the company's artifact repository (Artifactory or Nexus): a small HTTP server on 127.0.0.1
// that keeps files in a folder. Maven downloads and deploys through GET/HEAD/PUT of any path; it answers
// Artifactory's artifact search by name (GET .../api/search/artifact?name=) and Nexus' asset search
// (GET .../service/rest/v1/search/assets?name=), in pages linked by continuationToken.
// Run: java stubs/RepoServer.java <port> <folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RepoServer {
  private static final String ARTIFACTORY_SEARCH = "/api/search/artifact";
  private static final String NEXUS_SEARCH = "/service/rest/v1/search/assets";
  private static final int PAGE = 10;

  private final Path root;

  RepoServer(Path root) {
    this.root = root;
  }

  public static void main(String[] args) throws IOException {
    Path root = Paths.get(args[1]).toAbsolutePath();
    Files.createDirectories(root);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", new RepoServer(root)::handle);
    server.start();
    System.out.println("Repository stand-in on http://127.0.0.1:" + args[0] + "/, files in " + root);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
      String method = exchange.getRequestMethod();
      if (path.endsWith(ARTIFACTORY_SEARCH)) {
        String prefix = path.substring(0, path.length() - ARTIFACTORY_SEARCH.length());
        // Only name is read: the repos filter that Artifactory's artifact search also accepts is
        // ignored, and every file under prefix is searched.
        send(exchange, 200, "application/json", artifactorySearch(exchange, prefix, query.get("name")));
      } else if (path.endsWith(NEXUS_SEARCH)) {
        String prefix = path.substring(0, path.length() - NEXUS_SEARCH.length());
        send(exchange, 200, "application/json", nexusSearch(prefix, query.get("name"), query.get("continuationToken")));
      } else if ("PUT".equals(method)) {
        Path file = resolve(path);
        Files.createDirectories(file.getParent());
        try (InputStream in = exchange.getRequestBody()) {
          Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        send(exchange, 201, "text/plain", new byte[0]);
      } else if ("GET".equals(method) || "HEAD".equals(method)) {
        Path file = resolve(path);
        if (!Files.isRegularFile(file)) {
          send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        } else if ("HEAD".equals(method)) {
          exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
          exchange.sendResponseHeaders(200, -1);
        } else {
          send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        }
      } else {
        send(exchange, 405, "text/plain", new byte[0]);
      }
    } finally {
      exchange.close();
    }
  }

  private Path resolve(String path) {
    Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
    if (!file.startsWith(root)) {
      throw new IllegalArgumentException(path);
    }
    return file;
  }

  /** Artifactory: files whose name matches, as {"results":[{"uri": ".../api/storage/<repo>/<path>"}]} */
  private byte[] artifactorySearch(HttpExchange exchange, String prefix, String name) throws IOException {
    Path base = resolve(prefix);
    PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + name);
    String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
    List<String> results = new ArrayList<>();
    for (Path file : files(base)) {
      if (matcher.matches(file.getFileName()) && base.relativize(file).getNameCount() > 1) {
        results.add("{\"uri\":\"" + host + prefix + "/api/storage/" + unixPath(base.relativize(file)) + "\"}");
      }
    }
    return ("{\"results\":[" + String.join(",", results) + "]}").getBytes(StandardCharsets.UTF_8);
  }

  /** Nexus: assets of the artifactId in the repositories under <prefix>/repository, PAGE at a time */
  private byte[] nexusSearch(String prefix, String artifactId, String token) throws IOException {
    Path repositories = resolve(prefix + "/repository");
    List<String> items = new ArrayList<>();
    for (Path file : files(repositories)) {
      Path relative = repositories.relativize(file);
      if (relative.getNameCount() > 3 && relative.getName(relative.getNameCount() - 3).toString().equals(artifactId)) {
        // Each item carries only repository and path, whereas Nexus also returns fields such as
        // id, downloadUrl, format and checksum.
        items.add("{\"repository\":\"" + relative.getName(0) + "\",\"path\":\""
            + unixPath(relative.subpath(1, relative.getNameCount())) + "\"}");
      }
    }
    // The continuation token is the plain numeric offset of the next item, and a non-numeric token
    // makes parseInt throw; Nexus hands out opaque token strings instead.
    int from = token == null ? 0 : Integer.parseInt(token);
    int to = Math.min(from + PAGE, items.size());
    String next = to < items.size() ? "\"" + to + "\"" : "null";
    return ("{\"items\":[" + String.join(",", items.subList(from, to)) + "],\"continuationToken\":" + next + "}")
        .getBytes(StandardCharsets.UTF_8);
  }

  private static List<Path> files(Path base) throws IOException {
    if (!Files.isDirectory(base)) {
      return new ArrayList<>();
    }
    try (Stream<Path> walk = Files.walk(base)) {
      return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
  }

  private static String unixPath(Path path) {
    return path.toString().replace('\\', '/');
  }

  private static Map<String, String> parseQuery(String query) {
    Map<String, String> values = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        String[] kv = pair.split("=", 2);
        values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return values;
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }
}
