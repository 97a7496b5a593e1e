// Stand-in for the platform's jar-repack (ibso:jar-repack): rewrites the jar given as its argument with the
// entries in name order and the best compression, keeping their content.
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class JarRepack {
  public static void main(String[] args) throws Exception {
    File jar = new File(args[0]);
    File repacked = new File(args[0] + ".repack");
    try (ZipFile in = new ZipFile(jar); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(repacked))) {
      out.setLevel(Deflater.BEST_COMPRESSION);
      List<? extends ZipEntry> entries = Collections.list(in.entries());
      entries.sort((a, b) -> a.getName().compareTo(b.getName()));
      for (ZipEntry entry : entries) {
        out.putNextEntry(new ZipEntry(entry.getName()));
        in.getInputStream(entry).transferTo(out);
        out.closeEntry();
      }
    }
    long before = jar.length();
    Files.move(repacked.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    System.out.println("jar-repack stand-in: " + jar.getPath() + " " + before + " -> " + jar.length() + " bytes");
  }
}
