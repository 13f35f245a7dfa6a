/*
 * Dagger factory for AgentViewModel: each get() resolves an ApiClient and then a SongRepository
 * from the stored providers and passes both to newInstance, which constructs a new view model per
 * call.
 */
package com.ixvania.ui.agent;

import com.ixvania.data.ApiClient;
import com.ixvania.data.SongRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AgentViewModel_Factory implements Factory<AgentViewModel> {
  private final Provider<ApiClient> apiProvider;

  private final Provider<SongRepository> repoProvider;

  private AgentViewModel_Factory(Provider<ApiClient> apiProvider,
      Provider<SongRepository> repoProvider) {
    this.apiProvider = apiProvider;
    this.repoProvider = repoProvider;
  }

  @Override
  public AgentViewModel get() {
    // Arguments are evaluated left to right, so the api provider is called before the repository
    // provider.
    return newInstance(apiProvider.get(), repoProvider.get());
  }

  public static AgentViewModel_Factory create(Provider<ApiClient> apiProvider,
      Provider<SongRepository> repoProvider) {
    return new AgentViewModel_Factory(apiProvider, repoProvider);
  }

  /**
   * Builds from the given instances without consulting any provider.
   */
  public static AgentViewModel newInstance(ApiClient api, SongRepository repo) {
    return new AgentViewModel(api, repo);
  }
}
