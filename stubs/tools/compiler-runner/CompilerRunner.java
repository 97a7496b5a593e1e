// Stand-in for the platform's compiler runner (ibso:compiler-runner): for -c (constraints) or -i (indexes) it writes
// constraints.xml or indexes.xml into the folder of -t, naming the schema (-s key=value) and the batch size (-b).
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompilerRunner {
  public static void main(String[] args) throws Exception {
    Map<String, String> schema = new LinkedHashMap<>();
    String kind = null;
    String target = null;
    String batch = "";
    for (int i = 0; i < args.length; i++) {
      if ("-s".equals(args[i])) {
        String[] kv = args[++i].split("=", 2);
        schema.put(kv[0], kv[1]);
      } else if ("-m".equals(args[i])) {
        i++;
      } else if ("-c".equals(args[i])) {
        kind = "constraints";
      } else if ("-i".equals(args[i])) {
        kind = "indexes";
      } else if ("-t".equals(args[i])) {
        target = args[++i];
      } else if ("-b".equals(args[i])) {
        batch = args[++i];
      }
    }
    File file = new File(target, kind + ".xml");
    file.getAbsoluteFile().getParentFile().mkdirs();
    Files.write(file.toPath(), ("<" + kind + " database=\"" + schema.getOrDefault("database", "") + "\" batch=\"" + batch
        + "\"/>\n").getBytes(StandardCharsets.UTF_8));
    System.out.println("compiler-runner stand-in: " + file.getPath());
  }
}
