/*
 * Dagger factory for SongRepository: get() resolves an ApiClient from its provider on each call
 * and hands it to newInstance, which builds a new SongRepository every time.
 */
package com.ixvania.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SongRepository_Factory implements Factory<SongRepository> {
  /**
   * Consulted only when get() runs.
   */
  private final Provider<ApiClient> apiProvider;

  private SongRepository_Factory(Provider<ApiClient> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public SongRepository get() {
    return newInstance(apiProvider.get());
  }

  public static SongRepository_Factory create(Provider<ApiClient> apiProvider) {
    return new SongRepository_Factory(apiProvider);
  }

  public static SongRepository newInstance(ApiClient api) {
    return new SongRepository(api);
  }
}
