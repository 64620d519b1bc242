package dev.util;

public class StringUtils {

  // -----------------------------------------------------------------------------
  /** Returns true when the value is null or holds only white space. */
  public static boolean noValue(String aValue) {
    return aValue == null || aValue.trim().length() == 0;
  }
}
