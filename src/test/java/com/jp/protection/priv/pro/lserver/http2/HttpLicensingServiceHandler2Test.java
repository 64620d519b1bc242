/*
 * Starts one server for the whole class on a free local port through LicensingServerMain. An HTTPS
 * client that trusts the certificates in the .keystore file drives the licensing actions as POST
 * /LicensingServer?action=... with JSON bodies. Before each test, the service registry is cleared
 * so seats held by an earlier test don't count. Tests that change the shared server's timeout or
 * status restore them in finally blocks, so later tests see the defaults.
 */
package com.jp.protection.priv.pro.lserver.http2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.LicensingServerMain;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server as LicensingServerMain starts it, over HTTPS; licenses.json serves "editor" to one user at a time.
 */
public class HttpLicensingServiceHandler2Test {

  // -----------------------------------------------------------------------------
  private static HttpClient fClient;
  private static HttpInterfaceModule2 fModule;
  private static LicensingServer fServer;

  // -----------------------------------------------------------------------------
  @BeforeClass
  public static void startServer() throws Exception {
    // The server's key store doubles as the client's trust store, so the client accepts the
    // server's certificate.
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(".keystore")) {
      keyStore.load(in, LicensingServer.KEYSTORE_PWD);
    }
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore);
    SSLContext ssl = SSLContext.getInstance("TLS");
    // A null key manager means the client presents no certificate of its own.
    ssl.init(null, trust.getTrustManagers(), null);
    fClient = HttpClient.newBuilder().sslContext(ssl).build();
    fModule = start();
    fServer = fModule.getLicensingServer();
  }

  @AfterClass
  public static void stopServer() {
    fModule.release();
  }

  @Before
  public void dropServices() {
    // Services dropped from the registry no longer count in any seat check, so each test starts
    // with every seat free.
    fServer.getServerSessionManager().getServices().clear();
  }

  // -----------------------------------------------------------------------------
  private static HttpInterfaceModule2 start() throws Exception {
    int port;
    // Port 0 lets the OS pick a free port. The socket is closed at once so the server can bind
    // that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    HttpInterfaceModule2 module = LicensingServerMain.start(new String[] {"licenses.json", "" + port, "localhost"});
    // Polls every 100 ms and fails once i reaches 100, about 10 seconds.
    for (int i = 0; !answers(port); i++) {
      assertTrue("server does not answer", i < 100);
      Thread.sleep(100);
    }
    return module;
  }

  private static boolean answers(int aPort) throws Exception {
    // A plain TCP connect is enough to show the port is bound. ConnectException means nothing
    // listens there.
    try (Socket socket = new Socket("localhost", aPort)) {
      return true;
    } catch (ConnectException e) {
      return false;
    }
  }

  private static HttpResponse<String> send(String aMethod, String aPath, String aBody) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:" + fModule.getSecurePort() + aPath))
        .method(aMethod, HttpRequest.BodyPublishers.ofString(aBody)).build();
    return fClient.send(request, HttpResponse.BodyHandlers.ofString());
  }

  private static String post(String anAction, String aBody) throws Exception {
    HttpResponse<String> response = send("POST", "/LicensingServer?action=" + anAction, aBody);
    // Every action is expected to return HTTP 200, refused ones included, because refusals travel
    // as the code in the body.
    assertEquals(anAction, 200, response.statusCode());
    return response.body();
  }

  private static Map result(String anAction, String aBody) throws Exception {
    return new ObjectMapper().readValue(post(anAction, aBody), Map.class);
  }

  private static int code(String anAction, String aBody) throws Exception {
    // Jackson reads small JSON numbers as Integer, which makes this cast valid.
    return (Integer) result(anAction, aBody).get("code");
  }

  private static String forProduct(String aTicket, String aProductId) {
    // Built by plain concatenation, which needs no escaping for the UUID tickets and simple
    // product ids used here.
    return "{\"ticket\":\"" + aTicket + "\",\"request\":{\"productId\":\"" + aProductId + "\"}}";
  }

  private static String forLock(String aService, String aLockTicket) {
    // Lock actions send the lock ticket as "ticket" and the owning service's ticket in the
    // attributes.
    return "{\"ticket\":\"" + aLockTicket + "\",\"attributes\":{\"" + HttpLicensingServiceHandler2.ATTR_SERVER_SESSION_ID
        + "\":\"" + aService + "\"}}";
  }

  private static String lock(String aService) throws Exception {
    Map result = result("lockLicense", forProduct(aService, "editor"));
    assertEquals(0, result.get("code"));
    return (String) result.get("ticket");
  }

  // -----------------------------------------------------------------------------
  @Test
  public void getTimeoutAnswersInMilliseconds() throws Exception {
    assertEquals("60000", post("getTimeout", ""));
  }

  @Test
  public void serviceGetsLicensesUntilReleased() throws Exception {
    String service = post("createLicensingService", "{}");
    Map result = result("getLicense", forProduct(service, "editor"));
    assertEquals(0, result.get("code"));
    // LIC-0001 is the number licenses.json gives the editor licence.
    assertEquals("LIC-0001", ((Map) result.get("license")).get("number"));
    assertEquals(1, code("getLicense", forProduct(service, "unknown")));
    assertEquals(1, code("lockLicense", forProduct(service, "unknown")));
    lock(service);

    post("releaseLicensingService", "{\"ticket\":\"" + service + "\"}");
    // After release the service ticket is unknown, which yields code 2 rather than 1.
    assertEquals(2, code("getLicense", forProduct(service, "editor")));
    assertEquals(2, code("confirmLicenseLock", forLock(service, "any")));
    // The released service's lock no longer counts, so a fresh service can take the single editor
    // seat.
    lock(post("createLicensingService", "{}"));
  }

  @Test
  public void seatIsHeldByOneServiceUntilUnlocked() throws Exception {
    String owner = post("createLicensingService", "{}");
    String other = post("createLicensingService", "{}");
    assertEquals(0, code("canLockLicense", forProduct(owner, "editor")));
    String lock = lock(owner);
    // The owner holds editor's only seat, so the other service is refused.
    assertEquals(1, code("canLockLicense", forProduct(other, "editor")));
    assertEquals(1, code("lockLicense", forProduct(other, "editor")));
    // Another licence in licenses.json, "viewer", has its own seats, so this lock succeeds.
    assertEquals(0, code("lockLicense", forProduct(other, "viewer")));

    assertEquals(0, code("confirmLicenseLock", forLock(owner, lock)));
    // A lock ticket is known only to the service that took it, so the other service gets code 1
    // for confirm, checkout and unlock.
    assertEquals(1, code("confirmLicenseLock", forLock(other, lock)));
    assertEquals(1, code("checkoutLicense", forLock(other, lock)));
    assertEquals(1, code("unlockLicense", forLock(other, lock)));
    assertEquals(0, code("unlockLicense", forLock(owner, lock)));
    // The lock was removed by the previous unlock, so a second unlock is refused.
    assertEquals(1, code("unlockLicense", forLock(owner, lock)));
    assertEquals(0, code("canLockLicense", forProduct(other, "editor")));
  }

  @Test
  public void lockLapsesUnlessCheckedOut() throws Exception {
    // With a 300 ms timeout, the 500 ms sleeps exceed it, so unconfirmed locks lapse.
    fServer.getServerSessionManager().setTimeout(300);
    try {
      String first = post("createLicensingService", "{}");
      String second = post("createLicensingService", "{}");
      String lapsed = lock(first);
      Thread.sleep(500);
      assertEquals(1, code("confirmLicenseLock", forLock(first, lapsed)));
      // The lapsed lock no longer counts, which frees the seat for the second service.
      String lock = lock(second);
      Map result = result("checkoutLicense", forLock(second, lock));
      assertEquals(0, result.get("code"));
      assertEquals("editor", ((Map) result.get("license")).get("productId"));
      Thread.sleep(500);
      // The checked-out lock outlived the timeout, so the seat is still taken until it is
      // unlocked.
      assertEquals(1, code("canLockLicense", forProduct(first, "editor")));
      assertEquals(0, code("unlockLicense", forLock(second, lock)));
      assertEquals(0, code("canLockLicense", forProduct(first, "editor")));
    } finally {
      fServer.getServerSessionManager().setTimeout(60000);
    }
  }

  @Test
  public void refusals() throws Exception {
    // A request without an action gets 400 and a body naming the application in HTML.
    HttpResponse<String> response = send("POST", "/LicensingServer", "{}");
    assertEquals(400, response.statusCode());
    assertTrue(response.body().contains(LicensingServerMain.getCompleteApplicationNameHtml()));
    assertEquals(400, send("POST", "/LicensingServer?action=unknown", "{}").statusCode());
    assertEquals(403, send("GET", "/other", "").statusCode());
    fServer.setStatus(LicensingServer.Status.STARTING);
    try {
      // While the status is STARTING, requests get 503; the finally block restores READY for later
      // tests.
      assertEquals(503, send("POST", "/LicensingServer?action=getTimeout", "").statusCode());
    } finally {
      fServer.setStatus(LicensingServer.Status.READY);
    }
  }

  @Test
  public void releaseClosesThePort() throws Exception {
    // A second server on its own port; after release, its port is polled every 100 ms for up to
    // about 5 seconds until connections are refused.
    HttpInterfaceModule2 module = start();
    module.release();
    for (int i = 0; answers(module.getSecurePort()); i++) {
      if (i == 50) {
        fail("port still open");
      }
      Thread.sleep(100);
    }
  }
}
