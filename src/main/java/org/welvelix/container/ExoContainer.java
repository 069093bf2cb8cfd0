package org.welvelix.container;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Container of the components of a portal.
 */
public class ExoContainer {

  private final ExoContainerContext context;

  private final List<Object> components = new CopyOnWriteArrayList<>();

  public ExoContainer(String name) {
    this.context = new ExoContainerContext(name);
  }

  public ExoContainerContext getContext() {
    return context;
  }

  public void registerComponentInstance(Object component) {
    components.add(component);
  }

  /**
   * @return The first registered component of the given type, {@code null} when none.
   */
  public <T> T getComponentInstanceOfType(Class<T> type) {
    return components.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
  }
}
