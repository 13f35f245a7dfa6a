/*
 * Declares the Dagger component tree that Hilt builds for the app. SingletonC is the root, with
 * ActivityRetainedC and ServiceC below it. ActivityRetainedC parents ActivityC and ViewModelC,
 * ActivityC parents FragmentC and ViewC, and FragmentC parents ViewWithFragmentC. A parent can
 * create a child only through a builder module in its own modules list. That module names the
 * child in subcomponents and binds the child's Builder to Hilt's generic builder type. Hilt's
 * managers reach each level through the entry-point interfaces that component implements.
 */
package com.ixvania;

import com.ixvania.notify.Notifier;
import com.ixvania.store.StoreRecordViewModel_HiltModules;
import com.ixvania.ui.agent.AgentViewModel_HiltModules;
import com.ixvania.ui.create.CreateViewModel_HiltModules;
import com.ixvania.ui.library.LibraryViewModel_HiltModules;
import com.ixvania.ui.producer.ProducerViewModel_HiltModules;
import com.ixvania.ui.settings.SettingsViewModel_HiltModules;
import com.ixvania.ui.voice.VoiceViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/**
 * A collection of components and their builders that represent this library's portion of the
 * component hierarchy. All of these components may not exist in this library, depending on the
 * bindings it declares.
 */
public final class SunoApp_HiltComponents {
  /**
   * Private, so the class only holds the nested components and modules.
   */
  private SunoApp_HiltComponents() {
  }

  /**
   * Leaf of the tree with no modules or child builders. Its bindings come from FragmentC and the
   * components above it.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Its only module makes ViewWithFragmentC creatable. Views inside a fragment get that builder
   * through ViewWithFragmentComponentBuilderEntryPoint.
   */
  @Subcomponent(
      modules = SunoApp_HiltComponents.ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * No modules are listed, so views injected here see only activity-level bindings and the
   * bindings above that level.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Holds the seven view-model BindsModules, which supply the view-model instances. Each has a
   * matching KeyModule in ActivityRetainedC, and the two lists are kept in step.
   */
  @Subcomponent(
      modules = {
          AgentViewModel_HiltModules.BindsModule.class,
          CreateViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LibraryViewModel_HiltModules.BindsModule.class,
          ProducerViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          StoreRecordViewModel_HiltModules.BindsModule.class,
          VoiceViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Implementing MainActivity_GeneratedInjector gives this component injectMainActivity, through
   * which MainActivity receives its injected members. Its builder modules let it create FragmentC
   * and ViewC.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          SunoApp_HiltComponents.FragmentCBuilderModule.class,
          SunoApp_HiltComponents.ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * ActivityRetainedScoped, so bindings scoped here outlive one ActivityC across configuration
   * changes. It holds the view-model KeyModules and the saved-state module, and it creates both
   * ActivityC and ViewModelC.
   */
  @Subcomponent(
      modules = {
          AgentViewModel_HiltModules.KeyModule.class,
          CreateViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          LibraryViewModel_HiltModules.KeyModule.class,
          ProducerViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          StoreRecordViewModel_HiltModules.KeyModule.class,
          SunoApp_HiltComponents.ActivityCBuilderModule.class,
          SunoApp_HiltComponents.ViewModelCBuilderModule.class,
          VoiceViewModel_HiltModules.KeyModule.class
      }
  )
  @dagger.hilt.android.scopes.ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * No modules are listed, so services see only the bindings of the root.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Carries both the jakarta and javax Singleton annotations, so bindings marked with either scope
   * can live here. ApplicationContextModule supplies the application Context. Notifier.PlayerEntry
   * lets code that holds the root component pull that entry point's bindings.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          SunoApp_HiltComponents.ActivityRetainedCBuilderModule.class,
          SunoApp_HiltComponents.ServiceCBuilderModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements SunoApp_GeneratedInjector,
      Notifier.PlayerEntry,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent,
      GeneratedComponent {
  }

  /**
   * The builder modules below all share one pattern. The subcomponents attribute makes the named
   * child creatable from whichever component lists the module.
   */
  @dagger.Module(
      subcomponents = SunoApp_HiltComponents.ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    /**
     * A Binds method has no body, and Dagger returns the argument as the generic builder type.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(
        SunoApp_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  /**
   * Listed by ActivityC, so fragments are only created under an activity.
   */
  @dagger.Module(
      subcomponents = SunoApp_HiltComponents.FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(SunoApp_HiltComponents.FragmentC.Builder builder);
  }

  @dagger.Module(
      subcomponents = SunoApp_HiltComponents.ViewC.class
  )
  abstract interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(SunoApp_HiltComponents.ViewC.Builder builder);
  }

  /**
   * Listed by ActivityRetainedC rather than ActivityC, so view models are built from the retained
   * component.
   */
  @dagger.Module(
      subcomponents = SunoApp_HiltComponents.ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(SunoApp_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Listed by ActivityRetainedC, so each new activity instance gets its ActivityC from the
   * retained parent.
   */
  @dagger.Module(
      subcomponents = SunoApp_HiltComponents.ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(SunoApp_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Listed by SingletonC, which makes ActivityRetainedC a direct child of the root.
   */
  @dagger.Module(
      subcomponents = SunoApp_HiltComponents.ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(
        SunoApp_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Listed by SingletonC, so services hang directly from the root and skip the activity levels.
   */
  @dagger.Module(
      subcomponents = SunoApp_HiltComponents.ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(SunoApp_HiltComponents.ServiceC.Builder builder);
  }
}
