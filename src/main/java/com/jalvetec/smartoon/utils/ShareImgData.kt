/*
 * Declares a ShareData subtype that adds no members of its own.
 */
package com.jalvetec.smartoon.utils

class ShareImgData : ShareData()
