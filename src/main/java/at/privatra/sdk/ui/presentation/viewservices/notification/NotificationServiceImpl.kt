/*
 * Schedules a payment-success notification and shows it when the alarm fires.
 * schedulePaymentSuccess builds the notification and uses the custom image provider's icon and
 * colour when they are set. It puts the built notification into a broadcast intent that targets
 * this same receiver class, then sets an elapsed-realtime wakeup alarm five seconds ahead. When
 * the alarm fires, onReceive reads the notification back from the intent extra, ensures the
 * channel exists, and posts it. Because the receiver creates the channel itself, posting does not
 * depend on createNotificationChannel having been called earlier.
 */
package at.privatra.sdk.ui.presentation.viewservices.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Parcelable
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.injection.KoinComponent

import org.koin.core.component.inject

internal class NotificationServiceImpl() : BroadcastReceiver(), NotificationService, KoinComponent {

    private val providerRepository: ProviderRepository by inject()

    companion object {
        private const val CHANNEL_ID = "BCUiNotificationServiceChannel"
        private const val NOTIFICATION_EXTRA = "NOTIFICATION_EXTRA"
        // The alarm intent always uses request code 0, so FLAG_UPDATE_CURRENT makes a second call
        // reuse the same pending intent with the newer extras.
        private const val pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    }

    override fun createNotificationChannel(context: Context) {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not duplicate it; it only refreshes its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.bcui_notification_paymentSuccess_channel_name)
            val description = context.getString(R.string.bcui_notification_paymentSuccess_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                this.description = description
            }
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The safe cast makes the method return without posting when the extra is missing or is
        // not a Notification.
        val notification: Notification =
            intent.getParcelableExtra<Parcelable>(NOTIFICATION_EXTRA) as? Notification ?: return
        createNotificationChannel(context)

        // The id is fixed at 1, so each payment notification replaces one that is still shown.
        NotificationManagerCompat.from(context).notify(1, notification)
    }

    override fun schedulePaymentSuccess(context: Context, merchant: String, amount: String) {

        // This explicit intent makes the alarm deliver its broadcast to this receiver class, where
        // onReceive posts the notification.
        val notificationIntent = Intent(context, NotificationServiceImpl::class.java)

        val message =
            context.getString(R.string.bcui_notification_paymentSuccess_message, merchant, amount)

        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(
                providerRepository.customImageProvider?.notificationIcon
                    ?: R.drawable.bcui_ic_privatra_notification
            ).setColor(
                providerRepository.customImageProvider?.notificationIconBackgroundColor
                    ?: Color.TRANSPARENT
            ).setContentTitle(context.getString(R.string.bcui_notification_paymentSuccess_title))
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_MAX)

        // The launch intent is null when the app has no launcher activity. In that case the
        // notification gets no tap action and is not auto-cancelled.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launchIntent != null) {
            // With these flags, a tap starts the launcher activity in a fresh task and clears any
            // task the app already had.
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val contentIntent = PendingIntent.getActivity(
                context, 0, launchIntent, pendingIntentFlags
            )
            notificationBuilder.setContentIntent(contentIntent)
            notificationBuilder.setAutoCancel(true)
        }

        val notification = notificationBuilder.build()
        // Notification is Parcelable, so the built notification travels inside the broadcast
        // intent until onReceive reads it.
        notificationIntent.putExtra(NOTIFICATION_EXTRA, notification)
        // The alarm manager replaces an alarm set with an equal pending intent. If two payments
        // are scheduled within five seconds, only one alarm remains, and it carries the later
        // notification.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context, 0, notificationIntent, pendingIntentFlags
            )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // The notification is delivered back to this receiver five seconds from now
        alarmManager.set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 5000,
            pendingIntent
        )
    }

}
