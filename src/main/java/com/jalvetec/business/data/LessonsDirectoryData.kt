/*
 * Nests a lesson's directory as chapters that hold lessons.
 */
package com.jalvetec.business.data

/**
 * A lesson's table of contents: chapters, each with its lessons.
 */
data class LessonsDirectoryData(val lessonDirectory: List<LessonsDirectoryChapterData>)

/**
 * Both name and the chapter's lesson list keep the order the data gave.
 */
data class LessonsDirectoryChapterData(val name: String?, val lesson: List<LessonsDirectoryLessonData>)

/**
 * isFree is 1 for a lesson anyone may watch.
 */
data class LessonsDirectoryLessonData(val id: String, val name: String?, val isFree: Int)
