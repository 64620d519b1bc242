/*
 * Gives each client a service under a random ticket, registered in the server's session manager.
 * Through it the client looks up licences by product id and takes seats as lock tickets. Seat
 * counting spans every registered service: getLockRefusal purges each service's lapsed locks and
 * counts the remaining locks on the same licence object against its concurrent-user limit. Each
 * operation that reads locks first drops lapsed ones. A lock therefore lives until it lapses, is
 * unlocked, or its service is released; once checked out, it no longer lapses. Results use code 0
 * for granted and 1 for refused.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResultImpl;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A client's session with the licensing server, under its ticket: the licences it asks for and the
 * seats it locks. A lock not confirmed within the session manager's timeout lapses and frees its seat;
 * a checked out lock keeps its seat until it is unlocked or the service is released.
 */
public class LocalLicensingService {

  // -----------------------------------------------------------------------------
  /** A seat taken on a licence. */
  protected static class Lock {

    /**
     * This is the same object held in the server's licence array, which lets getLockRefusal
     * compare by identity.
     */
    protected LicenseData fLicense;
    /**
     * A new lock gets a full timeout before its first confirmation.
     */
    protected long fConfirmed = System.currentTimeMillis();
    /**
     * Once true, dropLapsedLocks never removes this lock; no method here sets it back to false.
     */
    protected boolean fCheckedOut;

    protected Lock(LicenseData aLicense) {
      fLicense = aLicense;
    }
  }

  // -----------------------------------------------------------------------------
  protected LicensingServer fLicensingServer;
  /**
   * This ticket is both the client's handle and the key under which the session manager registers
   * the service.
   */
  protected String fTicket = UUID.randomUUID().toString();
  /** Locks by their tickets */
  protected Map<String, Lock> fLocks = new HashMap<String, Lock>();

  // -----------------------------------------------------------------------------
  protected LocalLicensingService(LicensingServer aLicensingServer) {
    fLicensingServer = aLicensingServer;
  }

  // -----------------------------------------------------------------------------
  /** Creates a service under a new ticket and registers it. */
  public static LocalLicensingService create(LicensingServer aLicensingServer, Map anAttributes) {
    LocalLicensingService service = new LocalLicensingService(aLicensingServer);
    // Registration makes the service reachable through get and counts its locks in every service's
    // seat check.
    aLicensingServer.getServerSessionManager().getServices().put(service.fTicket, service);
    return service;
  }

  // -----------------------------------------------------------------------------
  /** Returns the registered service of the ticket. */
  public static LocalLicensingService get(LicensingServer aLicensingServer, String aTicket) {
    LocalLicensingService service = aLicensingServer.getServerSessionManager().getServices().get(aTicket);
    if (service == null) {
      // An unknown ticket, including one whose service was released, throws instead of returning a
      // result code.
      throw new IllegalArgumentException("Unknown licensing service ticket: " + aTicket);
    }
    return service;
  }

  // -----------------------------------------------------------------------------
  /** Unregisters the service and frees its seats. */
  public static void release(LicensingServer aLicensingServer, LocalLicensingService aService) {
    // Once removed, the service drops out of getLockRefusal's count, so its seats are free to
    // others. Clearing also empties its own lock map for anyone still holding the object.
    aLicensingServer.getServerSessionManager().getServices().remove(aService.fTicket);
    aService.fLocks.clear();
  }

  // -----------------------------------------------------------------------------
  public String getTicket() throws RemoteException {
    return fTicket;
  }

  // -----------------------------------------------------------------------------
  public LicensingServiceResult.LicenseResult getLicense(LicenseData.Request aRequest, Map anAttributes) {
    LicenseData license = findLicense(aRequest);
    // Code 0 carries the licence. Code 1 carries a message naming the product, and the licence
    // stays null. No seat is taken either way.
    LicensingServiceResultImpl.LicenseResultImpl result = new LicensingServiceResultImpl.LicenseResultImpl(
        license != null ? 0 : 1, license != null ? null : MSG_NO_LICENSE + aRequest.getProductId());
    result.setLicense(license);
    return result;
  }

  // -----------------------------------------------------------------------------
  public LicensingServiceResult canLockLicense(LicenseData.Request aRequest, Map anAttributes) {
    // This is the same check lockLicense makes, but it takes no seat, so a later lockLicense may
    // still be refused.
    String refusal = getLockRefusal(aRequest);
    return new LicensingServiceResultImpl(refusal == null ? 0 : 1, refusal);
  }

