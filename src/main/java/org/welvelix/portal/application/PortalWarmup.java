package org.welvelix.portal.application;

import jakarta.servlet.ServletContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.welvelix.commons.utils.PropertyManager;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.monitor.jvm.J2EEServerInfo;
import org.welvelix.container.monitor.jvm.ServerStartupWaiter;
import org.welvelix.groovyscript.text.TemplateService;
import org.welvelix.resolver.ResourceResolver;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * Warms-up the portal once the application server is started: compiles every GTMPL template and sends a first GET
 * request to the portal.
 * <p>
 * It is enabled in production mode only, and it is always disabled when developer mode is enabled:
 * <ul>
 * <li>
 * {@code exo.portal.warmup.enabled} (default {@code true}): global switch, no thread is started when set to
 * {@code false};</li>
 * <li>
 * {@code exo.portal.warmup.url}: when set, the warm-up request is sent to this URL instead of the login page served by
 * the lowest started plain HTTP connector;</li>
 * </ul>
 */
public class PortalWarmup implements Runnable {

  /** Property enabling or disabling the portal warm-up in production mode. */
  public static final String ENABLED_PROPERTY = "exo.portal.warmup.enabled";

  /** Property containing a URL to send the warm-up request to. */
  public static final String URL_PROPERTY = "exo.portal.warmup.url";

  /** Name of the thread sending the warm-up request. */
  static final String THREAD_NAME = "portal-warmup";

  /** Directory containing the GTMPL templates of a webapp. */
  static final String TEMPLATES_DIR = "/groovy/";

  /** Duration of the connection to the HTTP server. */
  static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

  /** Duration given to the warm-up request to produce a complete response. */
  static final Duration RESPONSE_TIMEOUT = Duration.ofMinutes(5);

  private static final Log LOG = ExoLogger.getLogger(PortalWarmup.class);

  private static final String CONNECTOR_PATTERN = "Catalina:type=Connector,*";

  private final ExoContainer container;

  private final ServletContext servletContext;

  private final ResourceResolver resolver;

  PortalWarmup(ExoContainer container,
               ServletContext servletContext,
               ResourceResolver resolver) {
    this.container = container;
    this.servletContext = servletContext;
    this.resolver = resolver;
  }

  /**
   * Starts the warm-up thread of the portal application. Does nothing (returns {@code null}, no thread started) when
   * developer mode is enabled or when the warm-up is disabled thanks to {@value #ENABLED_PROPERTY}.
   *
   * @param  container The portal container of the running instance.
   * @param  application The portal application to warm-up.
   * @return Started daemon thread, {@code null} when disabled.
   */
  public static Thread start(ExoContainer container, PortalApplication application) {
    if (!isEnabled(PropertyManager.isDevelopping(), PropertyManager.getProperty(ENABLED_PROPERTY))) {
      return null;
    }
    Thread warmupThread = new Thread(of(container, application), THREAD_NAME);
    // As a daemon, the warm-up thread never keeps the JVM alive at shutdown.
    warmupThread.setDaemon(true);
    warmupThread.start();
    return warmupThread;
  }

  /**
   * Once the server is started, compiles all the GTMPL templates and performs a GET request to the portal URL.
   */
  @Override
  public void run() {
    // Don't rely on the thread local context propagation
    ExoContainerContext.setCurrentContainer(container);
    try {
      // Waiting for the server startup first ensures the connectors are started before they are
      // looked up and requested.
      ServerStartupWaiter.awaitServerStartup(container, "Portal warm-up");
      compileTemplates(container.getComponentInstanceOfType(TemplateService.class));
      String configuredUrl = PropertyManager.getProperty(URL_PROPERTY);
      URI uri = warmupUri(configuredUrl, getMBeanServer(), container.getContext().getName());
      if (uri == null) {
        LOG.info("No started HTTP connector to send the portal warm-up request to. Set {} to send it",
                 URL_PROPERTY);
      } else {
        request(uri, StringUtils.isBlank(configuredUrl));
      }
    } catch (InterruptedException e) {
      // Interrupted, stop quietly
      Thread.currentThread().interrupt();
    } catch (RuntimeException e) {
      // Never fail the startup for this warm-up
      LOG.warn("Portal warm-up failed", e);
    } finally {
      // Resets the current container set at the start of `run`, whatever the outcome.
      ExoContainerContext.setCurrentContainer(null);
    }
  }

  static PortalWarmup of(ExoContainer container, PortalApplication application) {
    return new PortalWarmup(container, application.getServletConfig().getServletContext(), application.getResourceResolver());
  }

  static boolean isEnabled(boolean developing, String enabled) {
    // A blank value means enabled. Otherwise the trimmed value must equal "true" in any case:
    // " TRUE " enables, while "yes" or "1" disable. Developer mode always wins.
    return !developing && (StringUtils.isBlank(enabled) || Boolean.parseBoolean(enabled.trim()));
  }

