package app.base

import android.view.View
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.SdkUtils
import com.gardafen.members.sdk.views.ChatInputView

/**
 * Screen with a chat prompt that allows for submitting a single chat message.
 */
open class ChatPromptScreen : BaseScreen() {
    /**
     * Style of the chat bubble.
     */
    var bubbleStyle = "chatBubble"

    /**
     * Set only in createChatPrompt, so it must not be read before onScreenLoaded has run.
     */
    protected lateinit var chatPrompt: ChatInputView
    val formField: FormField? = null
    var bubbleColor: String = "0x9C9C9C"

    override fun onScreenLoaded(screen: Screen) {
        super.onScreenLoaded(screen)

        // Runs after the base screen has loaded, so getScreenData and contentLayout are used only
        // once that load has completed.
        createChatPrompt()
    }

    protected open fun createChatPrompt() {
        // When "chat_prompt_hint" is absent, the localized "Type something" is shown instead.
        val chatPromptHint = SdkUtils.getScreenDataValue(getScreenData(), "chat_prompt_hint")
        chatPrompt = ChatInputView(
            activity, chatPromptHint?.toString() ?: SdkCore.localize(
                "Type something"
            ),
            this
        )

        contentLayout.addView(chatPrompt)

        chatPrompt.setOnSubmitListener{
            v -> submitMessage(v)
        }
    }

    /**
     * This is called when submitting a message in the chat prompt.
     */
    protected open fun submitMessage(message: String?) {
        // Subclasses see the message before finishSubmit ends the submission.
        onMessageSubmitted(message)
        finishSubmit()
    }

    /**
     * Called with the submitted message before the submission is finished.
     * Does nothing by default.
     */
    protected open fun onMessageSubmitted(message: String?) {
    }

    fun onPromptChanged(message: String?) {
    }

    fun applyMessage(message: String) {
    }

    open fun scheduleScrollToBottom() {
        // Posting defers the scroll until pending layout has run, so newly added content is
        // counted.
        activity.getContentView().post {  scrollToBottom() }
    }

    private fun scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN)
    }
}
