/*
 * Builds a chat input bar from a rounded text field, a button that switches between microphone and
 * send, an optional attachment button, a hint label that also shows live transcription, and a
 * full-size overlay that blocks input while disabled. A TextWatcher sets the button mode as the
 * user types. Tapping in mic mode asks for RECORD_AUDIO, starts the SpeechRecognizer and fades the
 * field out. The recognizer callbacks fade the field back in and pass the top result to the
 * OnSubmitListener. The recognizer is recreated on attach and destroyed on detach.
 */
package com.gardafen.members.sdk.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AttachmentPicker2;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.chat.ChatSendButton;

import app.base.ChatPromptScreen;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.ui.DimensionHelper;
import app.ui2.TextFormatKt;
import app.screens.ChatTtsScreen;
import app.screens.PhotoUploadScreen;

import java.util.ArrayList;

/**
 * Children are added in a fixed order: divider, field, hint, mic button, touch forwarder, overlay.
 * Later FrameLayout children draw above earlier ones, and the overlay's maximum translationZ keeps
 * it above buttons added afterwards.
 */
public class ChatInputView extends FrameLayout {

    /**
     * Receives either the typed text or the top speech recognition result.
     */
    public interface OnSubmitListener {
        void onSubmit(String value);
    }

    /**
     * Resolved when the view is constructed, so SdkCore.sessionListener must already be set; it is
     * written back into hintLabel after every listening session.
     */
    private String hintText = SdkCore.sessionListener.getLocalizedString("Say your message...");
    private MainActivity activity;
    private ChatPromptScreen owner;

    private MicButtonView micSendButton;
    private FrameLayout.LayoutParams sendLayoutParams;
    private FrameLayout.LayoutParams editLayoutParams;
    private TextView hintLabel;
    private View disabledOverlay;

    private RoundedEditText messageField;
    private int innerPadding;
    private OnSubmitListener submitListener;
    private ValueAnimator fadeAnimator;
    private boolean isAnimating;
    /**
     * Makes mic taps no-ops while a recognition session runs; endListening clears it.
     */
    private boolean isListening;
    /**
     * When set, micSendButton is GONE and the TextWatcher enables or disables this view instead of
     * switching the mic mode.
     */
    private View customSubmitButton;
    private ImageView attachmentButton;
    private int sendButtonSize;
    private int smallMargin;

    private SpeechRecognizer speechRecognizer;
    private ProgressDotsView listeningIndicator;
    /**
     * Run only after a final speech result with at least one match.
     */
    private Runnable micEnabledListener;

