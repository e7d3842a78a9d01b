/*
 * Stored states of the user-test invitation flow. parseString maps a null or unrecognised stored
 * string to INITIAL, so an absent or outdated preference restarts the invitation.
 */
package ru.dorvatra.rhythmerr.ui.splash

enum class UserTestInvitationStatus {
    INITIAL,
    AGREED,
    DECLINED,
    DOGFOODING,
    RUN_FROM_VALIDATELY,
    FINISHED;

    companion object {

        fun parseString(value: String?): UserTestInvitationStatus = if (value == null) UserTestInvitationStatus.INITIAL
        else try {
                UserTestInvitationStatus.valueOf(value)
            } catch (e: IllegalArgumentException) {
                UserTestInvitationStatus.INITIAL
            }
    }
}
