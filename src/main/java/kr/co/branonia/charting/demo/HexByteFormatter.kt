package kr.co.branonia.charting.demo

internal object HexByteFormatter : (Byte) -> CharSequence {
    /**
     * Masking stops sign extension, so byte -1 becomes "ff", not "ffffffff".
     */
    override fun invoke(value: Byte): CharSequence = String.format("%02x", value.toInt() and 0xff)
}
