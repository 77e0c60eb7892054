package ru.pelvonor.findclone.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

class PermissionHelper(private val activity: Activity) {

    /**
     * True when every permission is held; otherwise asks for the missing ones with requestCode,
     * and the answer comes to the activity's onRequestPermissionsResult.
     */
    fun checkPermissions(permissions: Array<String>, requestCode: Int): Boolean {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return true
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        return false
    }
}
