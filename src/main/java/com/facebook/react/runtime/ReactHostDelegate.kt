/*
 * Describes what a React host needs to start an instance: the JS entry module, how the bundle is
 * loaded, which runtime is created, native packages, optional bindings, the Fabric config and the
 * TurboModule delegate builder, plus a callback for instance errors. ReactHostDelegateBase
 * supplies all of these through its constructor.
 */
package com.facebook.react.runtime

import com.facebook.infer.annotation.ThreadSafe
import com.facebook.react.ReactPackage
import com.facebook.react.ReactPackageTurboModuleManagerDelegate
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.fabric.ReactNativeConfig

@ThreadSafe
@UnstableReactNativeAPI
public interface ReactHostDelegate {
  public val jsMainModulePath: String

  public val jsBundleLoader: JSBundleLoader

  public val jsRuntimeFactory: JSRuntimeFactory

  /**
   * Nullable, so a delegate may supply no bindings installer at all.
   */
  public val bindingsInstaller: BindingsInstaller?

  public val reactPackages: List<ReactPackage>

  public val reactNativeConfig: ReactNativeConfig

  public val turboModuleManagerDelegateBuilder: ReactPackageTurboModuleManagerDelegate.Builder

  /**
   * Receives exceptions raised by the instance; each implementation decides whether to log,
   * rethrow or ignore them.
   */
  public fun handleInstanceException(error: Exception)

  // Implementations

  @UnstableReactNativeAPI
  public class ReactHostDelegateBase(
      override val jsMainModulePath: String,
      override val jsBundleLoader: JSBundleLoader,
      override val jsRuntimeFactory: JSRuntimeFactory,
      override val turboModuleManagerDelegateBuilder: ReactPackageTurboModuleManagerDelegate.Builder,
      override val reactPackages: List<ReactPackage> = listOf(),
      override val bindingsInstaller: BindingsInstaller? = null,
      override val reactNativeConfig: ReactNativeConfig = ReactNativeConfig.DEFAULT_CONFIG,
      private val exceptionHandler: (Exception) -> Unit = {},
  ) : ReactHostDelegate {
    // Forwards to the constructor lambda, which defaults to a no-op, so errors are dropped unless
    // a handler is passed.
    override fun handleInstanceException(error: Exception) {
      exceptionHandler(error)
    }
  }
}
