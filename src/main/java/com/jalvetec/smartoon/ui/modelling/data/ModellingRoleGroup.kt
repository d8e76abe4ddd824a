/*
 * One ModellingRole per sex. Each role holds one list of choices per ModellingPartType, named by
 * its partName; for example, the eye part draws from eye.
 */
package com.jalvetec.smartoon.ui.modelling.data

/**
 * The parts offered for each sex, as assets/modelling/modelling.json lists them.
 */
class ModellingRoleGroup(val male: ModellingRole, val female: ModellingRole)

class ModellingRole(
    val hair: List<ModellingPartData>,
    val body: List<ModellingPartData>,
    val face: List<ModellingPartData>,
    val eyebrow: List<ModellingPartData>,
    val eye: List<ModellingPartData>,
    val nose: List<ModellingPartData>,
    val mouth: List<ModellingPartData>,
    val glasses: List<ModellingPartData>,
    val clothes: List<ModellingPartData>,
    val trousers: List<ModellingPartData>,
    val shoes: List<ModellingPartData>
)
