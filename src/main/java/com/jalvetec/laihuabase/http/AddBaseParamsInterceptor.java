/*
 * OkHttp interceptor that adds base headers to every outgoing request before sending it on. It
 * attaches the stored cookie string when one exists, replaces any existing user agent with the
 * app's Android user agent, and adds an app version header.
 */
package com.jalvetec.laihuabase.http;

import com.jalvetec.framework.utils.AppUtils;
import com.jalvetec.framework.utils.FkConstants;
import com.jalvetec.framework.utils.LhStringUtils;
import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddBaseParamsInterceptor implements Interceptor {

    private static final String TAG = "AddParams";

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Building from a copy leaves the original request unchanged while headers are edited.
        Request.Builder builder = chain.request().newBuilder();
        // cookie
        String cookieStr = AccountUtils.INSTANCE.getCookieString();
        // Requests go out with no cookie header when the stored cookie string is blank.
        if(!LhStringUtils.INSTANCE.isBlank(cookieStr)) {
            Logger.t(TAG).d("cookie added");
            builder.addHeader(FkConstants.INSTANCE.getCOOKIE(), cookieStr);
        }
        // ua
        builder.removeHeader(FkConstants.INSTANCE.getUSER_AGENT())
               .addHeader(FkConstants.INSTANCE.getUSER_AGENT(), FkConstants.INSTANCE.getANDROID_USER_AGENT())
               .addHeader(FkConstants.INSTANCE.getAPP_VERSION(), AppUtils.Companion.getAppVersionName());
        // Only the rebuilt request reaches the rest of the chain.
        return chain.proceed(builder.build());
    }
}
