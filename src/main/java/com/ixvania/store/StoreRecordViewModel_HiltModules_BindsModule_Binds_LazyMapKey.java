/*
 * Names StoreRecordViewModel by its fully qualified name for BindsModule's lazy key.
 */
package com.ixvania.store;

public final class StoreRecordViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.ixvania.store.StoreRecordViewModel";

  static StoreRecordViewModel keepFieldType;
}
