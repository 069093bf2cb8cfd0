package org.welvelix.container.monitor.jvm;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * Information on the application server running the portal.
 */
public class J2EEServerInfo {

  /**
   * @return The MBean server where the application server registers its MBeans: the platform one for Tomcat.
   */
  public MBeanServer getMBeanServer() {
    return ManagementFactory.getPlatformMBeanServer();
  }
}
