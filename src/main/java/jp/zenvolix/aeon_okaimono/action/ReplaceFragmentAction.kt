package jp.zenvolix.aeon_okaimono.action

import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment

/**
 * メイン画面の Fragment を置き換えるアクション。MainActivity.onReplaceFragmentAction が受け取る。
 *
 * forceReplace is needed to show a fragment of the class already on screen again, e.g. with other
 * arguments.
 */
class ReplaceFragmentAction(
    val fragment: BaseFragment,
    val addToBackStack: Boolean = true,
    val forceReplace: Boolean = false
)
