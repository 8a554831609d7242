/*
 * Describes an offered update; validated() throws IllegalArgumentException at the first failed
 * rule, else returns this same instance for chaining.
 */
package net.zendalor.iptv.dev.update

data class UpdateRelease(
    val packageName: String,
    val version: String,
    val code: Long,
    val url: String,
    val hash: String,
    val notes: String = "No release notes were supplied.",
) {
    fun validated(): UpdateRelease {
        // The range keeps code within Int: 0, negatives and 2147483648 all fail.
        require(code in 1..Int.MAX_VALUE.toLong() && VERSION_NAME.matches(version)) { "Invalid update version." }
        require(packageName == UPDATE_PACKAGE && url == expectedApkUrl(version, code)) {
            "Unexpected update source or package."
        }
        // Exactly 64 hex characters are required, in either case.
        require(hash.matches(Regex("[a-fA-F0-9]{64}"))) { "Missing or invalid update SHA-256." }
        require(notes.length <= 8000) { "Release notes are too large." }
        return this
    }

    fun newerThan(installed: Long) = code > installed
}
