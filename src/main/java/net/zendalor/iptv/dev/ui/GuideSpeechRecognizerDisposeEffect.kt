/*
 * Disposable-effect result that destroys the speech recognizer on dispose; with a null recognizer
 * dispose does nothing.
 */
package net.zendalor.iptv.dev.ui

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult

class GuideSpeechRecognizerDisposeEffect(
    val speechRecognizer: SpeechRecognizer?
) : DisposableEffectResult {
    override fun dispose() {
        speechRecognizer?.destroy()
    }
}
