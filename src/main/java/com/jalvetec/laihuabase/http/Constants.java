/*
 * App-wide constants: a bitmap width derived from screen height, file, database and account names,
 * a password pattern, and base URLs per server environment, grouped by purpose into nested
 * interfaces.
 */
package com.jalvetec.laihuabase.http;

import com.jalvetec.framework.utils.ViewUtils;

public interface Constants {

    /**
     * Computed once, when the interface is first initialized, as half the screen height in integer
     * division; for example, a 1920-pixel screen height gives 960.
     */
    int HAND_BITMAP_WIDTH = ViewUtils.INSTANCE.getScreenHeight() / 2;

    String APK_NAME = "jalvetec.apk";

    String DATABASE_NAME = "jalvetec_db";

    /**
     * Only the end of the input is anchored, so find() also matches a longer string ending in 6 to
     * 16 digits; with String.matches, the whole input must be those digits.
     */
    String REGEX_PASSWD_SIMPLE = "\\d{6,16}$";

    String WECHAT_OFFICIAL_ACCOUNTS = "sample_official";

    String EMAIL_ADDRESS = "user@mail.example";

    String EXPIRE_TIME = "lhExpireTime";

    String FILEPROVIDER_AUTHORITIES = "com.jalvetec.smartoon.android7.fileprovider";

    /**
     * The dev address ends with a slash, but the other API addresses do not.
     */
    interface SERVER_URL {
        String MOCK_URL = "http://y-api.example/mock/32";
        String RELEASE_URL = "https://foreign.example";
        String QA_URL = "https://test-api.foreign.example";
        String DEV_URL = "http://192.168.1.9:3000/";
    }

    interface FEEDBACK_URL {
        String FEEDBACK_SUFFIX = "/app/feedback";
        String RELEASE_DOMAIN = "https://www.site.example";
        String QA_DOMAIN = "https://h5-test.foreign.example";
    }

    interface LESSON_COLLEGE_URL {
        String RELEASE_DOMAIN = "https://www.site.example";
        String QA_DOMAIN = "https://passports.example";
    }

    /**
     * The QA and dev competition URLs are the same address.
     */
    interface COMPETITION_URL {
        String QA_URL = "https://passports.example/app/2019ny/main";
        String RELEASE_URL = "https://www.site.example/app/2019ny/main";
        String DEV_URL = "https://passports.example/app/2019ny/main";
    }

    interface RESOURCE_URL {
        String RELEASE_RESOURCE_URL = "https://resources.example/";
        String QA_RESOURCE_URL = "https://resources.example/";
    }

    interface SHARE_URL {
        String DEV_URL = "http://192.168.1.9:3000";
        String QA_URL = "https://h5-test.foreign.example";
        String RELEASE_URL = "https://share.example";
    }
}
