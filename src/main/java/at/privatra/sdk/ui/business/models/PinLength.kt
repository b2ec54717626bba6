/*
 * Models PIN length as a sealed type, with singletons for 4 and 6 digits and a data-class
 * fallback.
 */
package at.privatra.sdk.ui.business.models

sealed class PinLength(val length: Int) {
    object Pin4 : PinLength(4)
    object Pin6 : PinLength(6)
    data class Other(val pinLength: Int) : PinLength(pinLength)

    companion object {
        /**
         * Maps 4 to Pin4 and 6 to Pin6, while any other value, such as 5 or 0, becomes Other with
         * that value.
         */
        fun initialize(pinLength: Int): PinLength {
            return when (pinLength) {
                4 -> Pin4
                6 -> Pin6
                else -> Other(pinLength)
            }
        }
    }
}
