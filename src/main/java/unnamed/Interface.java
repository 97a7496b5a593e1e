/*
 * Runs the Application chain on BusinessApplicationApi with pom_interface.xml, with the
 * MANIFEST.MF version step switched on.
 */
package unnamed;

import com.beust.jcommander.Parameters;

/**
 * Builds and deploys business-application-api
 */
@Parameters(commandDescription = "Сборка интерфейса бизнес-приложения (business-application-api) и его публикация в репозиторий.")
public class Interface extends Application {

  public Interface() {
    super("BusinessApplicationApi", "pom_interface.xml", true);
  }
}
