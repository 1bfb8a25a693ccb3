/*
 * Shows HomeFragment at launch. Its one menu item replaces it with SettingFragment on the back
 * stack.
 */
package melvizo.opensstpclient

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.Menu
import android.view.MenuItem

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // once.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(android.R.id.content, HomeFragment()).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add("Settings")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingFragment()).addToBackStack(null).commit()
        return true
    }
}
