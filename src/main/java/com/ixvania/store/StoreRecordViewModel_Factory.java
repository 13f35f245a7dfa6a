/*
 * Dagger factory for StoreRecordViewModel: create() stores three providers, and each get()
 * resolves a Context, a VoiceRecorder and a Player from them in that order before passing them to
 * newInstance, which constructs a new view model per call. Whether those dependencies are shared
 * or fresh is up to the providers; the factory keeps no other state.
 */
package com.ixvania.store;

import android.content.Context;

import com.ixvania.audio.Player;
import com.ixvania.audio.VoiceRecorder;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StoreRecordViewModel_Factory implements Factory<StoreRecordViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<VoiceRecorder> recorderProvider;

  private final Provider<Player> playerProvider;

  private StoreRecordViewModel_Factory(Provider<Context> contextProvider,
      Provider<VoiceRecorder> recorderProvider, Provider<Player> playerProvider) {
    this.contextProvider = contextProvider;
    this.recorderProvider = recorderProvider;
    this.playerProvider = playerProvider;
  }

  @Override
  public StoreRecordViewModel get() {
    // Java evaluates the arguments left to right, so the providers are called context first, then
    // recorder, then player.
    return newInstance(contextProvider.get(), recorderProvider.get(), playerProvider.get());
  }

  public static StoreRecordViewModel_Factory create(Provider<Context> contextProvider,
      Provider<VoiceRecorder> recorderProvider, Provider<Player> playerProvider) {
    return new StoreRecordViewModel_Factory(contextProvider, recorderProvider, playerProvider);
  }

  /**
   * Builds from the given instances and never touches the providers.
   */
  public static StoreRecordViewModel newInstance(Context context, VoiceRecorder recorder,
      Player player) {
    return new StoreRecordViewModel(context, recorder, player);
  }
}
