/*
 * Two Dagger modules register AgentViewModel with Hilt's view-model maps, both using
 * AgentViewModel.class as the lazy class key.
 */
package com.ixvania.ui.agent;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AgentViewModel_HiltModules {
  private AgentViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the injected AgentViewModel into the ViewModel map marked HiltViewModelMap; the
     * abstract method needs no body because Dagger uses the existing binding.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(AgentViewModel.class)
    public abstract ViewModel binds(AgentViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Key-set entry for the same class; the boolean value is always true and only the key carries
     * meaning.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(AgentViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
