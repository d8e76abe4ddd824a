// Stand-in for the Meiqia SDK's com.meiqia.meiqiasdk.imageloader.MQImage (not served by any registry): holds the
// image loader the app sets.
package com.meiqia.meiqiasdk.imageloader;

public class MQImage {
    private static MQImageLoader sImageLoader;

    public static void setImageLoader(MQImageLoader imageLoader) {
        sImageLoader = imageLoader;
    }
}
