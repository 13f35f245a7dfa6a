/*
 * Builds SettingsViewModel instances for Dagger from a settings store provider and an API client
 * provider. create captures both providers, and get resolves them on every call and passes them to
 * newInstance. newInstance calls the constructor directly and can be used when both dependencies
 * are already available.
 */
package com.ixvania.ui.settings;

import com.ixvania.data.ApiClient;
import com.ixvania.data.SettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<SettingsStore> settingsProvider;

  private final Provider<ApiClient> apiProvider;

  private SettingsViewModel_Factory(Provider<SettingsStore> settingsProvider,
      Provider<ApiClient> apiProvider) {
    this.settingsProvider = settingsProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Returns a new view model on each call, resolving settings before the API client.
    return newInstance(settingsProvider.get(), apiProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<SettingsStore> settingsProvider,
      Provider<ApiClient> apiProvider) {
    return new SettingsViewModel_Factory(settingsProvider, apiProvider);
  }

  public static SettingsViewModel newInstance(SettingsStore settings, ApiClient api) {
    return new SettingsViewModel(settings, api);
  }
}
