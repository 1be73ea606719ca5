/*
 * Formats seconds as zero-padded minutes and seconds, e.g. 125.7 gives "02:05".
 */
package gsdk.impl.gamevideoplayer.nativeplayer

internal object TimeFormatter {
    @JvmStatic
    fun formatTime(time: Double): String {
        val minutes = String.format("%02d", (time / 60.0).toInt())
        val seconds = String.format("%02d", (time % 60.0).toInt())
        return "$minutes:$seconds"
    }
}
