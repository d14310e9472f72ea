/*
 * Five rating states; of maps 0 to 4 onto Sad through Amazing, and any other input, such as -1 or
 * 5, falls back to Neutral.
 */
package dev.aldalin.smileyrating

sealed class SmileyState {
    object Sad : SmileyState()
    object Neutral : SmileyState()
    object Okay : SmileyState()
    object Happy : SmileyState()
    object Amazing : SmileyState()

    companion object {
        fun of(value: Int): SmileyState = when (value) {
            0 -> Sad
            1 -> Neutral
            2 -> Okay
            3 -> Happy
            4 -> Amazing
            else -> Neutral
        }
    }
}
