package unnamed;

/**
 * Base interface for BuildManager commands.
 *
 */
public interface BMCommand {

  /**
   * Builder casts every non-help command object to this type and calls run, so each registered
   * command must implement it.
   */
  void run();

}
