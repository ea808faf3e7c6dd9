package kr.co.branonia.charting.demo

internal data class SafeAreaEdges(val left: Int, val top: Int, val right: Int, val bottom: Int)
