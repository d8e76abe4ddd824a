/*
 * Each subclass tags the chosen material with the panel it came from. Receivers can then pick
 * events by class while reading the same data field.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

/** A material chosen in the editor's element panels, posted for the editor to add it. */
open class BaseElementEvent(val data: TemplateData)

/**
 * Subclasses add nothing and differ only in type. None of them are data classes, so equality is by
 * identity.
 */
class BackgroundEvent(data: TemplateData) : BaseElementEvent(data)

class PersonEvent(data: TemplateData) : BaseElementEvent(data)

class PropEvent(data: TemplateData) : BaseElementEvent(data)

class ShapeEvent(data: TemplateData) : BaseElementEvent(data)

class ArtTextEvent(data: TemplateData) : BaseElementEvent(data)

class PhotoFrameEvent(data: TemplateData) : BaseElementEvent(data)

class GifEvent(data: TemplateData) : BaseElementEvent(data)

class PictureEvent(data: TemplateData) : BaseElementEvent(data)

class ModellingEvent(data: TemplateData) : BaseElementEvent(data)
