/*
 * Builds the page-error dialog from an ErrorType carried by name in the fragment arguments.
 * newInstance stores the name, and onCreateDialog reads it back with valueOf to pick the title,
 * message and button. The broadcast goes through LocalBroadcastManager, so only receivers
 * registered with that local manager hear it. A fragment created without newInstance has no
 * argument and fails in onCreateDialog.
 */
package com.telviro.android.frapapa

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The AlertDialog of a page error. Its one button sends the broadcast that MainActivity acts on,
 * and App.instance.dialogIsShowing stays true while it shows.
 */
class ErrorFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when there are no arguments. The !! throws when the name is
        // absent, and valueOf throws when the name is not an ErrorType constant.
        val type = ErrorType.valueOf(requireArguments().getString(ARG_TYPE)!!)
        val builder = AlertDialog.Builder(requireContext())
        when (type) {
            ErrorType.Connection -> builder.setTitle("Connection error")
                .setMessage("The page could not be loaded. Check your internet connection and try again.")
                .setPositiveButton("Retry") { _, _ -> send(MainActivity.REFRESH_PAGE) }
            ErrorType.Jurisdiction -> builder.setTitle("Jurisdiction")
                .setMessage("This service is not available in your jurisdiction.")
                .setPositiveButton("Go back") { _, _ -> send(MainActivity.BACK_TO_SAFETY) }
        }
        App.instance.dialogIsShowing = true
        return builder.create()
    }

    private fun send(action: String) {
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent(action))
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        App.instance.dialogIsShowing = false
    }

    companion object {
        private const val ARG_TYPE = "type"

        fun newInstance(type: ErrorType): ErrorFragment {
            return ErrorFragment().apply {
                arguments = Bundle().apply { putString(ARG_TYPE, type.name) }
            }
        }
    }
}
