package com.belromex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** Registers the step app's native module with the React Native host. */
public class StepCountingPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Called per React context. The module keeps that context for GoogleFitStepCounting.
        return Collections.singletonList(new StepCountingModule(reactContext));
    }
}
