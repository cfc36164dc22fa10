// Stand-in for the uni-app runtime's SDK (no registry serves it): the page instance that gives a module its Context.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Unlike the SDK's, holds only Context.
 */
public class UniSDKInstance {
  private final Context context;

  public UniSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
