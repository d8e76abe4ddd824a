/*
 * Pairs a nullable lesson directory item with a play flag that defaults to true.
 */
package com.jalvetec.smartoon.ui.college

import com.jalvetec.business.data.LessonsDirectoryItemData

class PlayLessonEvent( val data: LessonsDirectoryItemData?, val play: Boolean = true)
