/*
 * Exposes KeyModule.provide as a Factory<Boolean> for ProducerViewModel's key-set entry. create
 * returns one shared instance, and get boxes provide's constant true result.
 */
package com.ixvania.ui.producer;

import dagger.internal.Factory;

public final class ProducerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProducerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProducerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: INSTANCE is built on the first create call, and JVM class initialization runs
   * only once even with concurrent callers.
   */
  private static final class InstanceHolder {
    static final ProducerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProducerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
