package com.jalvetec.smartoon.ui.mine

import com.meiqia.meiqiasdk.imageloader.MQImageLoader

/**
 * The image loader handed to the customer-service chat (Glide 4 based); the chat asks nothing of it yet.
 */
class MQGlideImageLoader4 : MQImageLoader()
