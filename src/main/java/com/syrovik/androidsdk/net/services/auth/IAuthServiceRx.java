/*
 * Reactive session contract whose Single emits the parsed SessionModel.
 */
package com.syrovik.androidsdk.net.services.auth;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.models.auth.SessionModel;

import io.reactivex.Single;

public interface IAuthServiceRx {

    @NonNull
    Single<SessionModel> getSession();

}
