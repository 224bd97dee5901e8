/*
 * Blocking dialog that sends the user to the app's store page. The update button opens the store
 * and then dismisses the dialog. Every dismissal, whatever its cause, posts ActionDismiss on the
 * shared bus, so a subscriber can react to it.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.BusHolder

/**
 * アプリのバージョンアップが必要な場合のダイアログ。ストアを開くボタンだけを持ち、閉じると
 * ActionDismiss を通知する。
 */
class NeedAppVersionUpDialog : BaseDialogFragment() {

    /**
     * Carries no data, so subscribers tell the event apart by its type alone.
     */
    class ActionDismiss

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.VersionBackgroundDialog)

        // Back and outside touches do not close it; only the update button does.
        setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_need_app_version_up, container, false)

        view.findViewById<View>(R.id.button_update).setOnClickListener {
            showStoreApp()

            // Dismissed even when the store did not open, so every tap still ends in
            // ActionDismiss.
            dismiss()
        }

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        BusHolder.get().post(ActionDismiss())
    }

    private fun showStoreApp() {
        // With no attached activity there is no package manager to resolve the intent against, so
        // nothing opens.
        val activity = activity ?: return

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=jp.zenvolix.aeon_okaimono")
        intent.setPackage("com.android.vending")
        // Without a store app that can take the intent, nothing opens, but the dialog is still
        // dismissed.
        if (intent.resolveActivity(activity.packageManager) != null) {
            startActivity(intent)
        }
    }
}
