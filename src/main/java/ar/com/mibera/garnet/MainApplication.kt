/*
 * Serves as the app's React Native host: a DefaultReactNativeHost takes its native modules from
 * MyAppPackage and turns developer support on only in debug builds.
 */
package ar.com.mibera.garnet

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost

class MainApplication : Application(), ReactApplication {

  /**
   * The React Native host; its packages give JS the app's native modules.
   */
  private val host: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // MyAppPackage is the only package listed, so JS sees just the three modules it creates.
        override fun getPackages(): List<ReactPackage> = listOf(MyAppPackage())

        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG
      }

  override fun getReactNativeHost(): ReactNativeHost = host
}
