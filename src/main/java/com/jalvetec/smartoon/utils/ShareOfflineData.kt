/*
 * A ShareData subtype adding only an actId string, empty by default.
 */
package com.jalvetec.smartoon.utils

class ShareOfflineData : ShareData() {

    var actId: String = ""
}
