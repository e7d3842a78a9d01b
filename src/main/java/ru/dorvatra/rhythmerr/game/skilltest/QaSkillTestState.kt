/*
 * Runs a placement test over a fixed list of skills, each checked with a main pattern and, after
 * one wrong answer, an alternate pattern. The SkillState field drives both halves: the answer
 * listener sets it from each result, then the task holder's nextPattern task calls
 * moveToNextPattern, which picks a pattern from the current state and then advances the state. A
 * passed skill is dropped from the front of the queue. Failing both patterns of a non-intro skill,
 * or passing the last skill, ends the test, which moves the roadmap to the first skill containing
 * the current skill's figure.
 */
package ru.dorvatra.rhythmerr.game.skilltest

import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import ru.dorvatra.rhythmerr.audio.RunnableSequencerTask
import ru.dorvatra.rhythmerr.game.AccuracyManager
import ru.dorvatra.rhythmerr.game.AnswerResult
import ru.dorvatra.rhythmerr.game.PatternQueue
import ru.dorvatra.rhythmerr.game.QuestionAndAnswerCycleState
import ru.dorvatra.rhythmerr.game.UserAnswerProcessor
import ru.dorvatra.rhythmerr.game.UserAnswerReview
import ru.dorvatra.rhythmerr.game.levels.RhythmicFigure
import ru.dorvatra.rhythmerr.game.levels.RhythmicFigure.*
import ru.dorvatra.rhythmerr.game.levels.Roadmap
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.Progress
import ru.dorvatra.rhythmerr.game.subscriptions.send
import ru.dorvatra.rhythmerr.rhythm.Beat
import ru.dorvatra.rhythmerr.rhythm.Pattern
import ru.dorvatra.rhythmerr.rhythm.PatternNotationSupport
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.CoreEventNames.PLACEMENT_TEST as PlacementTest
import ru.dorvatra.rhythmerr.tracking.EventProperties

class QaSkillTestState : QuestionAndAnswerCycleState() {

    companion object : KoinComponent {
        val notationSupport = PatternNotationSupport()
        /**
         * The counter is incremented before this comparison, so the intro allows five wrong
         * answers that repeat the main pattern, and the sixth fails the skill.
         */
        val maxIntroMistakes = 6
        val introPattern = "4, 4, 4, 4"
        /**
         * A getter, so each access builds a new list of 22 tests whose lazy patterns are parsed
         * again. Order matters: it sets the progress total and the 1-based completed-level index.
         * The intro uses the same notation for its main and alternate patterns.
         */
        val skills: List<SkillTest> get() = listOf(
            SkillTest(F1, introPattern, introPattern, intro = true),
            SkillTest(F1, "8, 8, 8, 8, 4, 4", "4, 8, 8, 8, 8, 4"),
            SkillTest(F2, "8, 8, (8), 8, 4, 4", "4, 8, 8, (8), 8, 4"),
            SkillTest(F6, "8, 8, 4, 16, 16, 16, 16, 4", "16, 16, 16, 16, 8, 8, 4, 4"),
            SkillTest(F7, "4, 16, 16, 16, 16, 8, 16, 16, 4", "8, 16, 16, 16, 16, 16, 16, 4, 4"),
            SkillTest(F8, "16, 16, 8, 8, 8, 4, 4", "4, 16, 16, 16, 16, 16, 16, 8, 4"),
            SkillTest(TRIPLET, "3, 3, 3, 4, 3, 3, 3, 4", "4, 3, 3, 3, 3, 3, 3, 4"),
            SkillTest(TRIPLET_23, "3, 3, 3, (3), 3, 3, 4, 4", "4, (3), 3, 3, 3, 3, 3, 4"),
            SkillTest(TRIPLET_13, "3x2, 3, 3x2, 3, 4, 4", "4, 3, 3, 3, 3x2, 3, 4"),
            SkillTest(TRIPLET_12, "3, 3, (3), 3, 3, 3, 4, 4", "4, 3, 3, 3, 3, 3, (3), 4"),
            SkillTest(TRIPLET_2, "(3), 3x2, (3), 3x2, 4, 4", "4, (3), 3x2, 3, 3, 3, 4"),
            SkillTest(TRIPLET_3, "4, (3), 3x2, (3x2), 3, 4", "(3x2), 3, 4, 3, 3, 3, 4"),
            SkillTest(F9, "4, 8., 16, 8., 16, 4", "8., 16, 16, 16, 8, 4, 4"),
            SkillTest(F10, "16, 8, 16, 4, 16, 16, 16, 16, 4", "8, 16, 16, 16, 8, 16, 4, 4"),
            SkillTest(HALF_TRIPLET_INTRO, "2/3, 2/3, 2/3, 4, 4", "4, 3x2, 3, (3), 3x2, 4"),
            SkillTest(F11, "16, 8., 16, 8., 4, 4", "4, 16, 8., 16, 16, 8, 4"),
            SkillTest(F12, "4, (16), 16, 16, 16, 16, 16, 8, 4", "16, 16, 8, (16), 16, 16, 16, 4, 4"),
            SkillTest(F13, "4, 8, 16, 16, (8), 16, 16, 4", "(8), 16, 16, (8), 16, 16, (8), 16, 16, 4"),
            SkillTest(F14, "4, (16), 8, 16, (16), 8, 16, 4", "(16), 8, 16, (16), 16, 16, 16, 4, 4"),
            SkillTest(F15, "4, (16), 16, 8, (16), 16, 16, 16, 4", "(16), 16, 8, 4, (16), 16, 8, 4"),
            SkillTest(F16, "4, (16), 8., (16), 8., 4", "(16), 8., 16, 16, 16, 16, (8), 8, 4"),
            SkillTest(F17, "(8.), 16, 16, 16, 16, 16, 4, 4", "8, 16, 16, (8.), 16, 8, 8, 4")
        )
    }

