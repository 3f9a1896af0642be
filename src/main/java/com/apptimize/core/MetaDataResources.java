/*
 * Opens a named file from the app's bundled assets through the Context's AssetManager and passes
 * on any IOException the open raises.
 */
package com.apptimize.core;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public final class MetaDataResources  {
  public MetaDataResources(Context context) {
    this.context = context;
  }

  private final Context context;

  public final InputStream open(String path) throws IOException {
    AssetManager assetManager = context.getAssets();
    return assetManager.open(path);
  }
}
