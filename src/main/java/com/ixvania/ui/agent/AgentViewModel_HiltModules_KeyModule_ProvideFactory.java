/*
 * Wraps KeyModule.provide() as a Factory<Boolean>: create() hands out a single shared instance
 * from a lazily initialised holder class, and get() returns the constant true boxed.
 */
package com.ixvania.ui.agent;

import dagger.internal.Factory;

public final class AgentViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AgentViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The same instance is returned each time; it holds no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AgentViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AgentViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AgentViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
