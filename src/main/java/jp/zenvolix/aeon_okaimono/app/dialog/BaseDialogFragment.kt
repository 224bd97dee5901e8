/*
 * Abstract parent for the app's dialogs; it adds no members to DialogFragment.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment : DialogFragment() {
}
