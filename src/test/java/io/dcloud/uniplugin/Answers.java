package io.dcloud.uniplugin;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A callback that keeps what it is given, for the tests to wait on. */
public class Answers implements UniJSCallback {
  private final BlockingQueue<Object> values = new LinkedBlockingQueue<>();

  @Override
  public void invoke(Object data) {
    values.add(data);
  }

  @Override
  public void invokeAndKeepAlive(Object data) {
    values.add(data);
  }

  /** The next value, waiting up to ten seconds; null when none came. */
  public Object next() throws InterruptedException {
    return values.poll(10, TimeUnit.SECONDS);
  }
}
