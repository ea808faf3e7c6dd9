package kr.co.branonia.charting.demo

internal data class SafeAreaLayout(val padding: SafeAreaEdges, val remainingSystemGestures: SafeAreaEdges)
