package org.welvelix.portal.application;

import java.io.FileNotFoundException;
import java.io.InputStream;

import jakarta.servlet.ServletConfig;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.resolver.ResourceResolver;

/**
 * The portal web application.
 */
public class PortalApplication {

  private final ServletConfig servletConfig;

  public PortalApplication(ServletConfig servletConfig) {
    this.servletConfig = servletConfig;
  }

  public ServletConfig getServletConfig() {
    return servletConfig;
  }

  /**
   * @return Resolver of the {@code system:} URLs, which name the resources of the web application.
   */
  public ResourceResolver getResourceResolver() {
    return url -> {
      InputStream in = servletConfig.getServletContext().getResourceAsStream(StringUtils.removeStart(url, "system:"));
      if (in == null) {
        throw new FileNotFoundException(url);
      }
      return in;
    };
  }
}
