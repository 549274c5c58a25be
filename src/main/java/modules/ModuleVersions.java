/*
 * Maps two package class names to fixed version numbers, reached through a shared singleton
 * instance.
 */
package modules;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class ModuleVersions {

  public static final ModuleVersions instance = new ModuleVersions();
  public static final Map<String, Integer> packageVersions = MapsKt.mapOf(
    TuplesKt.to("expo.modules.splashscreen.SplashScreenPackage", 11),
    TuplesKt.to("expo.modules.updates.UpdatesPackage", 10)
  );

  public final int getVersion(String moduleName) {
    // A null name skips the lookup. For example, "expo.modules.updates.UpdatesPackage" gives 10,
    // while a null or unlisted name gives 0.
    Integer version = moduleName == null ? null : packageVersions.get(moduleName);
    return version == null ? 0 : version;
  }
}
