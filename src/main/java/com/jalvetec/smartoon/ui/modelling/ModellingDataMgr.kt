/*
 * The file path is rebuilt on every access. modellingData re-reads and parses the JSON each time
 * it is read, and yields null when the file is missing or cannot be read or parsed.
 */
package com.jalvetec.smartoon.ui.modelling

import com.google.gson.Gson
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.smartoon.ui.modelling.data.ModellingModule
import java.io.File

/**
 * The user's character as last rendered or downloaded: modelling.json in the GIF folder.
 */
object ModellingDataMgr {

    private val modellingFile get() = File(StorageConstants.GIF + File.separator + "modelling.json")

    fun existModellingData() = modellingFile.exists()

    val modellingData: ModellingModule?
        get() {
            if (!existModellingData()) return null
            return try {
                Gson().fromJson(FileTools.getStringFromFile(modellingFile.path), ModellingModule::class.java)
            } catch (e: Exception) {
                null
            }
        }
}