  // -----------------------------------------------------------------------------
  public LicensingServiceResult lockLicense(LicenseData.Request aRequest, Map anAttributes) {
    String refusal = getLockRefusal(aRequest);
    LicensingServiceResultImpl result = new LicensingServiceResultImpl(refusal == null ? 0 : 1, refusal);
    if (refusal == null) {
      // The lock ticket is a separate UUID known only to this service's map, so other services
      // can't confirm, check out or unlock it.
      String lockTicket = UUID.randomUUID().toString();
      // findLicense returns the same first match that getLockRefusal just accepted, because the
      // licence array never changes.
      fLocks.put(lockTicket, new Lock(findLicense(aRequest)));
      result.setTicket(lockTicket);
    }
    return result;
  }

  // -----------------------------------------------------------------------------
  public LicensingServiceResult confirmLicenseLock(String aLockTicket, Map anAttributes) {
    // Lapsed locks are dropped first, so a late confirmation fails rather than reviving the lock.
    // With a 60000 ms timeout, a lock confirmed at t and confirmed again at t+60001 is already
    // gone and gets code 1.
    Lock lock = getLiveLock(aLockTicket);
    if (lock == null) {
      return new LicensingServiceResultImpl(1, MSG_NO_LOCK + aLockTicket);
    }
    // Restarts the lapse clock. On a checked-out lock this has no effect on its lifetime.
    lock.fConfirmed = System.currentTimeMillis();
    return new LicensingServiceResultImpl(0, null);
  }

  // -----------------------------------------------------------------------------
  public LicensingServiceResult unlockLicense(String aLockTicket, Map anAttributes) {
    // Purging first means unlocking a lapsed lock reports code 1 like an unknown one, and a second
    // unlock of the same ticket also gets 1.
    dropLapsedLocks();
    if (fLocks.remove(aLockTicket) == null) {
      return new LicensingServiceResultImpl(1, MSG_NO_LOCK + aLockTicket);
    }
    return new LicensingServiceResultImpl(0, null);
  }

  // -----------------------------------------------------------------------------
  public LicensingServiceResult.CheckoutResult checkoutLicense(String aLockTicket, Map anAttributes) {
    Lock lock = getLiveLock(aLockTicket);
    if (lock == null) {
      return new LicensingServiceResultImpl.CheckoutResultImpl(1, MSG_NO_LOCK + aLockTicket);
    }
    // From here on the lock holds its seat until it is unlocked or the service is released.
    lock.fCheckedOut = true;
    LicensingServiceResultImpl.CheckoutResultImpl result = new LicensingServiceResultImpl.CheckoutResultImpl(0, null);
    result.setLicense(lock.fLicense);
    return result;
  }

  // -----------------------------------------------------------------------------
  protected static final String MSG_NO_LICENSE = "No license for product ";
  protected static final String MSG_NO_LOCK = "This licensing service holds no live lock ";

  // -----------------------------------------------------------------------------
  protected LicenseData findLicense(LicenseData.Request aRequest) {
    // Linear scan where the first licence whose product id equals the request's wins, so later
    // duplicates for the same product are never served.
    for (LicenseData license : fLicensingServer.getLicenses()) {
      if (license.getProductId().equals(aRequest.getProductId())) {
        return license;
      }
    }
    return null;
  }

  // -----------------------------------------------------------------------------
  /** Returns why a seat on the requested licence can't be locked, or null when it can. */
  protected String getLockRefusal(LicenseData.Request aRequest) {
    // The limit is checked across every registered service. With getConcurrentUsers() = 1 and one
    // live lock anywhere, locks = 1, and 1 < 1 fails, so the request is refused. With no live
    // locks, 0 < 1 and null is returned. A licence with 0 concurrent users is always refused.
    LicenseData license = findLicense(aRequest);
    if (license == null) {
      return MSG_NO_LICENSE + aRequest.getProductId();
    }
    int locks = 0;
    for (LocalLicensingService service : fLicensingServer.getServerSessionManager().getServices().values()) {
      // As a side effect, this purges lapsed locks in every service, so lapsed locks never count
      // toward the limit.
      service.dropLapsedLocks();
      for (Lock lock : service.fLocks.values()) {
        if (lock.fLicense == license) {
          locks++;
        }
      }
    }
    return locks < license.getConcurrentUsers() ? null : "No free seat on license " + license.getNumber();
  }

  // -----------------------------------------------------------------------------
  protected Lock getLiveLock(String aLockTicket) {
    dropLapsedLocks();
    return fLocks.get(aLockTicket);
  }

  // -----------------------------------------------------------------------------
  protected void dropLapsedLocks() {
    long timeout = fLicensingServer.getServerSessionManager().getTimeout();
    long now = System.currentTimeMillis();
    // A lock lapses only when strictly more than the timeout has passed. With a 300 ms timeout and
    // a confirmation at 1000, it is kept at now = 1300 (300 > 300 is false) and dropped at 1301.
    fLocks.values().removeIf(lock -> !lock.fCheckedOut && now - lock.fConfirmed > timeout);
  }
}
