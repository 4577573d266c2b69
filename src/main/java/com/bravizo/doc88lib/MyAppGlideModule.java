/*
 * Registers the app's Glide module so Glide generates its app-level API.
 */
package com.bravizo.doc88lib;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
  public final class MyAppGlideModule extends AppGlideModule {
}
