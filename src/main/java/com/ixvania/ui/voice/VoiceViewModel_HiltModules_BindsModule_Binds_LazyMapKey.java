/*
 * Holds VoiceViewModel's fully qualified name as the key for its binding entry.
 */
package com.ixvania.ui.voice;

public final class VoiceViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static VoiceViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ixvania.ui.voice.VoiceViewModel";
}
