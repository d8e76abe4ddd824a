/*
 * Declares an empty class with no members, fields or constructor parameters.
 */
package com.jalvetec.smartoon.utils

class VideoActivityHelper
