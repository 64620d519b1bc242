package com.jp.protection.priv.pro.lserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the live licensing services of a server by their tickets, and the lock timeout.
 */
public class ServerSessionManager {

  // -----------------------------------------------------------------------------
  /** The time in ms within which a client must confirm a licence lock. */
  protected long fTimeout = 60000;
  protected Map<String, LocalLicensingService> fServices = new HashMap<String, LocalLicensingService>();

  // -----------------------------------------------------------------------------
  public long getTimeout() {
    return fTimeout;
  }

  public void setTimeout(long aTimeout) {
    fTimeout = aTimeout;
  }

  // -----------------------------------------------------------------------------
  public Map<String, LocalLicensingService> getServices() {
    return fServices;
  }
}
