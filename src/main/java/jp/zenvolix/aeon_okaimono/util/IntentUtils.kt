/*
 * Builds a mail-compose intent for member registration, with the subject and body taken from
 * string resources and the formatted app ID and PIN inserted into the body.
 */
package jp.zenvolix.aeon_okaimono.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import jp.zenvolix.aeon_okaimono.R

class IntentUtils {

    companion object {
        fun createMemberInfoMailToIntent(context: Context, formattedAppId: String, pinCode: String): Intent {
            val subject = context.getString(R.string.mail_subject_register)
            val message = context.getString(R.string.mail_message_register, formattedAppId, pinCode)
            // ACTION_SENDTO with a bare mailto URI lets only email apps handle the intent, and the
            // user fills in the recipient.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, message)
            return intent
        }
    }
}