    enum class SkillState {
        INITIAL, MAIN_PATTERN, FAILED_MAIN, ALT_PATTERN, SKILL_SUCCESS, FAILED_SKILL, FINISHED
    }

    var state: SkillState =
        SkillState.INITIAL

    override fun createTaskHolder(): TaskHolder = TaskHolder()
    override val queueManager = QaSkillTestPatternQueue()
    /**
     * Strictness depends only on the figure of the skill at the front of the queue, so it changes
     * when a passed skill is removed.
     */
    override val isStrictAnswerCheck: Boolean get() =
        AccuracyManager.isStrictCheckForFigures(setOf(queueManager.currentSkill.figure))
    override fun answerResultListener(): UserAnswerProcessor.ResultListener {
        return object : UserAnswerProcessor.ResultListener {
            override suspend fun onEmptyAnswer() = Unit

            /**
             * Any accepted answer, on the main or alternate pattern, marks the skill passed; the
             * next moveToNextPattern then drops it from the queue.
             */
            override suspend fun onAnswerAccepted() {
                state =
                    SkillState.SKILL_SUCCESS
                subscriptionManager.exercise.answerResult += AnswerResult.PASSED
                clearReview()
            }

            /**
             * The intro never moves to the alternate pattern and retries its main pattern until
             * the mistake limit. Other skills go from MAIN_PATTERN to FAILED_MAIN, so the
             * alternate is queued, then from ALT_PATTERN to FAILED_SKILL. Any other state is left
             * unchanged.
             */
            override suspend fun onAnswerDeclined(review: UserAnswerReview) {
                state =
                    if (queueManager.currentSkill.intro) {
                        if (++introFailCount < maxIntroMistakes
                        ) SkillState.MAIN_PATTERN else SkillState.FAILED_SKILL
                    } else {
                        when (state) {
                            SkillState.MAIN_PATTERN -> SkillState.FAILED_MAIN
                            SkillState.ALT_PATTERN -> SkillState.FAILED_SKILL
                            else -> state
                        }
                    }
                subscriptionManager.exercise.answerResult += AnswerResult.WRONG_ANSWER
            }
        }
    }

    /**
     * This counts skills already removed from the queue: it starts at 0/22 and shows 1/22 once the
     * intro is passed. The last skill is never removed, so the count stops at 21/22.
     */
    override fun currentProgress(): Progress = Progress(skills.size - queueManager.skillSeq.size, skills.size)

    override val isShowPhaseUserPrompt: Boolean get() = true
    /**
     * Counts only declines while the intro is current and is never reset.
     */
    private var introFailCount = 0

    @Suppress("unused")
    data class SkillTest(
        val figure: RhythmicFigure,
        val mainPatternNotation: String,
        val altPatternNotation: String,
        val intro: Boolean = false
    ) : java.io.Serializable {
        /**
         * Parsed on first access and then cached for this instance.
         */
        val mainPattern: List<Beat> by lazy {
            notationSupport.parse(mainPatternNotation)
        }
        val altPattern: List<Beat> by lazy {
            notationSupport.parse(altPatternNotation)
        }
    }

