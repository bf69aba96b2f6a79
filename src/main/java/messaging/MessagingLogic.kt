/*
 * Fetches the push categories once on the network queue when an instance is built, then logs each
 * category with its buttons; until that request returns, readers see an empty list.
 */
package messaging

import android.content.Context
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * Asks once for the push categories when created, keeps them and logs them.
 */
class MessagingLogic(private val servicesFactory: IServicesFactory, private val context: Context) {

    /**
     * Volatile, so a read on another thread sees the list the network queue wrote.
     */
    @Volatile
    var categories: List<PushCategory> = emptyList()
        private set

    init {
        QueueManager.runNetwork {
            categories = servicesFactory.analyticsConfigService.requestMessagingConfig(0L).categories.toList()
            for (category in categories) {
                Logger.info("Push category [${category.id}], buttons: " + category.buttons.joinToString {
                    "[id: ${it.id}, activationMode: ${it.activationMode}, text: ${it.text}]"
                })
            }
        }
    }
}
