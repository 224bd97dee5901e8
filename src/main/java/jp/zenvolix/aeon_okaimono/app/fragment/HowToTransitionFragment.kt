/*
 * Shows a fixed explanation screen inflated from a layout. Its only wiring is the menu button,
 * which posts MainActivity.DrawerMenuAction.OPEN on the shared bus and does not open the drawer
 * itself.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.util.BusHolder

/**
 * 機種変更時の引き継ぎ方法を説明する画面。説明文はレイアウトに記載している。
 */
class HowToTransitionFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_how_to_transition, container, false)

        view.findViewById<View>(R.id.button_menu).setOnClickListener {
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }

        return view
    }
}
