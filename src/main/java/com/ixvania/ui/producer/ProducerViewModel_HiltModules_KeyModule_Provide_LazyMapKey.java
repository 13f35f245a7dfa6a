/*
 * Holds ProducerViewModel's fully qualified name as the string key for its key-set entry.
 */
package com.ixvania.ui.producer;

public final class ProducerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProducerViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ixvania.ui.producer.ProducerViewModel";
}
