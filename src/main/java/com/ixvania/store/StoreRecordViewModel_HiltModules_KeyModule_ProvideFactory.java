/*
 * Exposes KeyModule.provide() as a Factory<Boolean>: create() returns one shared instance from a
 * holder class that is initialised on first use, and get() boxes the constant true.
 */
package com.ixvania.store;

import dagger.internal.Factory;

public final class StoreRecordViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StoreRecordViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Every call returns the same object, since the factory has no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StoreRecordViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final StoreRecordViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StoreRecordViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
