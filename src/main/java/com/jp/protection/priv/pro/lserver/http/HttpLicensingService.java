/*
 * Declares the licensing operations the HTTP interface offers, each addressed by a ticket string
 * rather than a service object; createLicensingService hands out the ticket the other operations
 * take back.
 */
package com.jp.protection.priv.pro.lserver.http;

import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;

import java.util.Map;

/**
 * The licensing service as the HTTP interface offers it: a ticket names the client's service.
 */
public interface HttpLicensingService {

  String createLicensingService(Map anAttributes);

  void releaseLicensingService(String aTicket, Map anAttributes);

  /**
   * Over HTTP, the test expects this as a bare number of milliseconds, 60000 by default.
   */
  long getTimeout();

  LicensingServiceResult.LicenseResult getLicense(String aTicket, LicenseData.Request aRequest, Map anAttributes);

  LicensingServiceResult lockLicense(String aTicket, LicenseData.Request aRequest, Map anAttributes);

  LicensingServiceResult canLockLicense(String aTicket, LicenseData.Request aRequest, Map anAttributes);

  LicensingServiceResult confirmLicenseLock(String aTicket, Map anAttributes);

  LicensingServiceResult unlockLicense(String aTicket, Map anAttributes);

  LicensingServiceResult.CheckoutResult checkoutLicense(String aTicket, Map anAttributes);
}
