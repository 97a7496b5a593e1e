package ru.fentetec.platform.buildmanager.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** REPOUtils against the repository stand-in of stubs/start.sh, as Artifactory and as Nexus */
class REPOUtilsTest {

  private static final String SERVER = "http://127.0.0.1:18081/repository";

  private final REPOUtils repository = new REPOUtils(SERVER, "user", "password");

  private static void put(String path, byte[] content) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/ibso/" + path).openConnection();
    connection.setRequestMethod("PUT");
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(content);
    }
    assertEquals(201, connection.getResponseCode());
  }

  @Test
  void artifactorySearchFindsTheJarAndDownloadWritesIt(@TempDir Path dir) throws Exception {
    List<String> paths = repository.searchFileInArtifactory("ddl2hbm-1.0.0.jar");
    assertEquals(List.of("ibso/ddl2hbm/1.0.0/ddl2hbm-1.0.0.jar"), paths);
    Path dest = dir.resolve("ddl2hbm.jar");
    repository.downloadFileInArtifactory("ibso", paths.get(0), dest.toString());
    try (InputStream in = new URL(SERVER + "/ibso/" + paths.get(0)).openStream()) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(dest));
    }
  }

  @Test
  void nexusSearchGathersEveryPage() throws Exception {
    for (int version = 1; version <= 23; version++) {
      put("test/paged-lib/" + version + "/paged-lib-" + version + ".jar", new byte[] { (byte) version });
    }
    List<String> paths = repository.searchFileInNexus("paged-lib-PROD-SNAPSHOT.jar");
    assertEquals(23, paths.size(), paths.toString());
    assertTrue(paths.contains("test/paged-lib/23/paged-lib-23.jar"), paths.toString());
  }

  @Test
  void nexusDownloadIsNotSupported() {
    RuntimeException error = assertThrows(RuntimeException.class, () -> repository.downloadFileFromNexus("ibso", "a", "b"));
    assertEquals("Выкачивание из Nexus не поддерживается.", error.getMessage());
  }
}
