/*
 * Null-tolerant checks and index helpers for strings and lists, each also given a top-level form
 * that Java callers can use.
 */
package com.jalvetec.framework.utils.function

/**
 * Blank strings are not valid, and neither are empty or null collections.
 */
fun String?.isValid(): Boolean = !isNullOrBlank()

fun <T> Collection<T>?.isValid(): Boolean = !isNullOrEmpty()

/**
 * The extension and this top-level function would share one JVM signature in this file's class, so
 * JvmName tells them apart; the same holds for the other renamed forms.
 */
@JvmName("isValidString")
fun isValid(str: String?): Boolean = str.isValid()

@JvmName("isValidCollection")
fun <T> isValid(list: Collection<T>?): Boolean = list.isValid()

/**
 * The element at position, with position brought into the list's range (the list must not be
 * empty).
 */
fun <T> List<T>.getSafe(position: Int): T = this[position.coerceIn(0, lastIndex)]

/**
 * For example, with a list of size 3, position 7 gives element 2 and -4 gives element 0. An empty
 * list makes coerceIn throw.
 */
@JvmName("getSafeOf")
fun <T> getSafe(list: List<T>, position: Int): T = list.getSafe(position)

/**
 * The element at position, or null when there is none there.
 */
fun <T> List<T>?.getSafeNull(position: Int): T? = this?.getOrNull(position)

/**
 * The index of element, or 0 when the list does not hold it.
 */
fun <T> List<T>.indexOfSafe(element: T): Int = indexOf(element).coerceAtLeast(0)

/**
 * Returns -1 when no element matches, unlike indexOfSafe, which turns a miss into 0.
 */
fun <T> List<T>.findIndex(predicate: (T) -> Boolean): Int = indexOfFirst(predicate)

/**
 * An out-of-range position returns null and leaves the list unchanged.
 */
fun <T> MutableList<T>.removeAtSafe(position: Int): T? = if (position in indices) removeAt(position) else null

@JvmName("removeAtSafeOf")
fun <T> removeAtSafe(list: MutableList<T>, position: Int): T? = list.removeAtSafe(position)
