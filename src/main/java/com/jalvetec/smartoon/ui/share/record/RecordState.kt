package com.jalvetec.smartoon.ui.share.record

/**
 * Recording stages; comments give each stage in the original language.
 */
enum class RecordState {
    INIT,               // 初始化
    PREPARE,            //  录音准备
    RECORDING,          // 录音中
    PAUSE,              //  录音暂停
    COMPLETE            //  录音完成
}
