package org.welvelix.portal.application;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.monitor.jvm.J2EEServerInfo;
import org.welvelix.groovyscript.text.TemplateService;

/**
 * Starts the portal container of the web application, named after its context path, and its warm-up.
 */
// Tomcat registers an annotated servlet only when its URL patterns are given: none here, no request reaches it.
@WebServlet(urlPatterns = {}, loadOnStartup = 1)
public class PortalStartupServlet extends HttpServlet {

  @Override
  public void init() {
    ExoContainer container = new ExoContainer(StringUtils.removeStart(getServletContext().getContextPath(), "/"));
    container.registerComponentInstance(new TemplateService());
    container.registerComponentInstance(new J2EEServerInfo());
    PortalWarmup.start(container, new PortalApplication(getServletConfig()));
  }
}
