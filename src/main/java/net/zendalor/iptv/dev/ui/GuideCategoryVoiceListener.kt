/*
 * Feeds speech-recognition callbacks into the search state. Readiness sets listening on and clears
 * any error. Partial text updates the query as speech arrives, and a final result or an error
 * turns listening off. Final text replaces the query, moves the selection to the first result and
 * asks the results to take focus. An error or empty text sets a user message instead. Both final
 * paths pass focus back through requestGuideFocus.
 */
package net.zendalor.iptv.dev.ui

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

class GuideCategoryVoiceListener(
    private val searchListeningDelegate: MutableState<Boolean>,
    private val searchVoiceErrorDelegate: MutableState<String?>,
    private val guideFocusRequester: FocusRequester,
    private val guideOwnsInputDelegate: State<Boolean>,
    private val searchQueryDelegate: MutableState<String>,
    private val searchResultIndexDelegate: MutableIntState,
    private val searchAutoFocusResultsDelegate: MutableState<Boolean>,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        searchListeningDelegate.value = true
        searchVoiceErrorDelegate.value = null
    }
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}

    override fun onError(error: Int) {
        searchListeningDelegate.value = false
        searchVoiceErrorDelegate.value =
            when (error) {
                // No-match and timeout share the retry hint, missing permission gets its own
                // message, and every other code gets the generic text.
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                    "Didn't catch that. Try voice search again."
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    "Microphone permission is needed for voice search."
                else -> "Voice search couldn't hear that. Try again."
            }
        requestGuideFocus(guideFocusRequester, guideOwnsInputDelegate)
    }

    override fun onResults(results: Bundle?) {
        searchListeningDelegate.value = false
        // Takes the first, top-ranked candidate, trimmed. It is null when the bundle, the list or
        // the first entry is missing.
        val spoken = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
        // Null or whitespace-only text gets the same message as a no-match error and leaves the
        // query as it was.
        if (spoken.isNullOrBlank()) {
            searchVoiceErrorDelegate.value = "Didn't catch that. Try voice search again."
        } else {
            searchQueryDelegate.value = spoken
            // Index 0 puts the selection at the top of the results for the new query.
            searchResultIndexDelegate.intValue = 0
            searchAutoFocusResultsDelegate.value = true
            searchVoiceErrorDelegate.value = null
        }
        requestGuideFocus(guideFocusRequester, guideOwnsInputDelegate)
    }

    override fun onPartialResults(partialResults: Bundle?) {
        val partial = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        // A blank or missing partial keeps the earlier query text rather than clearing it.
        if (partial != null) searchQueryDelegate.value = partial
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}
}
