/*
 * Loads the licences to serve once, from a JSON array, when the server is constructed. Beside them
 * it holds the session manager that registers client services, a status that starts as STARTING,
 * and loggers created on demand by name. The status is volatile, so a value set by one thread is
 * visible to threads that read it later; LicensingServerMain sets READY only after its interface
 * module has been initialised.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.utils.ProtectionLogger;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The licensing server: the licences it serves, its sessions, its state and its loggers.
 */
public class LicensingServer {

  // -----------------------------------------------------------------------------
  /** Password of the key store (.keystore) of the HTTPS interface. */
  public static final char[] KEYSTORE_PWD = "licensing".toCharArray();

  // -----------------------------------------------------------------------------
  public enum Status {
    STARTING, READY
  }

  // -----------------------------------------------------------------------------
  protected volatile Status fStatus = Status.STARTING;
  /**
   * Fixed after construction. LocalLicensingService scans this array in order and counts seats by
   * object identity, so these instances must not be replaced while locks exist.
   */
  protected LicenseData[] fLicenses;
  protected ServerSessionManager fServerSessionManager = new ServerSessionManager();
  protected Map<String, ProtectionLogger> fLoggers = new ConcurrentHashMap<String, ProtectionLogger>();

  // -----------------------------------------------------------------------------
  /** Reads the licences to serve from a JSON file: an array of licences. */
  public LicensingServer(File aLicensesFile) throws IOException {
    // Jackson maps each array element onto LicenseData through its setters. An unreadable or
    // malformed file throws, so no server is created.
    fLicenses = new ObjectMapper().readValue(aLicensesFile, LicenseData[].class);
  }

  // -----------------------------------------------------------------------------
  public Status getStatus() {
    return fStatus;
  }

  public void setStatus(Status aStatus) {
    fStatus = aStatus;
  }

  // -----------------------------------------------------------------------------
  public LicenseData[] getLicenses() {
    return fLicenses;
  }

  // -----------------------------------------------------------------------------
  public ServerSessionManager getServerSessionManager() {
    return fServerSessionManager;
  }

  // -----------------------------------------------------------------------------
  public ProtectionLogger getLogger() {
    // This is the logger BasicLicensingServerModule.getLogger uses.
    return getLogger("main");
  }

  public ProtectionLogger getLogger(String aName) {
    // computeIfAbsent on a ConcurrentHashMap creates at most one logger per name, even under
    // concurrent calls, and passes the name to the constructor.
    return fLoggers.computeIfAbsent(aName, ProtectionLogger::new);
  }
}
