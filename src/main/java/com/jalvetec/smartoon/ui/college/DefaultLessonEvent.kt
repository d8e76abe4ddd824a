/*
 * Wraps a nullable lesson directory item in a single-field holder class.
 */
package com.jalvetec.smartoon.ui.college

import com.jalvetec.business.data.LessonsDirectoryItemData

class DefaultLessonEvent(val data: LessonsDirectoryItemData?)
