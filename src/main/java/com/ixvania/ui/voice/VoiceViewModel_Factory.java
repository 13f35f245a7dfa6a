/*
 * Builds VoiceViewModel instances for Dagger from six providers: an Android Context, a voice
 * recorder, a player, an API client, the song repository and the settings store. create captures
 * the providers unchanged. get resolves all six on every call and hands them, in constructor
 * order, to newInstance, which invokes the constructor directly. Code that already holds the
 * dependencies can call newInstance and bypass the providers entirely.
 */
package com.ixvania.ui.voice;

import android.content.Context;

import com.ixvania.audio.Player;
import com.ixvania.audio.VoiceRecorder;
import com.ixvania.data.ApiClient;
import com.ixvania.data.SettingsStore;
import com.ixvania.data.SongRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VoiceViewModel_Factory implements Factory<VoiceViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<VoiceRecorder> recorderProvider;

  private final Provider<Player> playerProvider;

  private final Provider<ApiClient> apiProvider;

  private final Provider<SongRepository> repoProvider;

  private final Provider<SettingsStore> settingsProvider;

  /**
   * Private, so create is the only way to obtain a factory.
   */
  private VoiceViewModel_Factory(Provider<Context> contextProvider,
      Provider<VoiceRecorder> recorderProvider, Provider<Player> playerProvider,
      Provider<ApiClient> apiProvider, Provider<SongRepository> repoProvider,
      Provider<SettingsStore> settingsProvider) {
    this.contextProvider = contextProvider;
    this.recorderProvider = recorderProvider;
    this.playerProvider = playerProvider;
    this.apiProvider = apiProvider;
    this.repoProvider = repoProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public VoiceViewModel get() {
    // Each call builds a new VoiceViewModel. The Context it receives is whatever the binding
    // behind contextProvider supplies.
    return newInstance(contextProvider.get(), recorderProvider.get(), playerProvider.get(), apiProvider.get(), repoProvider.get(), settingsProvider.get());
  }

  public static VoiceViewModel_Factory create(Provider<Context> contextProvider,
      Provider<VoiceRecorder> recorderProvider, Provider<Player> playerProvider,
      Provider<ApiClient> apiProvider, Provider<SongRepository> repoProvider,
      Provider<SettingsStore> settingsProvider) {
    return new VoiceViewModel_Factory(contextProvider, recorderProvider, playerProvider, apiProvider, repoProvider, settingsProvider);
  }

  public static VoiceViewModel newInstance(Context context, VoiceRecorder recorder, Player player,
      ApiClient api, SongRepository repo, SettingsStore settings) {
    return new VoiceViewModel(context, recorder, player, api, repo, settings);
  }
}
