// Stand-in for the Meiqia SDK's com.meiqia.meiqiasdk.imageloader.MQImageLoader (not served by any registry): the
// type an app's image loader extends; the stand-in chat screen shows no images, so it asks nothing of it.
package com.meiqia.meiqiasdk.imageloader;

public abstract class MQImageLoader {
}
