package org.welvelix.services.log;

import org.slf4j.spi.LocationAwareLogger;

/**
 * Logger of a class. Messages use {@code {}} placeholders, and a last argument that is a {@link Throwable} is logged
 * with its stack trace. The log names the caller of this class as the source of each message.
 */
public class Log {

  private static final String FQCN = Log.class.getName();

  private final LocationAwareLogger logger;

  Log(LocationAwareLogger logger) {
    this.logger = logger;
  }

  public void debug(String format, Object... args) {
    logger.log(null, FQCN, LocationAwareLogger.DEBUG_INT, format, args, null);
  }

  public void info(String format, Object... args) {
    logger.log(null, FQCN, LocationAwareLogger.INFO_INT, format, args, null);
  }

  public void warn(String format, Object... args) {
    logger.log(null, FQCN, LocationAwareLogger.WARN_INT, format, args, null);
  }
}
