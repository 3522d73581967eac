/*
 * Lists app event kinds covering startup, refreshes, screen and modal changes, errors and prompts.
 */
package app.events

enum class AppEvent {

    APP_INITIALIZATION,
    REFRESH_STACK,
    USER_SWIPE_REFRESH,
    BACKGROUND_DOWNLOAD,
    POP_SCREEN,
    PUSH_SCREEN,
    MODAL_DISMISSED,
    MODAL_PRESENTED,
    LAUNCH_VIDEO_ROOM,
    BLOCKING_SCREEN,
    SSL_ERROR,
    AUTH_PROMPT,
    OTHER
}
