/*
 * Builds MAJOR.MINOR.MICRO from the inherited Info constants, adds a dash and QUALIFIER when that
 * is non-empty, then the build date, and prints it.
 */
package org.apache.zookeeper.version;

/**
 * Prints the version info about zookeeper.
 */
public class VersionInfoMain implements Info {
  
  public static void main(String[] args) {

    String VER_STRING = MAJOR + "." + MINOR + "." + MICRO
      + (QUALIFIER != null && !QUALIFIER.isEmpty() ? "-"+QUALIFIER : "")
      + " " + BUILD_DATE;
    System.out.println("Apache ZooKeeper, version " + VER_STRING);
    
  }
}
