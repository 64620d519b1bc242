/*
 * Implements the licensing JSON-over-HTTP protocol as a Vert.x route handler. handle answers 503
 * unless the server is READY, reads the action from the query string, and dispatches to one
 * process method. Each process method except the timeout one parses the body into an
 * HttpJSONRequest with Jackson, calls the matching HttpLicensingService method, and writes the
 * outcome as JSON with status 200. Those service methods get a LocalLicensingService from the
 * owning HttpInterfaceModule2, by ticket or by the server session attribute, and turn an
 * IllegalArgumentException into a result with code 2. An unknown action gets a 400 HTML page, and
 * an exception that escapes a process method becomes a 500.
 */
package com.jp.protection.priv.pro.lserver.http2;

import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.LicensingServerMain;
import com.jp.protection.priv.pro.lserver.LocalLicensingService;
import com.jp.protection.priv.pro.lserver.http.HttpJSONRequest;
import com.jp.protection.priv.pro.lserver.http.HttpLicensingService;
import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResultImpl;
import com.jp.protection.utils.ProtectionLogger;
import com.sun.net.httpserver.HttpExchange;

import dev.util.StringUtils;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Vert.x handler that implements the JSON/HTTP interface of {@link HttpLicensingService}.
 */
public class HttpLicensingServiceHandler2 implements HttpLicensingService, Handler<RoutingContext> {

  // -----------------------------------------------------------------------------
  public static final String CONTEXT_NAME = "/LicensingServer";

  // -----------------------------------------------------------------------------
  protected static final String HTTP_PARAM_ACTION = "action";
  /**
   * Action names are matched case-insensitively in handle, so "GETLICENSE" selects the same branch
   * as "getLicense".
   */
  protected static final String HTTP_ACTION_CREATE_SERVICE = "createLicensingService";
	protected static final String HTTP_ACTION_RELEASE_SERVICE = "releaseLicensingService";
	protected static final String HTTP_ACTION_GET_TIMEOUT = "getTimeout";
	protected static final String HTTP_ACTION_GET_LICENSE = "getLicense";
	protected static final String HTTP_ACTION_LOCK_LICENSE = "lockLicense";
	protected static final String HTTP_ACTION_CAN_LOCK_LICENSE = "canLockLicense";
	protected static final String HTTP_ACTION_CONFIRM_LOCK_LICENSE = "confirmLicenseLock";
	protected static final String HTTP_ACTION_UNLOCK_LICENSE = "unlockLicense";
	protected static final String HTTP_ACTION_CHECKOUT_LICENSE = "checkoutLicense";

  // -----------------------------------------------------------------------------
  protected HttpInterfaceModule2 fHttpInterfaceModule;

  // -----------------------------------------------------------------------------
  protected ObjectMapper fObjectMapper;

  // -----------------------------------------------------------------------------
  public HttpLicensingServiceHandler2(HttpInterfaceModule2 anHttpInterfaceModule) {
    // One ObjectMapper is reused to read every request body and to write every result and debug
    // dump.
    fHttpInterfaceModule = anHttpInterfaceModule;
    fObjectMapper = new ObjectMapper();
  }

