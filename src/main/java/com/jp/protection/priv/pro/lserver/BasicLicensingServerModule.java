/*
 * Binds a module to a licensing server from init until release, and forwards debug and warning
 * messages to that server's "main" logger.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.utils.ProtectionLogger;

import java.util.Map;

/**
 * Base of the modules that a licensing server runs, such as its interfaces.
 */
public class BasicLicensingServerModule {

  // -----------------------------------------------------------------------------
  private LicensingServer fLicensingServer;

  // -----------------------------------------------------------------------------
  public boolean init(LicensingServer aLicensingServer, Map anAttributes) {
    // The attributes map is ignored here, and init always reports success.
    fLicensingServer = aLicensingServer;
    return true;
  }

  // -----------------------------------------------------------------------------
  public void release() {
    fLicensingServer = null;
  }

  // -----------------------------------------------------------------------------
  public LicensingServer getLicensingServer() {
    return fLicensingServer;
  }

  // -----------------------------------------------------------------------------
  public ProtectionLogger getLogger() {
    // This works only between init and release; outside that window the field is null, so this
    // call and debug and warning throw a NullPointerException.
    return fLicensingServer.getLogger();
  }

  // -----------------------------------------------------------------------------
  public void debug(String aMessage) {
    getLogger().debug(aMessage);
  }

  // -----------------------------------------------------------------------------
  public void warning(String aMessage, Throwable aThrowable) {
    getLogger().warning(aMessage, aThrowable);
  }
}
