package com.belromex.stubs;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Stand-in for the Google sign-in service behind play-services-auth's sign-in screen, which cannot
 * be reached here: signIn keeps a signed-in account with the scopes the user granted, where
 * play-services-auth 20.7.0 keeps it after a real sign-in (so GoogleSignIn.getLastSignedInAccount
 * and hasPermissions see it); signOut forgets it. The sign-in screen's result is delivered to the
 * activity by whoever plays the device.
 */
public final class SignInServiceStandIn {
    private SignInServiceStandIn() {
    }

    public static void signIn(Context context, String email, Scope... granted) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa(null, null, email, null, null, null, null,
                Long.MAX_VALUE / 2000, email, new HashSet<>(Arrays.asList(granted)));
        zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
    }

    public static void signOut(Context context) {
        zbn.zbc(context).zbd();
    }
}
