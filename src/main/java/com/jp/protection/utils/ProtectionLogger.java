/*
 * Writes messages to standard output as "LEVEL [name] message", followed by the throwable's stack
 * trace when one is given. Messages below the logger's threshold are dropped. The threshold starts
 * at INFO, and this class offers no way to change it, so debug calls print nothing.
 */
package com.jp.protection.utils;

/**
 * Console logger; levels as numbers, the lower the more detailed.
 */
public class ProtectionLogger {

  // -----------------------------------------------------------------------------
  public static final int DEBUG = 10000;
  /**
   * Levels are compared only by order; each step of 10000 raises the severity.
   */
  public static final int INFO = 20000;
  public static final int WARNING = 30000;
  public static final int ERROR = 40000;

  // -----------------------------------------------------------------------------
  protected String fName;
  protected int fLevel = INFO;

  // -----------------------------------------------------------------------------
  public ProtectionLogger(String aName) {
    fName = aName;
  }

  // -----------------------------------------------------------------------------
  public int getLevel() {
    return fLevel;
  }

  // -----------------------------------------------------------------------------
  public void debug(String aMessage) {
    log(DEBUG, "DEBUG", aMessage, null);
  }

  // -----------------------------------------------------------------------------
  public void info(String aMessage) {
    log(INFO, "INFO", aMessage, null);
  }

  // -----------------------------------------------------------------------------
  public void warning(String aMessage, Throwable aThrowable) {
    log(WARNING, "WARNING", aMessage, aThrowable);
  }

  // -----------------------------------------------------------------------------
  public void error(String aMessage, Throwable aThrowable) {
    log(ERROR, "ERROR", aMessage, aThrowable);
  }

  // -----------------------------------------------------------------------------
  protected void log(int aLevel, String aLevelName, String aMessage, Throwable aThrowable) {
    // A message at exactly the threshold prints. With the threshold at INFO (20000), info passes
    // because 20000 >= 20000, while debug is dropped because 10000 < 20000.
    if (aLevel >= fLevel) {
      System.out.println(aLevelName + " [" + fName + "] " + aMessage);
      if (aThrowable != null) {
        // The trace goes to the same stream as the message line, so the two stay together in the
        // output.
        aThrowable.printStackTrace(System.out);
      }
    }
  }
}
