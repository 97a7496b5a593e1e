// Stand-in for ddl2hbm's recompile entry point (java -cp ddl2hbm.jar recompile <config>): it reads the schema
// connection of the configuration and reports the recompilation; the database itself is not rebuilt here.
public class recompile {
  public static void main(String[] args) throws Exception {
    org.w3c.dom.Document config = Ddl2hbm.readConfig(args[0]);
    System.out.println("ddl2hbm stand-in: recompile operations of " + Ddl2hbm.text(config, "user") + "@"
        + Ddl2hbm.text(config, "server") + ":" + Ddl2hbm.text(config, "port") + "/" + Ddl2hbm.text(config, "database")
        + " (no database stand-in: nothing recompiled)");
  }
}
