// Stand-in for com.nbsp:materialfilepicker's picker screen (not served): lists the matching files under external storage.
package com.nbsp.materialfilepicker.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.File
import java.util.regex.Pattern

/** Lists every file under external storage whose name matches the filter; a tap returns its path. */
class FilePickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(ARG_TITLE) ?: "Choose a file"
        actionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra(ARG_CLOSEABLE, false))
        @Suppress("DEPRECATION")
        val filter = intent.getSerializableExtra(ARG_FILTER) as? Pattern
        val filterDirs = intent.getBooleanExtra(ARG_FILTER_DIRECTORIES, false)
        val root = Environment.getExternalStorageDirectory()
        val matches = { f: File -> filter == null || filter.matcher(f.name).matches() }
        val files = root.walk()
            .onEnter { dir -> dir == root || !filterDirs || matches(dir) }
            .filter { it.isFile && matches(it) }
            .sortedBy { it.absolutePath }
            .toList()
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, files.map { it.toRelativeString(root) })
            setOnItemClickListener { _, _, i, _ ->
                setResult(RESULT_OK, Intent().putExtra(RESULT_FILE_PATH, files[i].absolutePath))
                finish()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        finish()
        return true
    }

    companion object {
        const val RESULT_FILE_PATH = "result_file_path"
        internal const val ARG_FILTER = "arg_filter"
        internal const val ARG_FILTER_DIRECTORIES = "arg_filter_directories"
        internal const val ARG_CLOSEABLE = "arg_closeable"
        internal const val ARG_TITLE = "arg_title"
    }
}
