// Stand-in for the uni-app runtime's SDK (no registry serves it): the JavaScript callback a module answers through.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  void invoke(Object data);

  /** Answers and keeps the callback alive for later answers. */
  void invokeAndKeepAlive(Object data);
}
