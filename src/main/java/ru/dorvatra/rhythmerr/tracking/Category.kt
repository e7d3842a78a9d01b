package ru.dorvatra.rhythmerr.tracking

/**
 * isEnabledWhenExpensive tells trackers that pay per event (such as session recording) whether to
 * send events of this category; frequent training and debug events are left to the others.
 */
enum class Category(val isEnabledWhenExpensive: Boolean) {
    /**
     * Only ACTIVATION, ERROR and USER_TESTING reach trackers that pay per event.
     */
    ACTIVATION(true),
    TRAINING(false),
    DEBUG(false),
    ERROR(true),
    MIGRATION(false),
    USER_TESTING(true)
}