    /**
     * Null until setupAttachments; the picker reads it through the getter on each tap, so later
     * changes take effect on the next tap.
     */
    private AttachmentPicker2.PickOptions defaultConfiguration = null;
    private AttachmentPicker2.PickOptions getDefaultConfiguration() {
        return this.defaultConfiguration;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // With no custom button, or while the mic button is visible, trimmed emptiness picks
            // the mode: "  " keeps the mic, "hi" switches to send.
            if (customSubmitButton == null || (micSendButton.getVisibility() != GONE)) {
                if (s.toString().trim().isEmpty()) {
                    micSendButton.setMicMode(true); // show mic only if editText is empty
                } else {
                    micSendButton.setMicMode(false);
                }
            } else if (customSubmitButton != null && micSendButton.getVisibility() == GONE) {
                if (s.toString().trim().isEmpty()) {
                    customSubmitButton.setEnabled(false);
                } else {
                    customSubmitButton.setEnabled(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Order matters: sendButtonSize, smallMargin, innerPadding and editLayoutParams must exist
     * before createMicSendButton, because the button's margins are derived from them.
     */
    public ChatInputView(final MainActivity activity, String label, ChatPromptScreen owner) {
        super(activity);
        this.activity = activity;
        this.owner = owner;

        addView(ChatTtsScreen.createDividerView(activity));

        // Sizes scale with SdkCore.defaultFontSize; at 2.0 the button is 50 px and the small
        // margin 10 px.
        sendButtonSize = Math.round(25f * SdkCore.defaultFontSize);
        smallMargin = Math.round(5f * SdkCore.defaultFontSize);

        // Edit field with hint text

        messageField = new RoundedEditText(activity, label);
        addView(messageField);
        messageField.addTextChangedListener(textWatcher);

        innerPadding = Math.round(8f * SdkCore.defaultFontSize);
        // 14 units on each side; showAttachmentButton later replaces the left margin with the
        // attachment button's width.
        int margin = getHorizontalMargin();
        editLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        editLayoutParams.leftMargin = margin;
        editLayoutParams.rightMargin = margin;
        messageField.setLayoutParams(editLayoutParams);

        // Hint Text

        createHintView();

        // Mic/Send button

        createMicSendButton();

        // Created here and again in onAttachedToWindow only if null, so the first attach does not
        // create a second recognizer.
        createSpeechRecognizer();


        // Create the intent for the speech recognizer
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                activity.getPackageName());
        // Partial results let onPartialResults show in-progress text in the hint label.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        micSendButton.setOnClickListener(v -> onMicClicked(intent, v));

        // Added after the mic button so it lies on top and receives touches over a larger area
        // around it.
        addTouchForwarder();

        addOverlay();

    }

    /**
     * Click handler for the custom submit button; the field is cleared only when a listener
     * exists, so the text stays if none is set.
     */
    private void onSubmitClicked(View v) {
        if (submitListener != null) {
            submitListener.onSubmit(messageField.getText().toString());
            messageField.setText("");
        }
    }

    /**
     * In mic mode (empty field) it requests permission and then starts speech; otherwise it
     * submits the text and clears the field.
     */
    private void onMicClicked(Intent intent, View v) {
        if (isListening)
            return;

        if (micSendButton.isMicActive()) {
            requestMicPermission(
                    () -> startSpeech(intent),
                    () -> showPermissionDenied()
            );
        } else {
            submitListener.onSubmit(messageField.getText().toString());
            messageField.setText("");
        }
    }

    /**
     * Requires owner to be a ChatTtsScreen so that playback stops before listening. The watcher is
     * detached so text changes during the session do not flip the button mode, and endListening
     * reattaches it.
     */
    private void startSpeech(Intent intent) {
        ((ChatTtsScreen)owner).stopSpeaking();
        fadeOutInput();
        speechRecognizer.startListening(intent);
        isListening = true;
        messageField.removeTextChangedListener(textWatcher);
        SdkUtils.hideKeyboard(activity);
    }

    private void showPermissionDenied() {
        activity.showAlert(SdkCore.sessionListener.getLocalizedString("Error") +
                ": " +
                SdkCore.sessionListener.getLocalizedString("Microphone permission denied"));
    }

    /**
     * Tags this permission request; onPermissionResult ignores results carrying any other code,
     * and then neither callback runs.
     */
    private static final int RECORD_AUDIO_REQUEST_CODE = 28469;

    /**
     * Below API 23 permissions are granted at install, so success runs at once. While another
     * external result is awaited, the tap is dropped. Both activity flags are cleared again in
     * onPermissionResult.
     */
    private void requestMicPermission(Runnable onSuccess, Runnable onFailure) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onSuccess.run();
        } else {
            if (hasMicPermission()) {
                onSuccess.run();
            } else if (!activity.awaitingExternalResult) {
                activity.awaitingExternalResult = true;
                activity.ignoreNextRestart = true;
                activity.setPermissionCallback(
                        (req, permissions, results) ->
                                onPermissionResult(onSuccess, onFailure, req, permissions, results)
                );
                activity.requestPermissions(
                        new String[] { Manifest.permission.RECORD_AUDIO },
                        RECORD_AUDIO_REQUEST_CODE
                );
            }
        }

    }

    /**
     * checkSelfPermission needs API 23; inside this class it is called only after the version
     * check in requestMicPermission.
     */
    @SuppressLint("NewApi")
    public boolean hasMicPermission() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    public ImageView getAttachmentButton() {
        return  attachmentButton;
    }

    public View getMessagingSendButton() {
        return customSubmitButton;
    }

    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(ColorRes2.chatInputBottomMargin);
    }

