package org.welvelix.services.log;

import org.slf4j.Logger;

/**
 * Logger of a class. Messages use {@code {}} placeholders, and a last argument that is a {@link Throwable} is logged
 * with its stack trace.
 */
public class Log {

  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void debug(String format, Object... args) {
    logger.debug(format, args);
  }

  public void info(String format, Object... args) {
    logger.info(format, args);
  }

  public void warn(String format, Object... args) {
    logger.warn(format, args);
  }
}
