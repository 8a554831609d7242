package net.zendalor.iptv.dev.ui

/** Dispatch stage in which a Back key event is seen. */
internal enum class HoldBackDispatchStage { PRE_IME, NORMAL }
