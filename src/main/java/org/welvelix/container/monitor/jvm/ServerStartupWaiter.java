package org.welvelix.container.monitor.jvm;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.welvelix.container.ExoContainer;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * Waits for the application server to be started.
 */
public class ServerStartupWaiter {

  private static final Log LOG = ExoLogger.getLogger(ServerStartupWaiter.class);

  private static final String SERVER_NAME = "Catalina:type=Server";

  private ServerStartupWaiter() {
  }

  /**
   * Returns once the state of the application server is {@code STARTED}, checked about every second. Returns at once
   * when the container has no {@link J2EEServerInfo} or when the server has no {@value #SERVER_NAME} MBean.
   *
   * @param  container The container holding the {@link J2EEServerInfo}.
   * @param  name Name of what waits, for the log.
   */
  public static void awaitServerStartup(ExoContainer container, String name) throws InterruptedException {
    J2EEServerInfo serverInfo = container.getComponentInstanceOfType(J2EEServerInfo.class);
    if (serverInfo == null) {
      return;
    }
    MBeanServer mbeanServer = serverInfo.getMBeanServer();
    try {
      ObjectName server = new ObjectName(SERVER_NAME);
      if (!"STARTED".equals(mbeanServer.getAttribute(server, "stateName"))) {
        LOG.info("{} waits for the server startup", name);
        while (!"STARTED".equals(mbeanServer.getAttribute(server, "stateName"))) {
          Thread.sleep(1000);
        }
      }
    } catch (JMException e) {
      // No server MBean or state to read: not under Tomcat
      LOG.debug("{} doesn't wait for the server startup", name, e);
    }
  }
}
