/*
 * Holds SettingsViewModel's fully qualified name as the string key for its key-set entry.
 */
package com.ixvania.ui.settings;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ixvania.ui.settings.SettingsViewModel";
}
