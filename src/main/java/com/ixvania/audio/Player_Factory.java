package com.ixvania.audio;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Dagger factory for {@link Player}: {@link #get()} builds one through {@link #newInstance(Context)}
 * with the context from its provider.
 */
public final class Player_Factory implements Factory<Player> {
  private final Provider<Context> contextProvider;

  private Player_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Player get() {
    // Each call asks the provider again and builds a new Player; this factory keeps no instance,
    // so any scoping happens elsewhere.
    return newInstance(contextProvider.get());
  }

  public static Player_Factory create(Provider<Context> contextProvider) {
    return new Player_Factory(contextProvider);
  }

  public static Player newInstance(Context context) {
    return new Player(context);
  }
}
