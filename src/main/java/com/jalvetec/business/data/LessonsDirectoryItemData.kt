/*
 * Describes one flattened directory row. Going by its type, chapterData or lessonData holds the
 * content. isSelected is the only mutable field.
 */
package com.jalvetec.business.data

/**
 * A row of the lesson directory: type 0 is a chapter, type 1 a lesson of that chapter; order counts
 * from 1 within its level.
 */
data class LessonsDirectoryItemData(
    val type: Int,
    val order: Int,
    val chapterData: LessonsDirectoryChapterData?,
    val lessonData: LessonsDirectoryLessonData?
) {
    var isSelected: Boolean = false
}
