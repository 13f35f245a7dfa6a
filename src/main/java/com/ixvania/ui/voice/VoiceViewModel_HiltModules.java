/*
 * Makes VoiceViewModel reachable through Hilt's view model lookup. BindsModule maps its class key
 * to the injected instance in the HiltViewModelMap. KeyModule adds the same key to the key set,
 * and its true value merely records presence.
 */
package com.ixvania.ui.voice;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VoiceViewModel_HiltModules {
  private VoiceViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(VoiceViewModel.class)
    public abstract ViewModel binds(VoiceViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(VoiceViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
