/*
 * Builds LibraryViewModel instances for Dagger from four providers: song repository, player, API
 * client and settings store. create stores the providers, get resolves each one on every call, and
 * newInstance calls the view model constructor directly. Callers that already hold the four
 * dependencies can use newInstance and skip the providers.
 */
package com.ixvania.ui.library;

import com.ixvania.audio.Player;
import com.ixvania.data.ApiClient;
import com.ixvania.data.SettingsStore;
import com.ixvania.data.SongRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryViewModel_Factory implements Factory<LibraryViewModel> {
  private final Provider<SongRepository> repoProvider;

  private final Provider<Player> playerProvider;

  private final Provider<ApiClient> apiProvider;

  private final Provider<SettingsStore> settingsProvider;

  /**
   * Private, so a factory can only be made through create, which stores the providers as given.
   */
  private LibraryViewModel_Factory(Provider<SongRepository> repoProvider,
      Provider<Player> playerProvider, Provider<ApiClient> apiProvider,
      Provider<SettingsStore> settingsProvider) {
    this.repoProvider = repoProvider;
    this.playerProvider = playerProvider;
    this.apiProvider = apiProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public LibraryViewModel get() {
    // Each call resolves all four providers in constructor order and returns a new view model.
    return newInstance(repoProvider.get(), playerProvider.get(), apiProvider.get(), settingsProvider.get());
  }

  public static LibraryViewModel_Factory create(Provider<SongRepository> repoProvider,
      Provider<Player> playerProvider, Provider<ApiClient> apiProvider,
      Provider<SettingsStore> settingsProvider) {
    return new LibraryViewModel_Factory(repoProvider, playerProvider, apiProvider, settingsProvider);
  }

  public static LibraryViewModel newInstance(SongRepository repo, Player player, ApiClient api,
      SettingsStore settings) {
    return new LibraryViewModel(repo, player, api, settings);
  }
}
