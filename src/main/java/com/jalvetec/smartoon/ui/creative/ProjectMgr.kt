package com.jalvetec.smartoon.ui.creative

import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.utils.TemplateTools

/**
 * How a project is being saved: a draft the user asks for, or the editor's auto save (whose cover
 * is kept apart, as auto.jpeg).
 */
enum class ProjectStateEnum {
    DRAFTING,
    AUTO_SAVING
}

/**
 * Writes the project's template JSON and a cover of its first scene under its work folder, and
 * returns the local draft for it (id = the project's id), or null when the JSON cannot be written.
 */
fun generate(model: TemplateModel, state: ProjectStateEnum): DraftEntity? {
    val jsonPath = StorageConstants.getWorkDataPath(model.id) + "template.json"
    if (!FileTools.saveToFile(SceneEntitySetMgr.mGson.toJson(model, TemplateModel::class.java), jsonPath)) return null
    val coverPath = StorageConstants.getWorkDraftCoverPath(model.id, state == ProjectStateEnum.AUTO_SAVING)
    model.scenes.firstOrNull()?.let { TemplateTools.createSceneDraftCover(model.resolution, it) }?.let {
        FileTools.saveToFile(it, coverPath)
    }
    val now = System.currentTimeMillis()
    return DraftEntity(model.id, model.title, jsonPath, coverPath, model.id,
            SceneEntitySetMgr.styleId, SceneEntitySetMgr.isFromTemplate, now, now)
}

/**
 * The local drafts, kept by greenDAO.
 */
object ProjectMgr {

    fun insertOrUpdate(draft: DraftEntity): Boolean {
        DaoManager.instance.session.draftEntityDao.insertOrReplace(draft)
        return true
    }
}
