/*
 * Exposes the method through which MainActivity's members get injected; ActivityC implements it.
 */
package com.ixvania;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
