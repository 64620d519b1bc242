package com.jp.protection.pub.pro.lserver;

/**
 * The answer of a licensing service: code 0 granted, 1 refused, 2 error.
 */
public interface LicensingServiceResult {

  // -----------------------------------------------------------------------------
  /** A result that carries the licence. */
  public interface LicenseResult extends LicensingServiceResult {
    LicenseData getLicense();
  }

  // -----------------------------------------------------------------------------
  /** The result of a checkout: the licence the client may keep. */
  public interface CheckoutResult extends LicenseResult {
  }

  // -----------------------------------------------------------------------------
  int getCode();

  String getMessage();

  /** The lock ticket that lockLicense grants. */
  String getTicket();
}
