package ev.mana.lumetour.android.data

/**
 * An error response from the lumetour authoring API. Carries the raw HTTP status so the caller
 * can tell failure kinds apart; the message holds the start of the response body.
 */
class AuthoringHttpException(val status: Int, body: String) :
    RuntimeException("lumetour-api $status: ${body.take(160)}")
