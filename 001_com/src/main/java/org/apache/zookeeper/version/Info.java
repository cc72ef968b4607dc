/*
 * Constants for this build's version: major, minor and micro numbers, a qualifier, a revision
 * number and hash, and a build timestamp.
 */
package org.apache.zookeeper.version;

/**
 * This interface contains the version information of the build.
 */
public interface Info {
  public static final int MAJOR=3;
  public static final int MINOR=6;
  public static final int MICRO=3;
  public static final String QUALIFIER="hw-ei-311001-SNAPSHOT";
  public static final int REVISION=-1;
  public static final String REVISION_HASH="b9cad728e4fb44361ae42dec07b8e72b8c638ded-dirty";
  public static final String BUILD_DATE="2023-05-04 06:01:53 GMT+08:00";
}
