package messaging

/** text is the button's label. */
data class PushButton(val id: String, val activationMode: String, val text: String)

data class PushCategory(val id: String, val buttons: List<PushButton>)

/** Empty when the request failed. */
class PushCategoriesConfig {
    val categories: MutableList<PushCategory> = mutableListOf()
}

typealias MessagingConfig = PushCategoriesConfig
