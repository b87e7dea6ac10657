// Stand-in for com.nbsp:materialfilepicker (not served): only the builder members this app calls.
package com.nbsp.materialfilepicker

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import java.util.regex.Pattern

class MaterialFilePicker {
    private var fragment: Fragment? = null
    private var requestCode = 0
    private val extras = Bundle()

    fun withSupportFragment(fragment: Fragment) = apply { this.fragment = fragment }

    fun withCloseMenu(closeable: Boolean) = apply { extras.putBoolean(FilePickerActivity.ARG_CLOSEABLE, closeable) }

    fun withFilter(pattern: Pattern) = apply { extras.putSerializable(FilePickerActivity.ARG_FILTER, pattern) }

    fun withFilterDirectories(directoriesFilter: Boolean) = apply { extras.putBoolean(FilePickerActivity.ARG_FILTER_DIRECTORIES, directoriesFilter) }

    fun withTitle(title: String) = apply { extras.putString(FilePickerActivity.ARG_TITLE, title) }

    fun withRequestCode(requestCode: Int) = apply { this.requestCode = requestCode }

    /** Opens FilePickerActivity; the picked path comes back as FilePickerActivity.RESULT_FILE_PATH. */
    fun start() {
        val f = checkNotNull(fragment) { "withSupportFragment must be called before start" }
        @Suppress("DEPRECATION")
        f.startActivityForResult(Intent(f.requireContext(), FilePickerActivity::class.java).putExtras(extras), requestCode)
    }
}
