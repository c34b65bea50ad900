package ev.mana.lumetour.android.data

/**
 * An error response from the play API. Carries the raw HTTP status so the caller can tell failure
 * kinds apart; the message holds the start of the response body.
 */
class PlayHttpException(val status: Int, body: String) :
    RuntimeException("lumetour-play $status: ${body.take(160)}")
