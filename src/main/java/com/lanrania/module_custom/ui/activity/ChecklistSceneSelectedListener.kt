/*
 * Rebuilds the activity's checklist each time a scene is picked in the spinner, passing along the
 * container and spinner it was created with; clearing the selection does nothing.
 */
package com.lanrania.module_custom.ui.activity

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner

class ChecklistSceneSelectedListener(
    private val container: LinearLayout,
    private val activity: RepairToolActivity,
    private val sceneSpinner: Spinner,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.refreshChecklist(container, sceneSpinner)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
