/*
 * Two Dagger modules register CreateViewModel with Hilt's view-model maps, each entry keyed by
 * CreateViewModel.class through LazyClassKey.
 */
package com.ixvania.ui.create;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CreateViewModel_HiltModules {
  private CreateViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the injected CreateViewModel into the ViewModel map marked HiltViewModelMap, reusing
     * the class's own binding instead of a provider method.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(CreateViewModel.class)
    public abstract ViewModel binds(CreateViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds a key-set entry for the same class; the value is always true and only the key is
     * meaningful.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(CreateViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
