/*
 * Exposes KeyModule.provide() as a Factory<Boolean>: create() returns one shared instance from a
 * holder class loaded on first use, and get() boxes the constant true from provide().
 */
package com.ixvania.ui.create;

import dagger.internal.Factory;

public final class CreateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CreateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Always the same object, since the factory carries no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CreateViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CreateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CreateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
