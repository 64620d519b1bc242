/*
 * Holds the three parts of a JSON request body to the HTTP interface: a ticket, a product request
 * and attributes, each left null until set. The test bodies show the ticket naming a service for
 * product actions and a lock for lock actions.
 */
package com.jp.protection.priv.pro.lserver.http;

import com.jp.protection.pub.pro.lserver.LicenseData;

import java.util.Map;

/**
 * The JSON body of a request to the HTTP interface.
 */
public class HttpJSONRequest {

  // -----------------------------------------------------------------------------
  protected String fTicket;
  protected LicenseData.Request fRequest;
  /**
   * For lock actions, the test bodies put the owning service's ticket here under
   * HttpLicensingServiceHandler2.ATTR_SERVER_SESSION_ID.
   */
  protected Map fAttributes;

  // -----------------------------------------------------------------------------
  public String getTicket() {
    return fTicket;
  }

  public void setTicket(String aTicket) {
    fTicket = aTicket;
  }

  public LicenseData.Request getRequest() {
    return fRequest;
  }

  public void setRequest(LicenseData.Request aRequest) {
    fRequest = aRequest;
  }

  public Map getAttributes() {
    return fAttributes;
  }

  public void setAttributes(Map anAttributes) {
    fAttributes = anAttributes;
  }
}
