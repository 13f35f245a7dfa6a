/*
 * Dagger factory for CreateViewModel: each get() resolves an ApiClient, a SongRepository and a
 * SettingsStore from the three stored providers in that order and passes them to newInstance,
 * which constructs a new view model on every call. Whether those dependencies are shared is
 * decided by the providers, not here.
 */
package com.ixvania.ui.create;

import com.ixvania.data.ApiClient;
import com.ixvania.data.SettingsStore;
import com.ixvania.data.SongRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CreateViewModel_Factory implements Factory<CreateViewModel> {
  private final Provider<ApiClient> apiProvider;

  private final Provider<SongRepository> repoProvider;

  private final Provider<SettingsStore> settingsProvider;

  private CreateViewModel_Factory(Provider<ApiClient> apiProvider,
      Provider<SongRepository> repoProvider, Provider<SettingsStore> settingsProvider) {
    this.apiProvider = apiProvider;
    this.repoProvider = repoProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public CreateViewModel get() {
    // Left-to-right evaluation fixes the provider call order: api, then repository, then settings.
    return newInstance(apiProvider.get(), repoProvider.get(), settingsProvider.get());
  }

  public static CreateViewModel_Factory create(Provider<ApiClient> apiProvider,
      Provider<SongRepository> repoProvider, Provider<SettingsStore> settingsProvider) {
    return new CreateViewModel_Factory(apiProvider, repoProvider, settingsProvider);
  }

  /**
   * Builds directly from the given instances; none of the providers is touched.
   */
  public static CreateViewModel newInstance(ApiClient api, SongRepository repo,
      SettingsStore settings) {
    return new CreateViewModel(api, repo, settings);
  }
}
