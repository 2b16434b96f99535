/*
 * Refills the unit spinner to match the measurement category picked in another spinner. Position 0
 * gives pressure units, position 1 gives temperature units, and any other position gives power
 * units.
 */
package com.lanrania.module_custom.ui.activity

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

class UnitSelectedListener(
    private val unitSpinner: Spinner,
    private val activity: RepairToolActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val options = when (position) {
            0 -> listOf("MPa", "bar", "psi")
            1 -> listOf("℃", "℉")
            else -> listOf("W", "kW", "匹")
        }
        // A fresh adapter is built on every pick, using the activity as context, so the unit list
        // never keeps entries from the previous category.
        val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, options)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        unitSpinner.adapter = adapter
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
