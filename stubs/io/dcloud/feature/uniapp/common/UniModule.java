// Stand-in for the uni-app runtime's SDK (no registry serves it): the base class of a native module.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
  /** Set by the runtime when it creates the module. */
  public UniSDKInstance mUniSDKInstance;
}
