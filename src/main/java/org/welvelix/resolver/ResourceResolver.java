package org.welvelix.resolver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resources from their URL.
 */
public interface ResourceResolver {

  /**
   * @param  url URL of the resource, such as {@code system:/groovy/a.gtmpl}.
   * @return The content of the resource, to be closed by the caller.
   * @throws IOException When the resource is missing or unreadable.
   */
  InputStream getInputStream(String url) throws IOException;
}
