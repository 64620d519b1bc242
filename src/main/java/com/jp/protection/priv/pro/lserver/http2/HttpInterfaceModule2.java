/*
 * Runs the licensing server's HTTPS interface on Vert.x and sends licensing requests to an
 * HttpLicensingServiceHandler2. init builds the handler, a Vert.x instance, and a router with the
 * licensing route plus a catch-all that answers 403. It then starts a TLS server on the host name
 * and secure port, and release closes the Vert.x instance. The handler calls back into
 * getLicensingService to find or create a LocalLicensingService for each request. Host name and
 * secure port must be set before init, because init reads them only once.
 */
package com.jp.protection.priv.pro.lserver.http2;

import com.jp.protection.priv.pro.lserver.BasicLicensingServerModule;
import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.LocalLicensingService;
import com.jp.protection.utils.ProtectionLogger;

import dev.util.StringUtils;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.impl.VertxFactory;
import io.vertx.core.net.JksOptions;
import io.vertx.core.net.impl.SocketAddressImpl;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.impl.BodyHandlerImpl;
import io.vertx.ext.web.impl.RouterImpl;

import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Map;

public class HttpInterfaceModule2 extends BasicLicensingServerModule {

  // -----------------------------------------------------------------------------
  public static final String ID = "httpInterfaceModule";
  /**
   * Owns the HTTP server. It is created in init, closed in release, and set back to null when
   * startup fails.
   */
  private Vertx fVertx;
  
  /** Bind name format */
  private static final MessageFormat FMT_BIND_NAME =
      new MessageFormat("https://{0}:{1,number,#}{2}");
  
  /** httpServer */
  private HttpServer fHttpServer;
  /** httpServiceHandler */
  private HttpLicensingServiceHandler2 fHttpLicensingServiceHandler;
  /** Context name */
  public static final String CONTEXT_NAME = HttpLicensingServiceHandler2.CONTEXT_NAME;
 
  /**
   * Optional bind host. When it is null, init listens on the wildcard address, and composeBindName
   * reports the local host address instead.
   */
  protected String fHostName;
  

  // -----------------------------------------------------------------------------
  public ProtectionLogger getLogger() {
    return getLicensingServer().getLogger("main.httpInterfaceModule");
  }

  // -----------------------------------------------------------------------------
  protected String composeBindName() {
    // An empty or missing host name falls back to the local host address. If that lookup fails,
    // the warning is logged, host keeps its original value, and a null host prints as an empty
    // string.
    String host = fHostName;
    try {
      if (StringUtils.noValue(host)) {
        host = InetAddress.getLocalHost().getHostAddress();
      }
    } catch (Exception ex) {
      warning("Unable to get localhost address", ex);
    }
    return FMT_BIND_NAME.format(new Object[] {
        host != null ? host : "", fSecurePort, CONTEXT_NAME
    });
  }

  // -----------------------------------------------------------------------------
  public boolean init(LicensingServer aLicensingServer, Map anAttributes) {
    // The server is started only if the base module accepted the configuration.
    boolean result = super.init(aLicensingServer, anAttributes);
    if (result) {
      try {
        aLicensingServer.getLogger().info("STARTING Vert.x server");
        fHttpLicensingServiceHandler = new HttpLicensingServiceHandler2(this);
        fVertx = new VertxFactory(new VertxOptions()).vertx();
        // Our one route and one handler...
        Router router = new RouterImpl(fVertx);
        // BodyHandlerImpl runs before the licensing handler so that the request body is buffered
        // and RoutingContext.getBody works inside the handler.
        router.get(CONTEXT_NAME).handler(new BodyHandlerImpl()).handler(fHttpLicensingServiceHandler).method(HttpMethod.POST);
        // catch everything else...
        router.get("/*").handler(new Handler<RoutingContext>() {
          @Override
          public void handle(RoutingContext rc) {
           rc.response().setStatusCode(HttpURLConnection.HTTP_FORBIDDEN).end();
          }
        });
        // TLS uses a JKS keystore file named ".keystore", resolved against the working directory,
        // with the password from LicensingServer.KEYSTORE_PWD.
        fHttpServer = fVertx.createHttpServer(
          new HttpServerOptions().setSsl(true)
          .setKeyStoreOptions(new JksOptions()
            .setPath(".keystore")
            .setPassword(new String(LicensingServer.KEYSTORE_PWD))));
      
        fHttpServer.requestHandler(router);
        // Binds to fHostName on the secure port when a host is set, otherwise to the wildcard
        // address on that port.
        fHttpServer.listen(new SocketAddressImpl(fHostName != null
            ? new InetSocketAddress(fHostName, fSecurePort) : new InetSocketAddress(fSecurePort)));
        
        getLogger().info("BOUND: " + composeBindName());
      } catch (Exception e) {
        // Clearing both fields means release will not close a half-built Vert.x instance. The
        // exception is rethrown, so callers see a failure rather than only a false result.
        fHttpServer = null;
        fVertx = null;
        result = false;
        getLogger().error("Failed to start HTTP server", e);
        throw new IllegalStateException(e.getMessage());
      }
    }
    return result;
  }

  // -----------------------------------------------------------------------------
  public void release() {
    // Null when init was never run, was rejected by the base module, or failed.
    if (fVertx != null) {
      fVertx.close();
    }
    super.release();
  }

  public int getSecurePort() {
    return fSecurePort;
  }

  public void setSecurePort(int aSecurePort) {
    fSecurePort = aSecurePort;
  }

  public void setHostName(String aHostName) {
    fHostName = aHostName;
  }

  public int getPort() {
    return fPort;
  }

  public void setPort(int aPort) {
    fPort = aPort;
  }

  protected int fPort = 8080;
  protected int fSecurePort = 8181;

  /**
   * A non-null ticket looks up an existing service. A null ticket creates a new service from the
   * attributes. Every licensing action in the handler gets its service through this method.
   */
  public LocalLicensingService getLicensingService(String aTicket, Map anAttributes) {
		return (aTicket != null) ? LocalLicensingService.get(getLicensingServer(), aTicket)
				: LocalLicensingService.create(getLicensingServer(), anAttributes);
	}
}
