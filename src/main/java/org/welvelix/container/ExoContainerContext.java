package org.welvelix.container;

/**
 * Context of an {@link ExoContainer}, and the container of the current thread.
 */
public class ExoContainerContext {

  private static final ThreadLocal<ExoContainer> CURRENT_CONTAINER = new ThreadLocal<>();

  private final String name;

  ExoContainerContext(String name) {
    this.name = name;
  }

  /**
   * @return Name of the portal container.
   */
  public String getName() {
    return name;
  }

  public static ExoContainer getCurrentContainer() {
    return CURRENT_CONTAINER.get();
  }

  /**
   * Sets the container of the current thread.
   */
  public static void setCurrentContainer(ExoContainer container) {
    CURRENT_CONTAINER.set(container);
  }
}
