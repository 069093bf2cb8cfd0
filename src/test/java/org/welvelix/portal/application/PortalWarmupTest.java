/*
 * Tests the portal warm-up that PortalStartupServlet starts. They check that its daemon thread
 * waits until the server MBean reports STARTED, and that disabling it or developer mode starts
 * nothing. They also check how the warm-up URI is chosen among connector MBeans, what the HTTP
 * request returns, and how the templates under /groovy are listed and compiled. Proxied
 * ServletContext and ServletConfig objects serve files from a temporary directory, and map-backed
 * MBeans simulate Tomcat's. Tests that change the platform MBean server or system properties undo
 * the change in finally blocks, so later tests in the same JVM see a clean state.
 */
package org.welvelix.portal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welvelix.commons.utils.PropertyManager;
import org.welvelix.container.ExoContainer;
import org.welvelix.groovyscript.text.TemplateService;

import com.sun.net.httpserver.HttpServer;

class PortalWarmupTest {

  /**
   * JUnit gives each test a fresh temporary directory, which servletContext serves as the webapp
   * root.
   */
  @TempDir
  Path root;

  @Test
  void servletStartsDaemonThreadThatWaitsForServerStartup() throws Exception {
    MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
    // A ConcurrentHashMap is used because the warm-up thread reads stateName while this thread
    // changes it, and Map.of alone would reject the later put.
    Map<String, Object> server = new ConcurrentHashMap<>(Map.of("stateName", "STARTING"));
    ObjectName serverName = new ObjectName("Catalina:type=Server");
    // Registered in the platform server because J2EEServerInfo hands that server to
    // ServerStartupWaiter, which polls Catalina:type=Server for stateName.
    platform.registerMBean(new MapMBean(server), serverName);
    try {
      // The inherited init(ServletConfig) keeps the config and then calls init(), which names the
      // container "portal" from the context path "/portal".
      new PortalStartupServlet().init(servletConfig(servletContext(root)));
      // Finds the thread by name among all live threads; orElseThrow fails the test when no such
      // thread exists.
      Thread warmup = Thread.getAllStackTraces()
                            .keySet()
                            .stream()
                            .filter(thread -> PortalWarmup.THREAD_NAME.equals(thread.getName()))
                            .findFirst()
                            .orElseThrow();
      assertTrue(warmup.isDaemon());
      // The state is polled about every second, so after 1.5 s of STARTING the thread must still
      // be alive.
      warmup.join(1500);
      assertTrue(warmup.isAlive(), "waits while the server is starting");
      server.put("stateName", "STARTED");
      warmup.join(5000);
      assertFalse(warmup.isAlive());
    } finally {
      // Unregistering keeps this server MBean from leaking into other tests that share the
      // platform server.
      platform.unregisterMBean(serverName);
    }
  }

  @Test
  void startsNoThreadWhenDisabledOrDeveloping() {
    // Each entry is split on "=" into a property name and value; either setting must make start
    // return null, and the property is cleared afterwards.
    for (String property : List.of(PortalWarmup.ENABLED_PROPERTY + "=false", PropertyManager.DEVELOPING + "=true")) {
      String[] setting = property.split("=");
      System.setProperty(setting[0], setting[1]);
      try {
        assertNull(PortalWarmup.start(new ExoContainer("portal"), null), property);
      } finally {
        System.clearProperty(setting[0]);
      }
    }
    // isEnabled(developing, value): null, blank and a trimmed, case-insensitive "true" enable the
    // warm-up; "yes" and "1" do not; developing disables it even with "true".
    assertTrue(PortalWarmup.isEnabled(false, null));
    assertTrue(PortalWarmup.isEnabled(false, " "));
    assertTrue(PortalWarmup.isEnabled(false, " TRUE "));
    assertFalse(PortalWarmup.isEnabled(false, "yes"));
    assertFalse(PortalWarmup.isEnabled(false, "1"));
    assertFalse(PortalWarmup.isEnabled(true, "true"));
  }

  @Test
  void requestGoesToLowestStartedPlainHttpConnector() throws Exception {
    // A separate MBean server, so the connectors registered here stay out of the platform server.
    MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
    assertNull(PortalWarmup.warmupUri(" ", mbeanServer, "portal"));
    assertNull(PortalWarmup.warmupUri(null, null, "portal"));
    connector(mbeanServer, "8081", "STARTED", "HTTP/1.1", false);
    connector(mbeanServer, 8080, "STARTED", "HTTP/1.1", false);
    connector(mbeanServer, 8043, "STARTED", "HTTP/1.1", true);
    connector(mbeanServer, 8009, "STARTED", "AJP/1.3", false);
    connector(mbeanServer, 8000, "STOPPED", "HTTP/1.1", false);
    assertEquals(URI.create("http://127.0.0.1:8080/portal/login"), PortalWarmup.warmupUri("", mbeanServer, "portal"));
    // A non-blank configured value is trimmed and used as is, ignoring the connectors.
    assertEquals(URI.create("http://localhost:9090/x"),
                 PortalWarmup.warmupUri(" http://localhost:9090/x ", mbeanServer, "portal"));
  }

