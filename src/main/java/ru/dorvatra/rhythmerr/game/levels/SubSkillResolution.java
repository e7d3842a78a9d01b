/*
 * Two outcomes a sub-skill can be resolved with: EASY_DONE or DONE.
 */
package ru.dorvatra.rhythmerr.game.levels;

public enum SubSkillResolution {
    EASY_DONE ,
    DONE
}
