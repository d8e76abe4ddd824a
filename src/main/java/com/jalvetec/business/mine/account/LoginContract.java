/*
 * Offers two login paths: login() takes no arguments, while the overload receives a map of values
 * and a platform name.
 */
package com.jalvetec.business.mine.account;

import com.jalvetec.laihuabase.mvp.IBasePresenter;
import com.jalvetec.laihuabase.mvp.IBaseView;

import java.util.Map;

/**
 * Contract between the login screen and its presenter. Written in Java, so that the presenter may read
 * the view's getters as properties (view.channelName) while the screen overrides them as functions.
 */
public interface LoginContract {
    interface Presenter extends IBasePresenter {
        void login();

        void login(Map<String, String> data, String platfromName);
    }

    interface LoginView extends IBaseView {
        /**
         * The view supplies the input through getters rather than pushing values to the presenter.
         */
        String getAccount();

        String getPassword();

        String getChannelName();

        void loginSuccess();

        void loginFailure();

        void showLoading();
    }
}
