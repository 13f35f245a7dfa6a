/*
 * Implemented by the root SingletonC component to inject the SunoApp application.
 */
package com.ixvania;

public interface SunoApp_GeneratedInjector {
  void injectSunoApp(SunoApp sunoApp);
}