  /**
   * Compiles all the GTMPL templates found under the {@code /groovy/} directory of the servlet context.
   *
   * @param  templateService The {@link TemplateService} to use to compile the templates.
   * @return Map of templates that failed to compile, associating the compiled template (with the {@code system:} path
   *         prefix) with the failure root cause message.
   */
  Map<String, String> compileTemplates(TemplateService templateService) {
    long startTime = System.currentTimeMillis();
    List<String> resourcePaths = listTemplates(servletContext);
    // Insertion order keeps the failures in the sorted listing order.
    Map<String, String> failures = new LinkedHashMap<>();
    for (String path : resourcePaths) {
      String templateUrl = "system:" + path;
      try {
        // Each template failure is caught, so one broken template doesn't stop the compilation of
        // the others.
        templateService.getTemplate(templateUrl, resolver);
      } catch (Exception e) {
        String error = ExceptionUtils.getRootCauseMessage(e);
        failures.put(templateUrl, error);
        LOG.warn("Portal warm-up can't compile template {}: {}", templateUrl, error);
      }
    }
    // The success count is the listed templates minus the failures, for example 40 listed and 2
    // failures gives 38.
    LOG.info("Portal warm-up compiled {} templates, {} failures, within {}ms",
             resourcePaths.size() - failures.size(),
             failures.size(),
             System.currentTimeMillis() - startTime);
    return failures;
  }

  /**
   * Lists the paths of all the GTMPL templates located under the {@code /groovy/} directory of the servlet context.
   * Contrary to {@link ServletContext#getResourcePaths(String)}, the listing is performed recursively.
   *
   * @param  servletContext Servlet context to list the templates from.
   * @return Sorted paths of the GTMPL templates, relative to the servlet context root.
   */
  static List<String> listTemplates(ServletContext servletContext) {
    List<String> templates = new ArrayList<>();
    Set<String> listed = new HashSet<>();
    Deque<String> pending = new ArrayDeque<>();
    // `pending` is used as a stack (push/pop), so the walk is depth-first. That order is not the
    // global path order, hence the final sort.
    pending.push(TEMPLATES_DIR);
    while (!pending.isEmpty()) {
      String directory = pending.pop();
      // The `listed` set makes each directory explored at most once, even when `getResourcePaths`
      // lists it again under another parent. `getResourcePaths` returns null for a path that is
      // not a directory, and that case is skipped below.
      Set<String> children = listed.add(directory) ? servletContext.getResourcePaths(directory) : null;
      if (children == null) {
        // Already explored, or not a readable directory
        continue;
      }
      // `getResourcePaths` gives no order, so children are sorted to make the exploration order
      // repeatable.
      for (String child : new TreeSet<>(children)) {
        if (child.endsWith("/")) {
          pending.push(child);
        } else if (child.endsWith(".gtmpl")) {
          templates.add(child);
        }
      }
    }
    // A null comparator sorts by natural `String` order, so "/groovy/a/x.gtmpl" comes before
    // "/groovy/b.gtmpl".
    templates.sort(null);
    return templates;
  }

  /**
   * Computes the URI of the warm-up request. {@code configuredUrl} has the priority when set. Otherwise the login page
   * is requested on the loopback address, through the lowest port of a started plain HTTP connector.
   *
   * @param  configuredUrl URL forced from {@value #URL_PROPERTY}, might be blank.
   * @param  mbeanServer MBean server holding the JMX {@code Connector}s of the application server.
   * @param  portalContainerName Name of the portal container, appended to the URL path.
   * @return The URI to send the warm-up request to, {@code null} when no such URI is found.
   */
  static URI warmupUri(String configuredUrl, MBeanServer mbeanServer, String portalContainerName) {
    if (StringUtils.isNotBlank(configuredUrl)) {
      // An invalid configured URL makes `URI.create` throw `IllegalArgumentException`, which `run`
      // logs as a warm-up failure.
      return URI.create(configuredUrl.trim());
    }
    int port = lowestHttpPort(mbeanServer);
    return port < 0 ? null : URI.create("http://127.0.0.1:" + port + "/" + portalContainerName + "/login");
  }

