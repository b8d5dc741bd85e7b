/*
 * The React Native host activity names the JavaScript root component and builds the delegate that
 * renders it. On creation it registers nine sound-bearing notification channels on Android 8.0 and
 * newer. A single private helper builds every channel with the same badge, vibration, lock-screen
 * and sound settings, varying only the id, name, raw sound resource and importance.
 */
package ar.com.mibera.garnet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.RequiresApi
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "GarnetControl"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState means the framework restores no saved state when
    // the activity is recreated.
    super.onCreate(null)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // notification channels need Android 8.0 or newer
      // Android keeps a channel's sound and importance once that id exists, so editing these
      // arguments does not change channels already created on a device.
      createNotificationChannel("ym_alarma", "Alarm", "raw/alarma_largo", NotificationManager.IMPORTANCE_HIGH)
      createNotificationChannel("ym_armar", "Arm", "raw/armar", NotificationManager.IMPORTANCE_HIGH)
      createNotificationChannel("ym_desarmar", "Disarm", "raw/desarmar", NotificationManager.IMPORTANCE_HIGH)
      createNotificationChannel("ym_llegada", "Arrived", "raw/llegada", NotificationManager.IMPORTANCE_HIGH)
      // IMPORTANCE_LOW channels make no sound, so the sound given here is not played.
      createNotificationChannel("ym_coaccion", "Coaction", "raw/default_sound", NotificationManager.IMPORTANCE_LOW)
      createNotificationChannel("ym_medical", "Medic", "raw/medical", NotificationManager.IMPORTANCE_HIGH)
      createNotificationChannel("ym_fire", "Fire", "raw/fire", NotificationManager.IMPORTANCE_HIGH)
      createNotificationChannel("ym_otros_silenciosos", "Outputs", "raw/default_sound", NotificationManager.IMPORTANCE_HIGH)
      createNotificationChannel("ym_default", "Default", "raw/default_sound", NotificationManager.IMPORTANCE_HIGH)
    }
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private fun createNotificationChannel(channelId: String, channelName: String, soundFileName: String, importance: Int) {
    val channel = NotificationChannel(channelId, channelName, importance).apply {
      setShowBadge(true)
      description = ""
      enableVibration(true)
      // The first value is the delay before vibrating and the second is the vibration length, so
      // it waits 400 ms, then vibrates 400 ms.
      vibrationPattern = longArrayOf(400, 400)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC

      val soundUri = Uri.parse("android.resource://${getPackageName()}/${soundFileName}")
      val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
      setSound(soundUri, audioAttributes)
    }
    val notificationManager = getSystemService(NotificationManager::class.java)
    notificationManager.createNotificationChannel(channel)
  }

  override fun onStop() {
    super.onStop()
    // This hook and onDestroy only log after calling the superclass and release nothing.
    Log.d("TAG", "La aplicación ha pasado al estado 'stopped'")
  }

  override fun onDestroy() {
    super.onDestroy()
    Log.d("BTB", "BluetoothBroadcastReceiver turned off")
  }
}
