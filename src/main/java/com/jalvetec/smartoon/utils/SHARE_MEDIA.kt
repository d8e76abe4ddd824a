/*
 * Share targets; the poster's download icon is mapped to MORE.
 */
package com.jalvetec.smartoon.utils

enum class SHARE_MEDIA {
    MESSAGE,
    FACEBOOK,
    TWITTER,
    EMAIL,
    COPY_LINK,
    MORE;
}