  @Test
  void requestReturnsStatusOrMinusOneWhenRefusedOrTimedOut() throws Exception {
    PortalWarmup warmup = new PortalWarmup(null, null, null);
    // Port 0 lets the OS pick a free loopback port, which is read back from getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // Answers 204 only on /portal/login and 500 on any other path, so 204 proves the path was
      // kept; -1 means no body.
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/portal/login") ? 204 : 500, -1);
      exchange.close();
    });
    server.start();
    URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/portal/login");
    try {
      assertEquals(204, warmup.request(uri, true));
    } finally {
      server.stop(0);
    }
    // Once the server has stopped, the port refuses connections, and request returns -1 rather
    // than throwing.
    assertEquals(-1, warmup.request(uri, true));
    // Accepts the connection but never answers
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      URI silentUri = URI.create("http://127.0.0.1:" + silent.getLocalPort() + "/portal/login");
      assertEquals(-1, warmup.request(silentUri, true, Duration.ofMillis(500)));
    }
  }

  @Test
  void compilesEveryTemplateAndReportsTheBrokenOne() throws Exception {
    // z and a are valid, b uses a Groovy closure, and broken has an unclosed if; notes.txt is
    // broken too but must be skipped because it isn't .gtmpl.
    Files.createDirectories(root.resolve("groovy/sub"));
    Files.writeString(root.resolve("groovy/z.gtmpl"), "Grüß ${name}");
    Files.writeString(root.resolve("groovy/sub/b.gtmpl"), "<% 2.times { %>b<% } %>");
    Files.writeString(root.resolve("groovy/sub/broken.gtmpl"), "<% if ( %>");
    Files.writeString(root.resolve("groovy/notes.txt"), "<% if ( %>");
    Files.writeString(root.resolve("groovy/sub/a.gtmpl"), "a");
    PortalApplication application = new PortalApplication(servletConfig(servletContext(root)));
    PortalWarmup warmup = PortalWarmup.of(new ExoContainer("portal"), application);
    TemplateService templateService = new TemplateService();

    // The result maps the system: URL of each template that failed to compile to its error
    // message.
    Map<String, String> failures = warmup.compileTemplates(templateService);

    assertEquals(List.of("system:/groovy/sub/broken.gtmpl"), List.copyOf(failures.keySet()));
    assertTrue(failures.get("system:/groovy/sub/broken.gtmpl").contains("Unexpected input"), failures.toString());
    assertEquals(List.of("/groovy/sub/a.gtmpl", "/groovy/sub/b.gtmpl", "/groovy/sub/broken.gtmpl", "/groovy/z.gtmpl"),
                 PortalWarmup.listTemplates(application.getServletConfig().getServletContext()));
    // Compiled once, read in UTF-8
    var template = templateService.getTemplate("system:/groovy/z.gtmpl", application.getResourceResolver());
    // The null resolver works only because the first call cached the template under this URL.
    assertSame(template, templateService.getTemplate("system:/groovy/z.gtmpl", null));
    // Files.writeString writes UTF-8, so "Grüß" survives only if the resolver's bytes are decoded
    // as UTF-8.
    assertEquals("Grüß x", template.make(new HashMap<>(Map.of("name", "x"))).toString());
    assertThrows(FileNotFoundException.class,
                 () -> application.getResourceResolver().getInputStream("system:/groovy/missing.gtmpl"));
  }

  /**
   * The port is an Object so it can be registered as a String or an Integer; it also becomes the
   * port key of the ObjectName.
   */
  private static void connector(MBeanServer mbeanServer, Object port, String state, String protocol, boolean ssl) throws Exception {
    mbeanServer.registerMBean(new MapMBean(Map.of("port", port, "stateName", state, "protocol", protocol, "SSLEnabled", ssl)),
                              new ObjectName("Catalina:type=Connector,port=" + port));
  }

  /** Servlet context serving the files under {@code root}, as Tomcat serves an unpacked webapp. */
  private static ServletContext servletContext(Path root) {
    return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                                                   new Class<?>[] { ServletContext.class },
                                                   (proxy, method, args) -> {
      // The resource path arrives as args[0]; its leading "/" is dropped so it resolves under
      // root.
      Path path = args == null ? root : root.resolve(((String) args[0]).substring(1));
      return switch (method.getName()) {
        case "getContextPath" -> "/portal";
        case "getResourceAsStream" -> Files.isRegularFile(path) ? Files.newInputStream(path) : null;
        // Like the servlet API, returns the full paths of a directory's children, with "/"
        // appended to subdirectories, and null when the path isn't a directory.
        case "getResourcePaths" -> {
          String[] names = path.toFile().list();
          yield names == null ? null : Stream.of(names)
                                             .map(name -> args[0] + name + (Files.isDirectory(path.resolve(name)) ? "/" : ""))
                                             .collect(Collectors.toSet());
        }
        // Any other call throws, naming the method the code under test used.
        default -> throw new UnsupportedOperationException(method.getName());
      };
    });
  }

  private static ServletConfig servletConfig(ServletContext servletContext) {
    // Only getServletContext is answered; every other method returns null.
    return (ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(),
                                                  new Class<?>[] { ServletConfig.class },
                                                  (proxy, method, args) -> method.getName().equals("getServletContext") ? servletContext : null);
  }

  /** MBean exposing the attributes of a map, as Tomcat's MBeans expose {@code stateName} or {@code port}. */
  record MapMBean(Map<String, Object> attributes) implements DynamicMBean {

    public Object getAttribute(String name) {
      // Only attribute reads carry data; the other DynamicMBean methods do nothing, which is
      // enough for stateName, port, protocol and SSLEnabled.
      return attributes.get(name);
    }

    public void setAttribute(Attribute attribute) {
    }

    public AttributeList getAttributes(String[] names) {
      return new AttributeList();
    }

    public AttributeList setAttributes(AttributeList list) {
      return list;
    }

    public Object invoke(String action, Object[] params, String[] signature) {
      return null;
    }

    public MBeanInfo getMBeanInfo() {
      // Info with no attributes or operations, since registerMBean needs non-null MBeanInfo.
      return new MBeanInfo(MapMBean.class.getName(), null, null, null, null, null);
    }
  }
}
