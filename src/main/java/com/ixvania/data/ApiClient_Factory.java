/*
 * Dagger factory for ApiClient: get() asks the settings provider for a SettingsStore at call time
 * and passes it to newInstance, which constructs a new ApiClient on every call.
 */
package com.ixvania.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ApiClient_Factory implements Factory<ApiClient> {
  /**
   * Read only inside get(), not at construction.
   */
  private final Provider<SettingsStore> settingsProvider;

  private ApiClient_Factory(Provider<SettingsStore> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override
  public ApiClient get() {
    return newInstance(settingsProvider.get());
  }

  public static ApiClient_Factory create(Provider<SettingsStore> settingsProvider) {
    return new ApiClient_Factory(settingsProvider);
  }

  /**
   * Takes the settings directly, so no provider is involved.
   */
  public static ApiClient newInstance(SettingsStore settings) {
    return new ApiClient(settings);
  }
}
