package jp.zenvolix.aeon_okaimono.app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.zenvolix.aeon_okaimono.R

/**
 * 通信中に表示するプログレスダイアログ。
 *
 * Shown and dismissed by tag from BaseActivity and BaseFragment; it cannot be closed by the user.
 */
class ProgressDialog : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.CustomBackgroundDialog)

        // Back and outside touches do not close it; only dismissProgressDialog does.
        setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_progress, container, false)
    }
}
