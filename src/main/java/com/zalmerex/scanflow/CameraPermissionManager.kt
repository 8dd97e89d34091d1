/*
 * Wraps the camera-permission request around an ActivityResultCaller. The caller registers the
 * request in the constructor. checkPermissionGrantedAndRequestIfNeeded launches the system prompt
 * only when the permission is missing. The callback answers a refusal with a dialog whose positive
 * button opens the app's details settings screen. A grant runs nothing, so it shows up only when
 * isPermissionGranted is read again.
 */
package com.zalmerex.scanflow

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalmerex.R

/**
 * Checks the camera permission and asks for it. Create it while the activity or fragment is
 * being constructed, since the permission request is registered then. A refusal shows a dialog
 * that leads to the app's settings.
 */
class CameraPermissionManager(private val caller: ActivityResultCaller) {

    /**
     * Read on each use rather than stored, since a fragment may not have a context yet at
     * construction. requireContext throws if the fragment is not attached, and a caller that is
     * neither a Fragment nor a Context fails the cast.
     */
    private val context: Context
        get() = if (caller is Fragment) caller.requireContext() else caller as Context

    /**
     * registerForActivityResult must run before the caller reaches STARTED, which is why this is a
     * field set up during construction.
     */
    private val requestPermission =
        caller.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) showPermissionDeniedDialog()
        }

    /**
     * Checked afresh each time, so it reflects a grant made from the settings screen.
     */
    val isPermissionGranted: Boolean
        get() = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun checkPermissionGrantedAndRequestIfNeeded() {
        // When the permission is already held, nothing is launched and the callback never runs.
        if (!isPermissionGranted) {
            requestPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun showPermissionDeniedDialog() {
        // Captured once so the settings button's lambda starts the activity from the same context
        // the dialog was built with.
        val context = context
        MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_App_MaterialAlertDialog)
            .setTitle(R.string.gssdk_camera_permission_denied_title)
            .setMessage(R.string.gssdk_camera_permission_denied_message)
            .setPositiveButton(R.string.gssdk_settings) { _, _ ->
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                )
            }
            .setNegativeButton(R.string.gssdk_action_cancel, null)
            .show()
    }
}
