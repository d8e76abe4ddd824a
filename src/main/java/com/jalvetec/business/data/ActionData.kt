package com.jalvetec.business.data

import java.io.Serializable

/**
 * One entry of a template's action list; the app only carries it along with the template.
 */
class ActionData : Serializable
