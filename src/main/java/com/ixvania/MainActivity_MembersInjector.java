/*
 * Dagger members injector that fills MainActivity's player field, calling the Provider once on
 * each injectMembers call and passing that Player to injectPlayer.
 */
package com.ixvania;

import com.ixvania.audio.Player;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<Player> playerProvider;

  private MainActivity_MembersInjector(Provider<Player> playerProvider) {
    this.playerProvider = playerProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectPlayer(instance, playerProvider.get());
  }

  public static MembersInjector<MainActivity> create(Provider<Player> playerProvider) {
    return new MainActivity_MembersInjector(playerProvider);
  }

  /**
   * Static, so a component that already holds a Player can set the field directly. The plain field
   * assignment needs player to stay visible to this package.
   */
  public static void injectPlayer(MainActivity instance, Player player) {
    instance.player = player;
  }
}
