/*
 * Declares a notification listener service that adds no behaviour of its own.
 */
package evbetra.app.speakerlouder90.service

import android.service.notification.NotificationListenerService

class NotificationListener : NotificationListenerService()
