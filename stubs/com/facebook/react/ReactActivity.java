package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * Stand-in for React Native's ReactActivity: starts the host stand-in (ReactInstanceManager) with the
 * activity's packages, makes itself the current activity when resumed and forwards its activity results.
 * No JS engine and no root view: whoever plays the JS side calls the host.
 */
public abstract class ReactActivity extends AppCompatActivity {
    private ReactInstanceManager reactInstanceManager;

    /** The packages whose native modules the host creates. */
    protected abstract List<ReactPackage> getPackages();

    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactInstanceManager = new ReactInstanceManager(getApplicationContext(), getPackages());
    }

    /**
     * No onPause forwarding here, unlike React Native's ReactActivity, so the host never pauses.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reactInstanceManager.onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        reactInstanceManager.onHostDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
    }
}