  // -----------------------------------------------------------------------------
  @Override
  public void handle(RoutingContext aRoutingContext) {
	  final HttpServerResponse response = aRoutingContext.response();
    // Readiness is checked before any parsing, so a server that is still starting or stopping
    // answers 503 without touching the body.
    if (fHttpInterfaceModule.getLicensingServer().getStatus() != LicensingServer.Status.READY) {
      response.setStatusCode(HttpURLConnection.HTTP_UNAVAILABLE).end();
      return;
    }
    fHttpInterfaceModule.debug("process: " + aRoutingContext.request().absoluteURI());
    // we only deal with requests that contain action=<action> parameter of the query. if it is valid
    // we execute the request, otherwise we send back 400 (Bad Request)
    String action = null;
    String query = aRoutingContext.request().query();
    if (!StringUtils.noValue(query)) {
      // The query must split into exactly two parts with "action" first. "action=getLicense"
      // yields getLicense. "action=getLicense&x=1" splits into three parts, so action stays null
      // and the request gets 400.
      String[] params = query.split("="); 
      if (params.length == 2 && params[0].equals(HTTP_PARAM_ACTION)) {
        action = params[1];
      }
    }
	  // This is the default content type. processBadRequest replaces it with text/html, and
	  // sendResult keeps text/plain even though its body is JSON.
	  response.putHeader("Content-Type", "text/plain");
    try {
      if (HTTP_ACTION_CREATE_SERVICE.equalsIgnoreCase(action)) {
        processCreateLicensingServiceRequest(aRoutingContext);
      } else if (HTTP_ACTION_RELEASE_SERVICE.equalsIgnoreCase(action)) {
        processReleaseLicensingServiceRequest(aRoutingContext);
      } else if (HTTP_ACTION_GET_TIMEOUT.equalsIgnoreCase(action)) {
        processGetTimeoutRequest(aRoutingContext);
      } else if (HTTP_ACTION_GET_LICENSE.equalsIgnoreCase(action)) {
        processGetLicenseRequest(aRoutingContext);
      } else if (HTTP_ACTION_LOCK_LICENSE.equalsIgnoreCase(action)) {
        processLockLicenseRequest(aRoutingContext);
      } else if (HTTP_ACTION_CAN_LOCK_LICENSE.equalsIgnoreCase(action)) {
        processCanLockLicenseRequest(aRoutingContext);
      } else if (HTTP_ACTION_CONFIRM_LOCK_LICENSE.equalsIgnoreCase(action)) {
        processConfirmLicenseLockRequest(aRoutingContext);
      } else if (HTTP_ACTION_UNLOCK_LICENSE.equalsIgnoreCase(action)) {
        processUnlockLicenseRequest(aRoutingContext);
      } else if (HTTP_ACTION_CHECKOUT_LICENSE.equalsIgnoreCase(action)) {
        processCheckoutLicenseRequest(aRoutingContext);
      } else {
        processBadRequest(aRoutingContext);
      }
    } catch (Exception e) {
      // This covers JSON parse failures, IOExceptions and anything else a process method throws.
      // The failure is logged with the action name and answered with an empty 500.
      fHttpInterfaceModule.getLogger().error("Failed to handle request: " + action, e);
      response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR).end();
    }
  }
  
  public void handle(HttpExchange anExchange) throws IOException {
  }

  // -----------------------------------------------------------------------------
  protected static MessageFormat FMT_BAD_REQUEST =
      new MessageFormat("<html>{0}<br>"
          + "Use Protection! Licensing Server Management Console to manage this server.</html>");
  /**
   * Attribute key whose value is the ticket used to look up the service for confirm, unlock and
   * checkout. Those requests pass their own ticket to the service call instead.
   */
  public static final String ATTR_SERVER_SESSION_ID = "$$http.serverSessionID$$";

  // -----------------------------------------------------------------------------
  private void processBadRequest(RoutingContext aRoutingContext)
      throws IOException {
  	// Returns a 400 with an HTML page that includes the application name from LicensingServerMain.
  	logResponse(HttpsURLConnection.HTTP_BAD_REQUEST, null);
	aRoutingContext.response().putHeader("Content-Type", "text/html")
      .setStatusCode(HttpsURLConnection.HTTP_BAD_REQUEST)
      .end(FMT_BAD_REQUEST.format(new Object[] { LicensingServerMain.getCompleteApplicationNameHtml()}));
  }

  // -----------------------------------------------------------------------------
  protected void processCreateLicensingServiceRequest(RoutingContext aRoutingContext) throws Exception {
  	// A null ticket means getTicket failed, which is answered with an empty 500. Otherwise the
  	// ticket is sent as the plain-text body with 200.
  	HttpJSONRequest jsonRequest = getHttpJSONRequest(aRoutingContext);
    logJSONRequest("processCreateLicensingService", jsonRequest);
    String ticket = createLicensingService(jsonRequest.getAttributes());
    if (ticket == null) {
    	logResponse(HttpsURLConnection.HTTP_INTERNAL_ERROR, null);
    	aRoutingContext.response().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR).end();
    } else {
    	logResponse(HttpURLConnection.HTTP_OK, ticket);
    	aRoutingContext.response().setStatusCode(HttpURLConnection.HTTP_OK).end(ticket);
    }
  }

  // -----------------------------------------------------------------------------
	private HttpJSONRequest getHttpJSONRequest(RoutingContext aRoutingContext) throws IOException {
		// The body comes from the BodyHandlerImpl installed on the route. An empty body makes
		// Jackson fail to map any value, and handle turns that exception into a 500.
		InputStream in = new ByteArrayInputStream(aRoutingContext.getBody().getBytes());
		try {
			return fObjectMapper.readValue(in, HttpJSONRequest.class);
		} finally {
			in.close();
		}
	}

  // -----------------------------------------------------------------------------
  protected void processReleaseLicensingServiceRequest(RoutingContext aRoutingContext) throws Exception {
  	HttpJSONRequest jsonRequest = getHttpJSONRequest(aRoutingContext);
    logJSONRequest("processReleaseLicensingService", jsonRequest);
    // Always answers 200 once parsing succeeds, because releaseLicensingService swallows the
    // IllegalArgumentException from lookup or release.
    releaseLicensingService(jsonRequest.getTicket(), jsonRequest.getAttributes());
    logResponse(HttpURLConnection.HTTP_OK, null);
    aRoutingContext.response().setStatusCode(HttpURLConnection.HTTP_OK).end();
  }

  // -----------------------------------------------------------------------------
  protected void processGetTimeoutRequest(RoutingContext aRoutingContext) throws Exception {
		// No body is read. The reply is the session manager's timeout as decimal text, for example
		// "1800".
		fHttpInterfaceModule.debug("processGetTimeoutRequest");
		long timeout = getTimeout();
		logResponse(HttpsURLConnection.HTTP_OK, String.valueOf(timeout));
		aRoutingContext.response().setStatusCode(HttpURLConnection.HTTP_OK).end(String.valueOf(timeout));
	}

  // -----------------------------------------------------------------------------
  protected void processGetLicenseRequest(RoutingContext aRoutingContext) throws Exception {
		HttpJSONRequest jsonRequest = getHttpJSONRequest(aRoutingContext);
		logJSONRequest("processGetLicense", jsonRequest);
		// getLicense already maps IllegalArgumentException to a result. This catch handles other
		// runtime failures and still replies 200, with a LicenseResultImpl holding code 2 and the
		// exception message, so the client parses the same result type.
		try {
			LicensingServiceResult.LicenseResult result = getLicense(jsonRequest.getTicket(), jsonRequest.getRequest(), jsonRequest.getAttributes());
			if (result == null) {
				logResponse(HttpsURLConnection.HTTP_INTERNAL_ERROR, null);
				aRoutingContext.response().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR).end();
			} else {
				sendResult(result, aRoutingContext);
			}
		} catch (RuntimeException e) {
			fHttpInterfaceModule.getLogger().error("getLicense", e);
			LicensingServiceResult result = new LicensingServiceResultImpl.LicenseResultImpl(2, e.getMessage());
			sendResult(result, aRoutingContext);
		}
	}

	// -----------------------------------------------------------------------------
	protected void logJSONRequest(String anAction, HttpJSONRequest aHttpJSONRequest) {
		// The request is serialized only when debug logging is on, which avoids the extra JSON
		// write otherwise. Serialization errors are dropped so that logging cannot fail the
		// request.
		if (fHttpInterfaceModule.getLogger().getLevel() <= ProtectionLogger.DEBUG) {
			try {
				fHttpInterfaceModule.debug(anAction + ": " + fObjectMapper.writeValueAsString(aHttpJSONRequest));
			} catch (IOException e) {
				// log nothing
			}
		}
	}

	// -----------------------------------------------------------------------------
	protected void processLockLicenseRequest(RoutingContext aRoutingContext) throws Exception {
		HttpJSONRequest jsonRequest = getHttpJSONRequest(aRoutingContext);
		logJSONRequest("processLockLicense", jsonRequest);
		try {
			// Same shape as the getLicense path. A null result gives 500, and a runtime failure
			// becomes a generic LicensingServiceResultImpl with code 2 sent with 200.
			LicensingServiceResult result = lockLicense(jsonRequest.getTicket(), jsonRequest.getRequest(), jsonRequest.getAttributes());
			if (result == null) {
				logResponse(HttpsURLConnection.HTTP_INTERNAL_ERROR, null);
				aRoutingContext.response().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR).end();
			} else {
				sendResult(result, aRoutingContext);
			}
		} catch (RuntimeException e) {
			fHttpInterfaceModule.getLogger().error("lockLicense", e);
			LicensingServiceResult result = new LicensingServiceResultImpl(2, e.getMessage());
			sendResult(result, aRoutingContext);
		}
	}

	// -----------------------------------------------------------------------------
	protected void processCanLockLicenseRequest(RoutingContext aRoutingContext) throws Exception {
		HttpJSONRequest jsonRequest = getHttpJSONRequest(aRoutingContext);
		logJSONRequest("processCanLockLicense", jsonRequest);
		try {
			// Same pattern as lockLicense, but it calls canLockLicense on the service found for
			// the ticket.
			LicensingServiceResult result = canLockLicense(jsonRequest.getTicket(), jsonRequest.getRequest(), jsonRequest.getAttributes());
			if (result == null) {
				logResponse(HttpsURLConnection.HTTP_INTERNAL_ERROR, null);
				aRoutingContext.response().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR).end();
			} else {
				sendResult(result, aRoutingContext);
			}
		} catch (RuntimeException e) {
			fHttpInterfaceModule.getLogger().error("canLockLicense", e);
			LicensingServiceResult result = new LicensingServiceResultImpl(2, e.getMessage());
			sendResult(result, aRoutingContext);
		}
	}

	// -----------------------------------------------------------------------------
	protected void processConfirmLicenseLockRequest(RoutingContext aRoutingContext) throws Exception {
		HttpJSONRequest jsonRequest = getHttpJSONRequest(aRoutingContext);
		logJSONRequest("processConfirmLicenseLock", jsonRequest);
		try {
			// The JSON ticket is passed to the service call. The service itself is found through
			// the server session attribute inside confirmLicenseLock.
			LicensingServiceResult result = confirmLicenseLock(jsonRequest.getTicket(), jsonRequest.getAttributes());
			if (result == null) {
				logResponse(HttpsURLConnection.HTTP_INTERNAL_ERROR, null);
				aRoutingContext.response().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR).end();
			} else {
				sendResult(result, aRoutingContext);
			}
		} catch (RuntimeException e) {
			fHttpInterfaceModule.getLogger().error("confirmLicenseLock", e);
			LicensingServiceResult result = new LicensingServiceResultImpl(2, e.getMessage());
			sendResult(result, aRoutingContext);
		}
	}

	// -----------------------------------------------------------------------------
	protected void processUnlockLicenseRequest(RoutingContext aRoutingContext) throws Exception {
		HttpJSONRequest jsonRequest = getHttpJSONRequest(aRoutingContext);
		logJSONRequest("processUnlockLicense", jsonRequest);
		try {
			// Like confirm, the service is found by the session attribute and the JSON ticket goes
			// to unlockLicense.
			LicensingServiceResult result = unlockLicense(jsonRequest.getTicket(), jsonRequest.getAttributes());
			if (result == null) {
				logResponse(HttpsURLConnection.HTTP_INTERNAL_ERROR, null);
				aRoutingContext.response().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR).end();
			} else {
				sendResult(result, aRoutingContext);
			}
		} catch (RuntimeException e) {
			fHttpInterfaceModule.getLogger().error("unlockLicense", e);
			LicensingServiceResult result = new LicensingServiceResultImpl(2, e.getMessage());
			sendResult(result, aRoutingContext);
		}
	}

	// -----------------------------------------------------------------------------
	protected void processCheckoutLicenseRequest(RoutingContext aRoutingContext) throws Exception {
		HttpJSONRequest jsonRequest = getHttpJSONRequest(aRoutingContext);
		logJSONRequest("processCheckoutLicense", jsonRequest);
		try {
			// The failure result is a CheckoutResultImpl, not the generic type, so checkout
			// clients always receive a checkout-shaped JSON body.
			LicensingServiceResult.CheckoutResult result = checkoutLicense(jsonRequest.getTicket(), jsonRequest.getAttributes());
			if (result == null) {
				logResponse(HttpsURLConnection.HTTP_INTERNAL_ERROR, null);
				aRoutingContext.response().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR).end();
			} else {
				sendResult(result, aRoutingContext);
			}
		} catch (RuntimeException e) {
			fHttpInterfaceModule.getLogger().error("checkoutLicense", e);
			LicensingServiceResult.CheckoutResult result = new LicensingServiceResultImpl.CheckoutResultImpl(2, e.getMessage());
			sendResult(result, aRoutingContext);
		}
	}

	// -----------------------------------------------------------------------------
	protected void sendResult(LicensingServiceResult aResult, RoutingContext aRoutingContext) throws Exception {
	  // The HTTP status is always 200. Success or failure of the licensing operation is carried
	  // inside the serialized result.
	  String result = fObjectMapper.writeValueAsString(aResult);
		logResponse(HttpsURLConnection.HTTP_OK, result);
		aRoutingContext.response().setStatusCode(HttpURLConnection.HTTP_OK).end(result);
	}

	// -----------------------------------------------------------------------------
	private void logResponse(int aCode, String aResponse) {
		if (fHttpInterfaceModule.getLogger().getLevel() <= ProtectionLogger.DEBUG) {
      // A null response is logged as an empty string, so the line reads for example "response
      // (500): ".
      fHttpInterfaceModule.debug(MessageFormat.format("response ({0}): {1}", new Object[] { aCode, aResponse != null ? aResponse : "" }));
    }
	}

	// -----------------------------------------------------------------------------
	public String createLicensingService(Map anAttributes) {
	  // Passing a null ticket makes the module create a new service. If reading its ticket throws
	  // RemoteException, the error is logged and null is returned, which the caller answers with
	  // 500.
	  LocalLicensingService service = fHttpInterfaceModule.getLicensingService(null, anAttributes);
		try {
			return service.getTicket();
		} catch (RemoteException ex) {
			fHttpInterfaceModule.getLogger().error("Failed to receive the ticket", ex); //$NON-NLS-1$
			return null;
		}
	}

	// -----------------------------------------------------------------------------
	public void releaseLicensingService(String aTicket, Map anAttributes) {
		try {
      // Any IllegalArgumentException from the lookup or from release is ignored, so the HTTP
      // caller cannot tell whether anything was released.
      LocalLicensingService service = fHttpInterfaceModule.getLicensingService(aTicket, anAttributes);
			LocalLicensingService.release(fHttpInterfaceModule.getLicensingServer(), service);
		} catch (IllegalArgumentException e) {
			// do nothing
		}
	}

	// -----------------------------------------------------------------------------
	public long getTimeout() {
	  // The value comes straight from the server session manager, and no ticket or session is
	  // needed.
	  return fHttpInterfaceModule.getLicensingServer().getServerSessionManager().getTimeout();
	}

	// -----------------------------------------------------------------------------
	public LicensingServiceResult.LicenseResult getLicense(String aTicket, LicenseData.Request aRequest, Map anAttributes) {
		try {
		  // A null ticket here creates a new service rather than failing, because
		  // getLicensingService treats null as a create request.
		  LocalLicensingService service = fHttpInterfaceModule.getLicensingService(aTicket, anAttributes);
			return service.getLicense(aRequest, anAttributes);
		} catch (IllegalArgumentException ex) {
			return new LicensingServiceResultImpl.LicenseResultImpl(2, ex.getMessage());
		}
	}
	
	public LicensingServiceResult lockLicense(String aTicket, LicenseData.Request aRequest, Map anAttributes) {
		try {
      LocalLicensingService service = fHttpInterfaceModule.getLicensingService(aTicket, anAttributes);
			// The request and attributes are passed unchanged to the service found for the ticket.
			return service.lockLicense(aRequest, anAttributes);
		} catch (IllegalArgumentException ex) {
			return new LicensingServiceResultImpl(2, ex.getMessage());
		}
	}

	// -----------------------------------------------------------------------------
	public LicensingServiceResult canLockLicense(String aTicket, LicenseData.Request aRequest, Map anAttributes) {
		try {
      LocalLicensingService service = fHttpInterfaceModule.getLicensingService(aTicket, anAttributes);
			// Same lookup and error mapping as lockLicense, but canLockLicense is called on the
			// service.
			return service.canLockLicense(aRequest, anAttributes);
		} catch (IllegalArgumentException ex) {
			return new LicensingServiceResultImpl(2, ex.getMessage());
		}
	}

	// -----------------------------------------------------------------------------
	public LicensingServiceResult confirmLicenseLock(String aTicket, Map anAttributes) {
		try {
			// anAttributes must not be null: a null map throws NullPointerException, which
			// processConfirmLicenseLockRequest catches and reports as a code 2 result. A missing
			// session attribute yields a null ticket, which creates a new service.
			LocalLicensingService service = fHttpInterfaceModule.getLicensingService((String) anAttributes.get(ATTR_SERVER_SESSION_ID), anAttributes);
			return service.confirmLicenseLock(aTicket, anAttributes);
		} catch (IllegalArgumentException ex) {
			return new LicensingServiceResultImpl(2, ex.getMessage());
		}
	}

	// -----------------------------------------------------------------------------
	public LicensingServiceResult unlockLicense(String aTicket, Map anAttributes) {
		try {
		  // Same lookup as confirmLicenseLock, with the same null-map and missing-attribute
		  // behaviour.
		  LocalLicensingService service = fHttpInterfaceModule.getLicensingService((String) anAttributes.get(ATTR_SERVER_SESSION_ID), anAttributes);
			return service.unlockLicense(aTicket, anAttributes);
		} catch (IllegalArgumentException ex) {
			return new LicensingServiceResultImpl(2, ex.getMessage());
		}
	}

	// -----------------------------------------------------------------------------
	public LicensingServiceResult.CheckoutResult checkoutLicense(String aTicket, Map anAttributes) {
		try {
		  // Same session-attribute lookup. An IllegalArgumentException becomes a
		  // CheckoutResultImpl with code 2 so that the return type stays CheckoutResult.
		  LocalLicensingService service = fHttpInterfaceModule.getLicensingService((String) anAttributes.get(ATTR_SERVER_SESSION_ID), anAttributes);
			return service.checkoutLicense(aTicket, anAttributes);
		} catch (IllegalArgumentException ex) {
			return new LicensingServiceResultImpl.CheckoutResultImpl(2, ex.getMessage());
		}
	}

}
