package com.bravizo.doc88lib;

/**
 * A generated class to hold constant values for all data binding keys.
 */
public class BR {
  /**
   * The generated data binding key for all variables.
   */
  public static final int _all = 0;
}
