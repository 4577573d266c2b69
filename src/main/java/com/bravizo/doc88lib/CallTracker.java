/*
 * Lets a screen record okhttp calls and cancel them all together.
 */
package com.bravizo.doc88lib;

import okhttp3.Call;

public interface CallTracker {
  void cancelAll();
  void addCall(Call call);
}
