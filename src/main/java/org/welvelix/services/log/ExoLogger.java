package org.welvelix.services.log;

import org.slf4j.LoggerFactory;
import org.slf4j.spi.LocationAwareLogger;

/**
 * Gives the {@link Log} of a class.
 */
public class ExoLogger {

  private ExoLogger() {
  }

  public static Log getLogger(Class<?> type) {
    return new Log((LocationAwareLogger) LoggerFactory.getLogger(type));
  }
}
