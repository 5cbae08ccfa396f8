/*
 * Deletes SharedPreferences XML files straight from the shared_prefs folder beside the files
 * directory. It removes either every file or those whose path contains "/<name>.xml" for a listed
 * name, ignoring case.
 */
package com.evnetia.oynakazan.presentation.util

import android.content.Context

import java.io.File

fun clearAllPrefs(context: Context) {
    val dataDirPath = context.filesDir.parentFile.absolutePath
    val prefsDir = File(dataDirPath + File.separator + "shared_prefs")
    // listFiles gives null if the folder is missing, so nothing is deleted.
    val prefsFiles = prefsDir.listFiles()
    prefsFiles?.forEach { file ->
        file.deleteFile()
    }
}

fun clearPrefs(context: Context, names: List<String>) {
    if(names.isEmpty()) return
    val dataDirPath = context.filesDir.parentFile.absolutePath
    val prefsDir = File(dataDirPath + File.separator + "shared_prefs")
    val prefsFiles = prefsDir.listFiles()
    prefsFiles?.forEach { file ->
        val matchedFileNames = mutableListOf<String>()
        names.forEach { fileName ->
            if(file.absolutePath.contains("/$fileName.xml", true)) {
                matchedFileNames.add(fileName)
            }
        }
        if(matchedFileNames.take(1).isNotEmpty()) {
            file.deleteFile()
        }
    }
}
