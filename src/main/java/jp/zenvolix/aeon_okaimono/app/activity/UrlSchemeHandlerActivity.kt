/*
 * Receives deep-link launches and saves a supported URI to default shared preferences under
 * "urlScheme". It then always restarts the app through SplashActivity and finishes itself, showing
 * a loading layer meanwhile.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceManager

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.UrlSchemeManager

/**
 * URL Scheme ハンドリング用Activity
 */
class UrlSchemeHandlerActivity : BaseActivity() {

    /**
     * @inheritdoc
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.include_loading_layer)
        findViewById<View>(R.id.layout_loading).visibility = View.VISIBLE
        if (intent.action == Intent.ACTION_VIEW) {
            intent.data?.let { uri ->
                // 対応しているスキームかチェック
                UrlSchemeManager().matches(uri)?.let {
                    // Only URIs for which UrlSchemeManager.matches returns non-null are stored;
                    // apply writes asynchronously and replaces any earlier value.
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .also {
                                it.putString("urlScheme", uri.toString())
                            }
                            .apply()
                }
            }
        }
        val intentMain = Intent(this, SplashActivity::class.java).also {
            it.action = Intent.ACTION_MAIN
            it.addCategory(Intent.CATEGORY_LAUNCHER)
            // NEW_TASK with RESET_TASK_IF_NEEDED opens the splash in the app's own task, as a
            // launcher tap would, instead of stacking it on the calling app.
            it.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            .or(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            )
        }
        startActivity(intentMain)
        finish()
    }
}
