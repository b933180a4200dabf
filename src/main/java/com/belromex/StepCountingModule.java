package com.belromex;

import com.belromex.nativeService.HeartRateIsHasPermission;
import com.belromex.nativeService.StepCounter;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * The step app's native module (NativeModules.StepCounting in JS): the step counter and the
 * permission checks.
 */
public class StepCountingModule extends ReactContextBaseJavaModule {

    public StepCountingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "StepCounting";
    }

    private StepCounter stepCounter() {
        return StepCounter.getInstance(getReactApplicationContext());
    }

    @ReactMethod
    public void setUserInfo(String userToken, Boolean isAdmin, Boolean isSensor, Boolean isLogSpecificUser, String userId) {
        stepCounter().setUserInfo(userToken, isAdmin, isSensor, isLogSpecificUser, userId);
    }

    /** StepCounter.setUserInfo(userToken): JS cannot call two methods of one name. */
    @ReactMethod
    public void setUserToken(String userToken) {
        stepCounter().setUserInfo(userToken);
    }

    @ReactMethod
    public void registerSensor() {
        stepCounter().registerSensor(getReactApplicationContext());
    }

    @ReactMethod
    public void unregisterSensor() {
        stepCounter().unregisterSensor();
    }

    @ReactMethod
    public void isSensorAvailable(Promise promise) {
        promise.resolve(stepCounter().isSensorAvailable());
    }

    @ReactMethod
    public void getCounterHistoryJson(Promise promise) {
        promise.resolve(stepCounter().getCounterHistoryJson());
    }

    @ReactMethod
    public void getUnaryCounterJson(Promise promise) {
        promise.resolve(stepCounter().getUnaryCounterJson());
    }

    @ReactMethod
    public void clearStepsAfterDeposit(Integer startingSteps) {
        stepCounter().clearStepsAfterDeposit(startingSteps);
    }

    @ReactMethod
    public void postHistoryToApiServer(Boolean isClearFile) {
        stepCounter().postHistoryToApiServer(isClearFile);
    }

    @ReactMethod
    public void saveCountersToFile(Boolean isNeedToAddSteps) {
        stepCounter().saveCountersToFile(isNeedToAddSteps);
    }

    @ReactMethod
    public void HeartRateIsHasPermission(Promise promise) {
        HeartRateIsHasPermission.run(getReactApplicationContext(), promise);
    }
}
