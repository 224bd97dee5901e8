/*
 * Screens with a slide-out menu inherit from this: after creation it puts a DrawerMenuFragment in
 * the drawer container, and openDrawerMenu slides the drawer open from the left.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.os.Bundle
import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.fragment.DrawerMenuFragment

abstract class DrawerMenuActivity : BaseActivity() {

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onPostCreate runs after the subclass's onCreate, so its setContentView has already added
        // the container.
        initDrawerMenu()
    }

    protected fun initDrawerMenu() {
        supportFragmentManager.beginTransaction().run {
            // replace removes any fragment already in the container, so a recreated activity still
            // shows a single menu.
            replace(R.id.layout_drawer_container, DrawerMenuFragment())
            commit()
        }
    }

    protected fun openDrawerMenu() {
        // The lookup is nullable, so this does nothing when the layout has no layout_drawer.
        findViewById<DrawerLayout?>(R.id.layout_drawer)?.openDrawer(Gravity.LEFT, true)
    }
}
