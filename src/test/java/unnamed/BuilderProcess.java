/*
 * Runs unnamed.Builder in a child JVM and captures its exit code and merged output. It also gives
 * the tests plain HTTP access to the local Maven repository at REPOSITORY, used to upload files
 * and read back what a job deployed. A test first prepares a work folder with workFolder, runs the
 * builder there, and then checks the repository through fetch or fetchSnapshot.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs BuildManager as a user does: unnamed.Builder in a child java process in a work folder, against the stand-in
 * repository of stubs/start.sh.
 */
public final class BuilderProcess {

  /**
   * Resolves to "./stubs" when the basedir property is not set.
   */
  static final Path STUBS = Paths.get(System.getProperty("basedir", "."), "stubs").toAbsolutePath();

  /**
   * Every path given to fetch and put is appended to this base, which ends in a slash.
   */
  public static final String REPOSITORY = "http://127.0.0.1:18081/repository/ibso/";

  /**
   * The exit status of the child process.
   */
  final int code;

  /**
   * Standard output and error of the child, joined in the order they were written.
   */
  final String output;

  private BuilderProcess(int code, String output) {
    this.code = code;
    this.output = output;
  }

  /** a work folder with the GlobalSettings.xml of the stand-ins */
  static Path workFolder(Path dir) throws IOException {
    Files.copy(STUBS.resolve("GlobalSettings.xml"), dir.resolve("GlobalSettings.xml"));
    return dir;
  }

  /**
   * Starts the child with the same java executable and class path as the tests, in the given
   * folder. Output is read to the end before waitFor, so a full pipe cannot block the child.
   * Stderr is merged into the same stream.
   */
  static BuilderProcess run(Path dir, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "unnamed.Builder"));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new BuilderProcess(process.waitFor(), output);
  }

  /** @return the file of the stand-in repository, or null when it has none */
  public static byte[] fetch(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(REPOSITORY + path).openConnection();
    if (connection.getResponseCode() != 200) {
      return null;
    }
    try (InputStream in = connection.getInputStream()) {
      return in.readAllBytes();
    }
  }

  /**
   * Only status 201 counts as success, and any other status throws with the path and the code.
   */
  public static void put(String path, byte[] content) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(REPOSITORY + path).openConnection();
    connection.setRequestMethod("PUT");
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(content);
    }
    if (connection.getResponseCode() != 201) {
      throw new IOException("PUT " + path + ": " + connection.getResponseCode());
    }
  }

  /** @return the newest deployed file of a snapshot, as Maven finds it through maven-metadata.xml */
  static byte[] fetchSnapshot(String artifactId, String version, String extension) throws IOException {
    String folder = "ibso/" + artifactId + "/" + version + "/";
    byte[] metadata = fetch(folder + "maven-metadata.xml");
    if (metadata == null) {
      return null;
    }
    Matcher value = Pattern.compile("<snapshotVersion>\\s*<extension>" + extension + "</extension>\\s*<value>([^<]+)</value>")
        .matcher(new String(metadata, StandardCharsets.UTF_8));
    return value.find() ? fetch(folder + artifactId + "-" + value.group(1) + "." + extension) : null;
  }
}
