/*
 * Adds ProducerViewModel to Hilt's view model lookup. BindsModule maps the class key to the
 * injected instance in the HiltViewModelMap. KeyModule contributes the same class key to the key
 * set, and its true value serves only to record that the key is present.
 */
package com.ixvania.ui.producer;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProducerViewModel_HiltModules {
  private ProducerViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(ProducerViewModel.class)
    public abstract ViewModel binds(ProducerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(ProducerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
