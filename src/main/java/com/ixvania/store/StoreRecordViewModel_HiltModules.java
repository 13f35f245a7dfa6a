/*
 * Two Dagger modules register StoreRecordViewModel with Hilt's view-model maps, each entry keyed
 * by the class through LazyClassKey.
 */
package com.ixvania.store;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StoreRecordViewModel_HiltModules {
  private StoreRecordViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds the injected StoreRecordViewModel to the ViewModel map marked HiltViewModelMap, with no
     * method body; Dagger supplies it from the class's own binding.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(StoreRecordViewModel.class)
    public abstract ViewModel binds(StoreRecordViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds a key-set entry for the same class; only the key matters, as the value is always true.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(StoreRecordViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
