/*
 * Holds licensing results in three forms: a base with code, message and optional lock ticket; a
 * subclass that adds a licence; and a checkout subclass that adds only its type. Code and message
 * are fixed at construction. The ticket and licence are set afterwards and stay null unless a
 * caller sets them.
 */
package com.jp.protection.pub.pro.lserver;

public class LicensingServiceResultImpl implements LicensingServiceResult {

  // -----------------------------------------------------------------------------
  public static class LicenseResultImpl extends LicensingServiceResultImpl implements LicenseResult {

    /**
     * Left null on refusals, as LocalLicensingService sets it only from a found licence or a live
     * lock.
     */
    protected LicenseData fLicense;

    public LicenseResultImpl(int aCode, String aMessage) {
      super(aCode, aMessage);
    }

    public LicenseData getLicense() {
      return fLicense;
    }

    public void setLicense(LicenseData aLicense) {
      fLicense = aLicense;
    }
  }

  // -----------------------------------------------------------------------------
  public static class CheckoutResultImpl extends LicenseResultImpl implements CheckoutResult {

    public CheckoutResultImpl(int aCode, String aMessage) {
      super(aCode, aMessage);
    }
  }

  // -----------------------------------------------------------------------------
  protected int fCode;
  protected String fMessage;
  /**
   * In LocalLicensingService, only a granted lockLicense sets this.
   */
  protected String fTicket;

  // -----------------------------------------------------------------------------
  public LicensingServiceResultImpl(int aCode, String aMessage) {
    fCode = aCode;
    fMessage = aMessage;
  }

  // -----------------------------------------------------------------------------
  public int getCode() {
    return fCode;
  }

  public String getMessage() {
    return fMessage;
  }

  public String getTicket() {
    return fTicket;
  }

  public void setTicket(String aTicket) {
    fTicket = aTicket;
  }
}
