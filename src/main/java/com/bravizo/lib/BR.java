/*
 * Data-binding variable ids for this module; only the catch-all id 0 exists.
 */
package com.bravizo.lib;

public class BR {
  public static final int _all = 0;
}
