/*
 * Builds ProducerViewModel instances for Dagger from three providers: API client, song repository
 * and settings store. create captures the providers, and get resolves them on each call and passes
 * the results to newInstance, which invokes the constructor directly. newInstance can also be
 * called with dependencies that are already at hand.
 */
package com.ixvania.ui.producer;

import com.ixvania.data.ApiClient;
import com.ixvania.data.SettingsStore;
import com.ixvania.data.SongRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProducerViewModel_Factory implements Factory<ProducerViewModel> {
  private final Provider<ApiClient> apiProvider;

  private final Provider<SongRepository> repoProvider;

  private final Provider<SettingsStore> settingsProvider;

  private ProducerViewModel_Factory(Provider<ApiClient> apiProvider,
      Provider<SongRepository> repoProvider, Provider<SettingsStore> settingsProvider) {
    this.apiProvider = apiProvider;
    this.repoProvider = repoProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public ProducerViewModel get() {
    // Each call yields a new view model, built from api, repo and settings in that order.
    return newInstance(apiProvider.get(), repoProvider.get(), settingsProvider.get());
  }

  public static ProducerViewModel_Factory create(Provider<ApiClient> apiProvider,
      Provider<SongRepository> repoProvider, Provider<SettingsStore> settingsProvider) {
    return new ProducerViewModel_Factory(apiProvider, repoProvider, settingsProvider);
  }

  public static ProducerViewModel newInstance(ApiClient api, SongRepository repo,
      SettingsStore settings) {
    return new ProducerViewModel(api, repo, settings);
  }
}
