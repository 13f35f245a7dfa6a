/*
 * Names StoreRecordViewModel by its qualified name for KeyModule's lazy class key.
 */
package com.ixvania.store;

public final class StoreRecordViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.ixvania.store.StoreRecordViewModel";

  static StoreRecordViewModel keepFieldType;
}
