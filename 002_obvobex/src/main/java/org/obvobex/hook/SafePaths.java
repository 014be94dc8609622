package org.obvobex.hook;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Provide utility to handle resolution of path.
 *
 */
public final class SafePaths {
  @SuppressWarnings("hiding")
  private static String salt = null;

  /**
   * safely resolve the requested file.
   * 
   * @param path
   *          directory the target is resolved against
   * @param saltedPathHash
   *          MD5 of path plus salt
   * @param target
   *          relative file to get
   * @return requested file
   */
  public static String resolveSafePath(final String path, final String saltedPathHash, final String target) {
    ensureSalt();
    if ((path == null) || (saltedPathHash == null) || (target == null)) {
      return null;
    }

    try {
      File dirFile = new File(path);
      // Backslashes become forward slashes so the hash and the prefix check both see one separator
      // form.
      String resolvedPath = dirFile.getCanonicalPath().replaceAll("\\\\", "/");

      ensureSalt();
      // check if paths match
      if (!saltedPathHash.equals(md5Hex(resolvedPath + salt))) {
        return null;
      }

      // The target may contain "..", which canonicalization resolves before the containment check.
      File file = new File(resolvedPath + "/" + target);
      String resolvedTarget = file.getCanonicalPath().replaceAll("\\\\", "/");

      // we now have requested file, let's
      // ensure that it does not descend out of the known directory
      if (resolvedTarget.startsWith(resolvedPath + "/") || resolvedTarget.equals(resolvedPath)) {
        return resolvedTarget;
      }

    } catch (IOException e) {
      e.printStackTrace();
      // do nothing and bail out
    }
    return null;
  }

  /**
   * The salted hash of a directory, as resolveSafePath checks it: whoever holds it may open the
   * files inside that directory during this run.
   * 
   * @param path
   *          directory to allow
   * @return MD5 of the canonical path plus salt, or null if the path can't be resolved
   */
  public static String saltedPathHash(final String path) {
    ensureSalt();
    try {
      String resolvedPath = new File(path).getCanonicalPath().replaceAll("\\\\", "/");
      return md5Hex(resolvedPath + salt);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Whether a URL names a local file inside the directory, its path decoded as the file is opened.
   * 
   * @param url
   *          URL to check
   * @param path
   *          directory the file must lie in
   * @return true for a file: URL without host whose file is inside path
   */
  public static boolean isFileInside(final URL url, final String path) {
    try {
      String target = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
      return url.getProtocol().equals("file") && url.getHost().isEmpty()
          && new File(target).getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator);
    } catch (IOException | IllegalArgumentException e) {
      return false;
    }
  }

  private static String md5Hex(final String value) {
    if ((value == null) || value.equals("")) {
      return null;
    }
    try {
      MessageDigest m = MessageDigest.getInstance("MD5");
      byte[] data = value.getBytes();
      // The digest is read as a signed number, so hash producers must format it the same way,
      // without leading zeros.
      BigInteger i = new BigInteger(m.digest(data));
      return String.format("%x", i);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.toString());
    }
  }

  private static void ensureSalt() {
    if (salt == null) {
      SecureRandom random = new SecureRandom();
      // Created once per run from 130 random bits, written in base 32.
      salt = new BigInteger(130, random).toString(32);
    }
  }

  /**
   * Provide the file with previous validation if the directory matches the
   * specific salted md5 hash and the target file+dir does not cd above the
   * salted dir.
   * 
   * @param rootDir
   *          dir which will be searched
   * @param saltedPathHash
   *          validation for dir
   * @param target
   *          relative file to get
   * @return requested file
   */
  public static File resolveSafeFile(final String rootDir, final String saltedPathHash, final String target) {
    String safePath = resolveSafePath(rootDir, saltedPathHash, target);
    if (safePath == null) {
      return null;
    }
    return new File(safePath);
  }
}