    private void onPermissionResult(Runnable onSuccess, Runnable onFailure, int requestCode,
            String[] permissions, int[] grantResults) {
        activity.awaitingExternalResult = false;
        activity.ignoreNextRestart = false;

        if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
            // Success needs at least one result and all of them granted. An empty array, as from a
            // cancelled request, counts as denied: [GRANTED] succeeds and [] fails.
            boolean granted = grantResults.length > 0;
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }

            if (granted)
                onSuccess.run();
            else
                onFailure.run();
        }
    }

    /**
     * Restores the input after a session. Cancelling the running fade-out fires its end listener,
     * which hides the field and nulls fadeAnimator; that is why the field is made VISIBLE
     * afterwards and the new animator is assigned after the cancel.
     */
    private void endListening() {
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
        }

        isListening = false;
        listeningIndicator.stopAnimation();

        messageField.addTextChangedListener(textWatcher);
        fadeAnimator = ValueAnimator.ofFloat(0, 1f);

        messageField.setVisibility(VISIBLE);
        micSendButton.resetMatrix();
        micSendButton.setShadeAlpha(0);
        // onEndOfSpeech, onError and detach all reach here, so the indicator may already have been
        // removed.
        if (this.indexOfChild(listeningIndicator) != -1) {
            this.removeView(listeningIndicator);
        }

        // Same 300 ms as the fade-out, so both directions of the cross-fade take the same time.
        fadeAnimator.setDuration(300);
        fadeAnimator.start();
        fadeAnimator.addUpdateListener(this::updateFadeIn);
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the fade-in ends, the hint is hidden and its default text is restored,
                // replacing any partial transcription.
                isAnimating = false;
                fadeAnimator = null;
                hintLabel.setVisibility(INVISIBLE);
                hintLabel.setText(hintText);
                requestFocus();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Cross-fade: the field's alpha follows the value and the hint gets the rest, so at 0.25 the
     * field is 0.25 and the hint 0.75.
     */
    private void updateFadeIn(ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();

        messageField.setAlpha(value);
        hintLabel.setAlpha(1f - value);
    }

    /**
     * The hint becomes visible to show the transcription, the dots indicator is added, and the
     * field fades to 0.2 rather than 0. The end listener then makes the field INVISIBLE.
     */
    private void fadeOutInput() {
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
        }

        hintLabel.setVisibility(VISIBLE);

        addListeningIndicator();

        fadeAnimator = ValueAnimator.ofFloat(1f, 0.2f);
        fadeAnimator.setDuration(300);
        fadeAnimator.start();
        fadeAnimator.addUpdateListener(this::updateFadeOut);
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                messageField.setVisibility(INVISIBLE);
                isAnimating = false;
                fadeAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * At the final value 0.2 the hint reaches alpha 0.8.
     */
    private void updateFadeOut(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();

        messageField.setAlpha(value);
        hintLabel.setAlpha(1f - value);
    }

    /**
     * Creates a new indicator on each call, wider than the mic button by padding on each side and
     * centred over it. At scale 1 with no custom button: width 25+2·15 = 55, rightMargin (5+14)−15
     * = 4. The bottom margin matches the button's.
     */
    private void addListeningIndicator() {
        listeningIndicator = new ProgressDotsView(activity, micSendButton);
        int padding = Math.round(15f * SdkCore.defaultFontSize);
        int indicatorWidth = sendButtonSize + padding * 2;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(indicatorWidth, sendButtonSize);
        lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        lp.bottomMargin = smallMargin + innerPadding;
        lp.rightMargin = sendLayoutParams.rightMargin - padding;

        listeningIndicator.setLayoutParams(lp);

        // Add animating dots view to the layout
        addView(listeningIndicator);
    }

    private void createSpeechRecognizer() {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);

        // Configure the speech recognizer

        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {

            }


            @Override
            public void onRmsChanged(float rmsdB) {
                // Scales the mic button with the input loudness reported by the recognizer.
                micSendButton.setMicScale(rmsdB);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {

            }

            // End of speech and errors both restore the input through endListening.
            @Override
            public void onEndOfSpeech() {
                endListening();
            }

            @Override
            public void onError(int error) {
                endListening();
            }

            @Override
            public void onResults(Bundle results) {
                // Only the first, most likely match is submitted. Both submitListener and
                // micEnabledListener must be set before a result arrives. The field is cleared
                // whether or not a match came back.
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if (matches != null && matches.size() > 0) {
                    String text = matches.get(0);
                    submitListener.onSubmit(text);
                    micEnabledListener.run();
                }
                messageField.setText("");
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Each partial update replaces the hint text with the current top hypothesis.
                ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches == null) {
                    return;
                }

                if (matches.size() > 0) {
                    String text = matches.get(0);
                    hintLabel.setText(text);
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {

            }
        });

    }

    /**
     * Square button anchored bottom-right. Its right margin adds the field's right margin, so it
     * sits inside the field's edge: 5+14 = 19 px at scale 1. It starts in mic mode because the
     * field starts empty.
     */
    private void createMicSendButton() {
        micSendButton = new MicButtonView(activity, owner);
        micSendButton.setContentDescription(TextFormatKt.localize("Send"));
        sendLayoutParams = new FrameLayout.LayoutParams(sendButtonSize, sendButtonSize);
        sendLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        sendLayoutParams.bottomMargin = smallMargin + innerPadding;
        sendLayoutParams.rightMargin = smallMargin + editLayoutParams.rightMargin;
        micSendButton.setLayoutParams(sendLayoutParams);
        micSendButton.setMicMode(true);
        addView(micSendButton);
    }

    /**
     * At scale 1 the margins are 15 top and bottom, 27 left and 60 right; the wide right margin
     * keeps transcription clear of the mic button. The label stays invisible outside listening
     * sessions.
     */
    private void createHintView() {
        hintLabel = new TextView(activity);
        hintLabel.setTextColor(Color.BLACK);
        hintLabel.setText(hintText);
        final ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int topMargin = Math.round(15f * SdkCore.defaultFontSize);
        int leftMargin = Math.round(27f * SdkCore.defaultFontSize);
        int rightMargin = Math.round(60f * SdkCore.defaultFontSize);
        int bottomMargin = Math.round(15f * SdkCore.defaultFontSize);

        ((ViewGroup.MarginLayoutParams)lp).topMargin = topMargin;
        ((ViewGroup.MarginLayoutParams)lp).leftMargin = leftMargin;
        ((ViewGroup.MarginLayoutParams)lp).rightMargin = rightMargin;
        ((ViewGroup.MarginLayoutParams)lp).bottomMargin = bottomMargin;

        hintLabel.setLayoutParams(lp);
        addView(hintLabel);
        hintLabel.setVisibility(INVISIBLE);
    }

    private int getHorizontalMargin() {
        return Math.round(14f * SdkCore.defaultFontSize);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the recognizer that onDetachedFromWindow destroyed when the view is attached
        // again.
        if (speechRecognizer == null) {
            createSpeechRecognizer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the recognizer, and if a session was active, restores the field and removes the
        // indicator.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        if (isListening) {
            endListening();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Disable the input fields.
     */
    public void disableInput() {
        // Unlike setEnabled(false), this leaves the overlay hidden. It also clears the text and
        // sets the field's fill colour to 0, which is fully transparent as an ARGB int.
        if (customSubmitButton != null) {
            customSubmitButton.setEnabled(false);
        }
        hintLabel.setEnabled(false);
        if (attachmentButton != null) {
            attachmentButton.setEnabled(false);
        }
        messageField.setEnabled(false);
        micSendButton.setEnabled(false);
        messageField.setText("");
        setEditTextBackgroundColor(0);
    }

    public void setOnSubmitListener(final OnSubmitListener onSubmitListener) {
        this.submitListener = onSubmitListener;
    }

    public void setOnMicEnabledListener(final Runnable onMicEnabledListener) {
        this.micEnabledListener = onMicEnabledListener;
    }

    public void setEditTextStrokeColor(int strokePaintColor) {
        this.messageField.setStrokePaintColor(strokePaintColor);
    }

    public void setEditTextBackgroundColor(int backgroundFillColor) {
        this.messageField.setBackgroundFillColor(backgroundFillColor);
    }

    public void setEditTextHintColor(int hintColor) {
        this.messageField.setHintTextColor(hintColor);
    }

    public void setHint(final String hint) {
        messageField.setHint(hint);
    }

    /**
     * ChatSendButton children are enabled only when the field has text. Disabling shows the
     * blocking overlay and stops descendants taking focus; enabling reverses both.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for(int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if(v instanceof ChatSendButton) {
                boolean isSendButtonEnabled = !TextUtils.isEmpty(messageField.getText());
                v.setEnabled(enabled && isSendButtonEnabled);
            } else {
                v.setEnabled(enabled);
            }
        }

        if (enabled) {
            disabledOverlay.setVisibility(GONE);
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        } else{
            disabledOverlay.setVisibility(VISIBLE);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }

    }

    /**
     * Hides the mic button and sets the field's right margin to the custom button's unconstrained
     * measured width, so a 48 px button leaves the field ending 48 px from the right.
     */
    public void setCustomSubmitButton(View customSubmitButton) {
        micSendButton.setVisibility(GONE);
        this.customSubmitButton = customSubmitButton;

        this.customSubmitButton.setContentDescription(TextFormatKt.localize("Send message"));
        FrameLayout.LayoutParams submitLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        submitLayoutParams.gravity = Gravity.END | Gravity.BOTTOM;

        this.customSubmitButton.setLayoutParams(submitLayoutParams);
        this.customSubmitButton.setOnClickListener(this::onSubmitClicked);
        this.customSubmitButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        editLayoutParams.rightMargin = this.customSubmitButton.getMeasuredWidth();
        this.addView(this.customSubmitButton);
    }

    /**
     * Photos picked are passed to attachPhoto, with no error listener; options are read through
     * getDefaultConfiguration each time the button is tapped.
     */
    public void setupAttachments() {
        defaultConfiguration = new AttachmentPicker2.PickOptions(true,
                true, true, null);

        addAttachmentButton(this::attachPhoto, null,
                DrawableIds.attachmentIcon, this::getDefaultConfiguration);
    }

    /**
     * Each call creates its own picker and button, and only the latest button is kept in
     * attachmentButton. The view is set to GONE first so that showAttachmentButton's visibility
     * check passes and the field's left margin gets updated.
     */
    public void addAttachmentButton(AttachmentPicker2.ResultListener listener, AttachmentPicker2.ErrorListener errorListener, int icon, AttachmentPicker2.OptionsProvider options) {

        AttachmentPicker2 picker = new AttachmentPicker2(activity, listener, errorListener);

        attachmentButton = new ImageView(getContext());
        attachmentButton.setImageResource(icon);
        attachmentButton.setContentDescription(TextFormatKt.localize("Attachment"));
        int padding = DimensionHelper.INSTANCE.getPixelOffset(getContext(), ColorRes2.attachmentButtonPadding);
        int size = DimensionHelper.INSTANCE.getPixelOffset(getContext(), ColorRes2.attachmentButtonSize);
        LayoutParams lp = new LayoutParams(size, size);
        lp.gravity = Gravity.LEFT | Gravity.BOTTOM;

        attachmentButton.setPadding(padding, padding, padding, padding);
        attachmentButton.setLayoutParams(lp);
        addView(attachmentButton);
        attachmentButton.setOnClickListener(v -> openAttachment(picker, options, v));

        attachmentButton.setVisibility(GONE);
        showAttachmentButton();
    }

    /**
     * The visibility guard makes repeated calls no-ops; hiding restores the default left margin of
     * 14 units.
     */
    public void hideAttachmentButton() {
        if (attachmentButton != null && attachmentButton.getVisibility() != GONE) {
            attachmentButton.setVisibility(GONE);
            editLayoutParams.leftMargin = getHorizontalMargin();
            messageField.setLayoutParams(editLayoutParams);
        }
    }

    /**
     * Measures the button unconstrained and uses that width as the field's left margin, so the
     * field starts just past the button.
     */
    public void showAttachmentButton() {
        if (attachmentButton != null && attachmentButton.getVisibility() != VISIBLE) {
            attachmentButton.setVisibility(VISIBLE);
            attachmentButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            editLayoutParams.leftMargin = this.attachmentButton.getMeasuredWidth();
            messageField.setLayoutParams(editLayoutParams);
        }
    }

    /**
     * Options are fetched from the provider at click time, not when the button is created.
     */
    private static void openAttachment(AttachmentPicker2 picker, AttachmentPicker2.OptionsProvider optionsProvider, View v) {
        picker.showPicker(optionsProvider.getOptions());
    }

    /**
     * Returns silently if no screen with that name exists. Otherwise it passes the photo and this
     * view through the screen's data map. The modal is shown on the nested modal navigator when
     * one exists, else on the activity's navigator.
     */
    private void attachPhoto(Photo photo) {
        Screen screen = SdkCore.sdkHelper.findByName("QuickBloxPhotoModal");

        if (screen == null) {
            return;
        }

        screen.data.put("photo_data", photo);
        screen.data.put("photo_modal_action_data", this);

        PhotoUploadScreen photoModal = new PhotoUploadScreen();
        photoModal.screen = screen;
        photoModal.photoUuid = photo.uuid;

        if (activity.navigator.modalScreen != null &&
                activity.navigator.modalScreen.navigator != null) {
            activity.navigator.modalScreen.navigator.showModal(photoModal, null);
        } else {
            activity.navigator.showModal(photoModal, null);
        }
    }

    /**
     * An invisible square around the mic button whose touches go to the button's onTouchEvent,
     * enlarging its touch target. Side = button + 2·(smallMargin+innerPadding), which is 25+2·13 =
     * 51 px at scale 1.
     */
    private void addTouchForwarder() {
        View forwarder = new TouchForwardView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sendButtonSize + (smallMargin + innerPadding) * 2,
                sendButtonSize + (smallMargin + innerPadding) * 2);
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        forwarder.setLayoutParams(params);
        addView(forwarder);
    }

    /**
     * Being clickable, the overlay consumes taps on everything beneath it. The maximum
     * translationZ keeps it above buttons added after it, and it is kept out of focus and
     * accessibility.
     */
    private void addOverlay() {
        disabledOverlay = new FrameLayout(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        disabledOverlay.setLayoutParams(lp);
        disabledOverlay.setBackgroundColor(ContextCompat.getColor(getContext(),
                ColorRes.chatInputDisabledOverlay));
        disabledOverlay.setClickable(true);
        disabledOverlay.setFocusable(false);
        disabledOverlay.setTranslationZ(Float.MAX_VALUE);
        disabledOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        disabledOverlay.setVisibility(GONE);
        addView(disabledOverlay);
    }

    private class TouchForwardView extends View {
        public TouchForwardView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return micSendButton.onTouchEvent(event);
        }
    }
}
