/*
 * Builds a licensing server from positional command-line arguments and attaches an HTTPS interface
 * module to it. It marks the server READY once the module is initialised, and returns the module
 * so callers can query its port or release it.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.priv.pro.lserver.http2.HttpInterfaceModule2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Starts the licensing server with its HTTPS interface.
 */
public class LicensingServerMain {

  // -----------------------------------------------------------------------------
  public static String getCompleteApplicationNameHtml() {
    return "<b>Licensing Server</b>";
  }

  // -----------------------------------------------------------------------------
  /** Arguments: the licences file (licenses.json), the HTTPS port (8181), the host name to bind to (all). */
  public static void main(String[] args) throws IOException {
    start(args);
  }

  // -----------------------------------------------------------------------------
  public static HttpInterfaceModule2 start(String[] args) throws IOException {
    // With no arguments, the licences file is "licenses.json" in the working directory.
    LicensingServer server = new LicensingServer(new File(args.length > 0 ? args[0] : "licenses.json"));
    HttpInterfaceModule2 module = new HttpInterfaceModule2();
    if (args.length > 1) {
      // A non-numeric port throws NumberFormatException before any module starts. When the
      // argument is absent, the module keeps its own default port.
      module.setSecurePort(Integer.parseInt(args[1]));
    }
    if (args.length > 2) {
      module.setHostName(args[2]);
    }
    module.init(server, new HashMap());
    // The status turns READY only after init returns, so anything that checks it earlier sees
    // STARTING.
    server.setStatus(LicensingServer.Status.READY);
    return module;
  }
}