    inner class QaSkillTestPatternQueue : PatternQueue, java.io.Serializable {

        /**
         * The front element is the current skill. moveToNextSkill never removes the last element,
         * so first() in currentSkill always has a skill to return.
         */
        var skillSeq = skills.toMutableList()
        val currentSkill: SkillTest get() =
            skillSeq.first()
        val nextSkill: SkillTest? get() =
            skillSeq.getOrNull(1)

        // The upcoming pattern depends on the current state: after a finished or failed skill it is taken from the next skill
        override val nextPattern: Pattern?
            get() =
                when (state) {
                    SkillState.INITIAL, SkillState.MAIN_PATTERN -> currentSkill.mainPattern.let(::Pattern)
                    SkillState.FAILED_MAIN, SkillState.ALT_PATTERN -> currentSkill.altPattern.let(::Pattern)
                    // After a pass this is the next skill's main pattern, or null when no skill
                    // follows.
                    SkillState.SKILL_SUCCESS, SkillState.FINISHED, SkillState.FAILED_SKILL ->
                        nextSkill?.mainPattern?.let(::Pattern)
                }
        override var currentPattern: Pattern? = null
            private set

        /**
         * The pattern is read before the state changes, so it matches the state set by the last
         * answer. For example, FAILED_MAIN yields the alternate pattern and then becomes
         * ALT_PATTERN.
         */
        override fun moveToNextPattern() {
            currentPattern =
                this.nextPattern
            state =
                when (state) {
                    SkillState.INITIAL -> SkillState.MAIN_PATTERN
                    SkillState.MAIN_PATTERN -> state
                    SkillState.FAILED_MAIN -> SkillState.ALT_PATTERN
                    SkillState.ALT_PATTERN -> state
                    // currentPattern already holds the next skill's main pattern; removing the
                    // passed skill here makes currentSkill match it.
                    SkillState.SKILL_SUCCESS -> moveToNextSkill()
                    SkillState.FINISHED -> state
                    // The task holder reacts to FINISHED by ending the test instead of playing
                    // another pattern.
                    SkillState.FAILED_SKILL -> SkillState.FINISHED
                }
        }

        /**
         * Reports the passed skill's 1-based position in the full list, found by value equality.
         * The two F1 tests differ in notation, so indexOf tells them apart. On the last skill,
         * nothing is removed and the state becomes FINISHED.
         */
        private fun moveToNextSkill(): SkillState {
            val first = skillSeq.first()
            eventTracker.trackEvent(
                Category.ACTIVATION,
                PlacementTest.COMPLETED_LEVEL,
                EventProperties.properties(PlacementTest.COMPLETED_LEVEL_INDEX_PROPERTY to skills.indexOf(first) + 1)
            )
            return if (skillSeq.size > 1) {
                skillSeq.removeAt(0)
                updateProgress()
                SkillState.MAIN_PATTERN
            } else SkillState.FINISHED
        }

        override fun shouldRepeatPattern() = Unit
    }

    protected inner class TaskHolder : QuestionAndAnswerCycleState.TaskHolder() {
        override val finishAnswerRecording: RunnableSequencerTask.SyncWithSound =
            RunnableSequencerTask.SyncWithSound {}
        /**
         * The order matters. Processing the recorded answer runs the listener, which sets the
         * state. moveToNextPattern then turns that state into the next pattern and state, which
         * decides whether to finish or keep playing.
         */
        override val nextPattern: RunnableSequencerTask = RunnableSequencerTask {
            answerProcessor.processRecordedAnswer()
            updateStatistics()
            queueManager.moveToNextPattern()
            when (state) {
                SkillState.FAILED_SKILL, SkillState.FINISHED -> {
                    finishSkillTest()
                }
                else -> playAndListenPattern()
            }
        }
    }

    override suspend fun init() {
        super.init()
        subscriptionManager.basicUi.sendTitle(ru.dorvatra.rhythmerr.R.string.skill_test_title)
        eventTracker.trackEvent(
            Category.ACTIVATION,
            PlacementTest.STARTED
        )
    }

    /**
     * The level is chosen from the skill still at the front of the queue: the failed skill, or the
     * last skill if every test was passed. The roadmap's current skill is always set to the match,
     * but its maximum is only ever raised.
     */
    private suspend fun finishSkillTest() {
        val roadmap = get<Roadmap>()
        val figure = queueManager.currentSkill.figure
        // Takes the first roadmap skill whose figures include this figure; later skills with the
        // same figure are ignored.
        val assignedSkill = roadmap.skillsList.firstOrNull {
            figure in it.figures
        }
        if (assignedSkill != null) {
            val humanIndex = with(Roadmap) { assignedSkill.humanIndex() }
            eventTracker.trackEvent(
                Category.ACTIVATION,
                PlacementTest.COMPLETED,
                EventProperties.properties(PlacementTest.ASSIGNED_LEVEL_PROPERTY to humanIndex)
            )
            roadmap.currentSkill = assignedSkill
            // Compares human indices, so a test result below the user's earlier maximum never
            // lowers it.
            if (with(Roadmap) { roadmap.maxAchievedSkill.humanIndex() } < humanIndex) {
                roadmap.maxAchievedSkill = assignedSkill
            }
        } else {
            // When no roadmap skill contains the figure, the roadmap is left unchanged, but the
            // finished prompt and state change still follow.
            eventTracker.trackError(
                "Placement test unable to find level for figure",
                properties = EventProperties.properties("figure" to figure.shortName())
            )
        }
        subscriptionManager.basicUi.userPrompt send ru.dorvatra.rhythmerr.R.string.skill_test_finished
        // Waits 2000 ms so the finished prompt stays visible before the game switches state.
        delay(2000)
        game.changeState(FinishedSkillTestState())
    }
}