  /**
   * Finds the lowest port of a started, plain HTTP {@code Connector} (TLS and non-HTTP connectors are ignored).
   *
   * @param  mbeanServer MBean server holding the JMX {@code Connector}s.
   * @return The port of the lowest plain HTTP connector, {@code -1} when none is found.
   */
  static int lowestHttpPort(MBeanServer mbeanServer) {
    if (mbeanServer == null) {
      // The server has no MBean server when no `J2EEServerInfo` component is registered.
      return -1;
    }
    Set<ObjectName> connectors;
    try {
      // A malformed pattern or a failing query both lead to -1, so `run` logs that no connector
      // was found.
      connectors = mbeanServer.queryNames(new ObjectName(CONNECTOR_PATTERN), null);
    } catch (Exception e) {
      LOG.debug("Can't list the server connectors", e);
      return -1;
    }
    int lowest = -1;
    for (ObjectName connector : connectors) {
      int port = httpPort(mbeanServer, connector);
      // Skips the -1 of an ignored or unreadable connector, and a port of 0.
      if (port <= 0) {
        continue;
      }
      // With started HTTP connectors on 8081 and 8080, 8080 is kept whatever the query order.
      if (lowest < 0 || port < lowest) {
        lowest = port;
      }
    }
    return lowest;
  }

  private static int httpPort(MBeanServer mbeanServer, ObjectName connector) {
    try {
      // A null attribute becomes the string "null", so the connector fails the STARTED check and
      // is ignored.
      String state = String.valueOf(mbeanServer.getAttribute(connector, "stateName"));
      String protocol = String.valueOf(mbeanServer.getAttribute(connector, "protocol"));
      if (!"STARTED".equals(state) || !StringUtils.containsIgnoreCase(protocol, "http") || isSslEnabled(mbeanServer, connector)) {
        // Stopped, non-HTTP and TLS connectors are ignored
        return -1;
      }
      Object port = mbeanServer.getAttribute(connector, "port");
      // The port may be exposed as a number or as text. An unparsable value throws and is caught
      // below, returning -1.
      return port instanceof Number number ? number.intValue() : Integer.parseInt(String.valueOf(port));
    } catch (Exception e) {
      LOG.debug("Can't read connector {}", connector, e);
      return -1;
    }
  }

  private static boolean isSslEnabled(MBeanServer mbeanServer, ObjectName connector) {
    try {
      return Boolean.parseBoolean(String.valueOf(mbeanServer.getAttribute(connector, "SSLEnabled")));
    } catch (Exception e) {
      // Attribute not readable, the connector is considered as not using TLS
      LOG.debug("Can't read whether connector {} uses TLS", connector, e);
      return false;
    }
  }

  /**
   * Performs the GET request to warm-up the portal, the response body is discarded.
   *
   * @param  uri URI to send the request to.
   * @param  loopback Whether {@code uri} points to the local JVM, in this case no proxy must be used.
   * @return The HTTP status of the response, {@code -1} when the request failed.
   */
  int request(URI uri, boolean loopback) throws InterruptedException {
    return request(uri, loopback, RESPONSE_TIMEOUT);
  }

  int request(URI uri, boolean loopback, Duration timeout) throws InterruptedException {
    HttpClient.Builder builder = HttpClient.newBuilder()
                                           .version(HttpClient.Version.HTTP_1_1)
                                           .followRedirects(HttpClient.Redirect.NEVER)
                                           .connectTimeout(CONNECT_TIMEOUT);
    if (loopback) {
      builder.proxy(HttpClient.Builder.NO_PROXY);
    }
    long startTime = System.currentTimeMillis();
    // Closing the client waits for exchanges still in progress, which is why the timeout path
    // shuts it down first.
    try (HttpClient client = builder.build()) {
      HttpResponse<Void> response;
      try {
        // Waiting on the future with the timeout bounds the whole exchange, including reading and
        // discarding the body, not only the connection.
        response = client.sendAsync(HttpRequest.newBuilder(uri).GET().build(),
                                    HttpResponse.BodyHandlers.discarding())
                         .get(timeout.toMillis(), TimeUnit.MILLISECONDS);
      } catch (ExecutionException e) {
        LOG.warn("Portal warm-up request to {} failed within {}ms: {}",
                 uri,
                 System.currentTimeMillis() - startTime,
                 String.valueOf(e.getCause()));
        // The cause, such as a refused connection, is logged without a stack trace, and -1 is
        // returned instead of a status.
        return -1;
      } catch (TimeoutException e) {
        // Abort the pending request, otherwise close() would wait for it
        client.shutdownNow();
        LOG.warn("Portal warm-up request to {} got no complete response within {}ms",
                 uri,
                 timeout.toMillis());
        return -1;
      }
      LOG.info("Portal warm-up request to {} answered {} within {}ms",
               uri,
               response.statusCode(),
               System.currentTimeMillis() - startTime);
      return response.statusCode();
    }
  }

  private MBeanServer getMBeanServer() {
    J2EEServerInfo serverInfo = container.getComponentInstanceOfType(J2EEServerInfo.class);
    return serverInfo == null
                               ? null
                               : serverInfo.getMBeanServer();
  }
}
