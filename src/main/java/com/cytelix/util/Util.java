package com.cytelix.util;

import java.io.File;

/** A collection of various small utility routines that might
    be handy on occasion.
 */
public class Util {


  /** Returns a literal string value suitable for use in a SQL statement
      (any single quotes are doubled, then the whole surrounded by
      single quotes).
   */
  public static String strLiteral(String in) {
    in = (in != null) ? in: "";
    StringBuffer ret = new StringBuffer("'");
    for (int i = 0; i < in.length(); i++) {
      char c = in.charAt(i);
      if (c == '\'')
        ret.append("''");
      else
        ret.append(c);
    }
    ret.append('\'');
    return ret.toString();
  }




  /** Returns a string that is the same as the input except all
      tab characters are replaced with spaces, and redundant strings of
      spaces are collapsed to a single space character.
   */
  public static String compress(String in) {
    // First, change tabs to spaces
    String out = in.replace('\t', ' ');
    // Now collapse multiple spaces into a single space
    for(int curPos = 0, newPos; (newPos = out.indexOf("  ", curPos)) >= 0;) {
      out = out.substring(0, newPos) + " " + out.substring(newPos+2);
      curPos = newPos;
    }
    return out;

  }


  /** Returns the minimum of two integers, unless one of these is a negative
      number in which case the non-negative number is returned.  The method
      assumes that at least one of the two inputs is non-negative; if both
      are negative, curVal is returned.
   */
  public static int minPositive(int newVal, int curVal) {
    int ret = -1;
    if (newVal < 0) {
      ret = curVal;
    } else if (curVal < 0) {
      ret = newVal;
    } else if (newVal < curVal) {
      ret = newVal;
    } else {
      ret = curVal;
    }
    return ret;
  }

  /** Returns true if str is null, or it is the empty string.
   */
  public static boolean nullString(String str) {
    if (str == null || str.length() == 0)
      return true;
    else
      return false;
  }



  /**
   * Gets a temporary file name This tempnam() variant generates a temp
   * filename in a temporary directory. The caller specifies the beginning of a
   * filename, prefixDir, which will be prepended to a probably-unique
   * temp filename to be generated for the current thread.
   * 
   * @param prefixDir is a String which specifies a directory, the beginning of
   *          a filename, or both.
   * @return a string which points to a probably/hopefully - but not
   *         guaranteed-to-be - unique temporary file name in the temporary file
   *         area.
   */
  public static String getTempFileName(String prefixDir) {
    String tmpName = Util.getTempName(prefixDir),
        tmpDir = Util.getTempDir();
    return new File(tmpDir, tmpName).getPath();
  }

  /**
   * Gets a temporary name. Includes prefixDir, which may be the name of a
   * subdirectory or some other name you want to be part of the unique temp
   * filename
   * 
   * @param prefixDir: optional directory (or other name) to be prepended to
   *          return value
   * @return String containing probably/hopefully-but-not-guaranteed-to-be
   *         unique temp filename/prefix
   */
  public static String getTempName(String prefixDir) {
    String tmpName = "";
    synchronized (Util.tmpFileLock) {
      // thread name plus the current time in msec gives a
      // unique-for-practical-purposes filename
      tmpName =
          Thread.currentThread().getName() +
              Long.toString(System.currentTimeMillis());
      tmpName = tmpName.replace('-', '_').toUpperCase();
    }
    return prefixDir + tmpName;
  }

  public static String getTempDir() {
    synchronized (Util.tmpFileLock) {
      if (Util.tmpDir == null) {
        Util.tmpDir = System.getProperty("java.io.tmpdir");
      }
    }
    return Util.tmpDir;
  }


  public static String nameLiteral(String in) {
    StringBuffer ret = new StringBuffer();
    // characters not allowed in java program variables;
    // each one found is replaced by '_'

    char[] taboos = {' ', '\t', '\n', '\r',
      '`', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-',
      '=', '+', '\\', '|', '[', ']', '{', '}', ';', ':', '\'',
      '"', '<', '>', ',', '.', '?', '/'};
    char c = in.charAt(0);
    if (Character.isLetter(c))
      ret.append(c);
    else
      ret.append('_');
    for (int i = 1; i < in.length(); i++) {
      c = in.charAt(i);
      boolean replace = false;
      for (int j = 0; j < taboos.length; j++) {
        if (taboos[j] == c) {
          replace = true;
          break;
        }
      }
      if (replace)
        ret.append('_');
      else
        ret.append(c);
    }
    return ret.toString().toUpperCase();
  }

  public static boolean isChanged(Object oldValue, Object newValue) {
    if (oldValue != null && newValue != null &&
        !oldValue.equals(newValue))
      return true;

    if (oldValue == null ^ newValue == null)
      return true;
    return false;
  }

  static private String tmpDir = null;
  static final private Object tmpFileLock = new Object();
}
