package app.base

import android.view.View
import android.widget.EditText
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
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
     * Set only in createChatPrompt, so it must not be read before bindScreen has run.
     */
    protected lateinit var chatPrompt: ChatInputView
    val formField: Field2? = null
    var bubbleColor: String = "0x9C9C9C"

    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)

        // Runs after the base screen has loaded, so screen and contentLayout are used only
        // once that load has completed.
        createChatPrompt()
    }

    protected open fun createChatPrompt() {
        // When "chat_prompt_hint" is absent, the localized "Type something" is shown instead.
        val chatPromptHint = SdkUtils.getScreenDataValue(screen, "chat_prompt_hint")
        chatPrompt = ChatInputView(
            activity, chatPromptHint?.toString() ?: SdkCore.sessionListener.getLocalizedString(
                "Type something"
            ),
            this
        )

        secondaryContainer.addView(chatPrompt)

        chatPrompt.setOnSubmitListener{
            v -> submitMessage(v)
        }
    }

    /**
     * This is called when submitting a message in the chat prompt.
     */
    protected open fun submitMessage(message: String?) {
        // Subclasses see the message before continueToNext ends the submission.
        onMessageSubmitted(message)
        continueToNext()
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

    /**
     * Tells the user that the microphone can't be used.
     */
    fun showPermissionError() {
        activity.showAlert(SdkCore.sessionListener.getLocalizedString("Error") + ": " +
                SdkCore.sessionListener.getLocalizedString("Microphone permission denied"))
    }

    /**
     * Empties the prompt's text field.
     */
    fun clearInput() {
        for (i in 0 until chatPrompt.childCount) {
            (chatPrompt.getChildAt(i) as? EditText)?.setText("")
        }
    }

    open fun scheduleScrollToBottom() {
        // Posting defers the scroll until pending layout has run, so newly added content is
        // counted.
        activity.getMainView().post {  scrollToBottom() }
    }

    private fun scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN)
    }
}
