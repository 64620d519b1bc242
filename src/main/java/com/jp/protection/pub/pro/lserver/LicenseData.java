package com.jp.protection.pub.pro.lserver;

/**
 * A licence the server serves: its number, the product it is for and how many users may hold it at once.
 */
public class LicenseData {

  // -----------------------------------------------------------------------------
  /** What a client asks for: a licence for its product. */
  public static class Request {

    protected String fProductId;

    public String getProductId() {
      return fProductId;
    }

    public void setProductId(String aProductId) {
      fProductId = aProductId;
    }
  }

  // -----------------------------------------------------------------------------
  protected String fNumber;
  protected String fProductId;
  protected int fConcurrentUsers;

  // -----------------------------------------------------------------------------
  public String getNumber() {
    return fNumber;
  }

  public void setNumber(String aNumber) {
    fNumber = aNumber;
  }

  public String getProductId() {
    return fProductId;
  }

  public void setProductId(String aProductId) {
    fProductId = aProductId;
  }

  public int getConcurrentUsers() {
    return fConcurrentUsers;
  }

  public void setConcurrentUsers(int aConcurrentUsers) {
    fConcurrentUsers = aConcurrentUsers;
  }
}
