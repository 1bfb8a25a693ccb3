/*
 * Edits the connection settings kept in default shared preferences. onViewCreated fills the SSL
 * spinner from sslMap and loads the stored values into the form. Every field is saved back when
 * the button is pressed.
 */
package melvizo.opensstpclient

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

/**
 * Spinner positions double as keys because mapOf keeps insertion order, so position 3 shows
 * TLSv1.1 and a saved SSL value of 3 refers back to that entry.
 */
val sslMap =
    mapOf(0 to "DEFAULT", 1 to "SSLv3", 2 to "TLSv1", 3 to "TLSv1.1", 4 to "TLSv1.2")

class SettingFragment : Fragment() {
    val TAG = "SettingFragment"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val spinner = view.findViewById<Spinner>(R.id.spinner)
        // The adapter takes the map's values in order, so giving an entry a different key without
        // also reordering it would break the match between spinner position and key.
        val adapter = ArrayAdapter<String>(context!!, android.R.layout.simple_spinner_item, sslMap.values.toTypedArray())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(adapter)
        val button = view.findViewById<Button>(R.id.button)
        // Loading runs after the adapter is attached so that the stored SSL index selects an
        // existing item.
        loadPreferences(view)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                savePreferences(view)
                // The toast appears right after apply, before the disk write has finished.
                Toast.makeText(context, "The settings have been saved", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadPreferences(view: View) {
        val pm = PreferenceManager.getDefaultSharedPreferences(context)
        // Defaults apply only when a key is absent: port 6665, MRU and MTU 1500 as text matching
        // DEFAULT_MRU and DEFAULT_MTU, MSCHAPv2 checked and the other boxes unchecked.
        view.findViewById<EditText>(R.id.port).setText(pm.getString(PreferenceKey.PORT.value, "6665"))
        view.findViewById<EditText>(R.id.mru).setText(pm.getString(PreferenceKey.MRU.value, "1500"))
        view.findViewById<EditText>(R.id.mtu).setText(pm.getString(PreferenceKey.MTU.value, "1500"))
        view.findViewById<EditText>(R.id.prefix).setText(pm.getString(PreferenceKey.PREFIX.value, ""))
        view.findViewById<Spinner>(R.id.spinner).setSelection(pm.getInt(PreferenceKey.SSL.value, 0))
        view.findViewById<CheckBox>(R.id.pap).setChecked(pm.getBoolean(PreferenceKey.PAP.value, false))
        view.findViewById<CheckBox>(R.id.mschapv2).setChecked(pm.getBoolean(PreferenceKey.MSCHAPv2.value, true))
        view.findViewById<CheckBox>(R.id.hvIgnored).setChecked(pm.getBoolean(PreferenceKey.HV_IGNORED.value, false))
        view.findViewById<CheckBox>(R.id.decryptable).setChecked(pm.getBoolean(PreferenceKey.DECRYPTABLE.value, false))
    }

    private fun savePreferences(view: View) {
        // Every field is written from the current form, with MRU and MTU stored as the raw typed
        // text. apply commits to memory at once and writes to disk in the background.
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor
            .putString(PreferenceKey.PORT.value, view.findViewById<EditText>(R.id.port).getText().toString())
            .putString(PreferenceKey.MRU.value, view.findViewById<EditText>(R.id.mru).getText().toString())
            .putString(PreferenceKey.MTU.value, view.findViewById<EditText>(R.id.mtu).getText().toString())
            .putString(PreferenceKey.PREFIX.value, view.findViewById<EditText>(R.id.prefix).getText().toString())
            .putInt(PreferenceKey.SSL.value, view.findViewById<Spinner>(R.id.spinner).getSelectedItemPosition())
            .putBoolean(PreferenceKey.PAP.value, view.findViewById<CheckBox>(R.id.pap).isChecked())
            .putBoolean(PreferenceKey.MSCHAPv2.value, view.findViewById<CheckBox>(R.id.mschapv2).isChecked())
            .putBoolean(PreferenceKey.HV_IGNORED.value, view.findViewById<CheckBox>(R.id.hvIgnored).isChecked())
            .putBoolean(PreferenceKey.DECRYPTABLE.value, view.findViewById<CheckBox>(R.id.decryptable).isChecked())
            .apply()
    }


}
