/*
 * Declares creating a notification channel and scheduling a payment-success notification from
 * merchant and amount strings.
 */
package at.privatra.sdk.ui.presentation.viewservices.notification

import android.content.Context

interface NotificationService {
    fun createNotificationChannel(context: Context)
    fun schedulePaymentSuccess(context: Context, merchant: String, amount: String)
}
