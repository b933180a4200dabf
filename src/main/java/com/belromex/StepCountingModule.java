/*
 * Exposes the step counter, the fitness-store queries and the permission checks to JS, with every
 * method forwarding to one of three back ends: the StepCounter fetched per call, the
 * GoogleFitStepCounting this module owns, or HeartRateIsHasPermission. Methods with a Promise
 * either resolve it at once with the StepCounter's return value or hand it on, leaving
 * GoogleFitStepCounting (or the activity it parks promises on) to settle it later. The fitness
 * helper gets the React context in the constructor, before any JS call can reach it.
 */
package com.belromex;

import com.belromex.nativeService.GoogleFitStepCounting;
import com.belromex.nativeService.HeartRateIsHasPermission;
import com.belromex.nativeService.StepCounter;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * The step app's native module (NativeModules.StepCounting in JS): the step counter, the fitness
 * store's steps and the permission checks.
 */
public class StepCountingModule extends ReactContextBaseJavaModule {
    /**
     * One helper per module instance; the field initializer runs before the constructor body, so
     * the setReactContext call below always finds it built.
     */
    private final GoogleFitStepCounting googleFitStepCounting = new GoogleFitStepCounting();

    public StepCountingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        googleFitStepCounting.setReactContext(reactContext);
    }

    @Override
    public String getName() {
        // Renaming this breaks every JS lookup of the module.
        return "StepCounting";
    }

    private StepCounter stepCounter() {
        // Fetched on each call rather than kept in a field, always with the application context.
        return StepCounter.getInstance(getReactApplicationContext());
    }

    @ReactMethod
    public void setUserInfo(String userToken, Boolean isAdmin, Boolean isSensor, Boolean isLogSpecificUser, String userId) {
        // All five values go through unchanged; setUserToken covers the one-argument case.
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
        // Resolved synchronously with whatever the counter reports.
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
        // MainActivity also calls this with true when the task is swiped away.
        stepCounter().saveCountersToFile(isNeedToAddSteps);
    }

    @ReactMethod
    public void HeartRateIsHasPermission(Promise promise) {
        // Gets the application context; HeartRateIsHasPermission settles the promise itself.
        HeartRateIsHasPermission.run(getReactApplicationContext(), promise);
    }

    @ReactMethod
    public void GoogleApiClientConnect(Promise promise) {
        // The promise can end up parked in MainActivity.mGoogleApiClientConnectPromise; after an
        // ACTIVITY_RECOGNITION answer MainActivity resolves it with null and subscribes to the
        // recording API on a grant.
        googleFitStepCounting.GoogleApiClientConnect(promise);
    }

    @ReactMethod
    public void IsGoogleApiClientConnected(Promise promise) {
        googleFitStepCounting.IsGoogleApiClientConnected(promise);
    }

    @ReactMethod
    public void subscribeToRecordingApi(Promise promise) {
        googleFitStepCounting.subscribeToRecordingApi(promise);
    }

    @ReactMethod
    public void getDailySteps(Promise promise) {
        googleFitStepCounting.getDailySteps(promise);
    }

    @ReactMethod
    public void getStepsBetweenTwoTimestamps(String startsAt, String stopsAt, Integer timeUnitCount, String timeUnit, String sessionId, Promise promise) {
        // Arguments keep the JS order; parsing of the timestamps and unit is left to
        // GoogleFitStepCounting.
        googleFitStepCounting.getStepsBetweenTwoTimestamps(startsAt, stopsAt, timeUnitCount, timeUnit, sessionId, promise);
    }

    @ReactMethod
    public void getStepsBetweenTimestampToNow(String startsAt, Integer timeUnitCount, String timeUnit, String sessionId, Promise promise) {
        googleFitStepCounting.getStepsBetweenTimestampToNow(startsAt, timeUnitCount, timeUnit, sessionId, promise);
    }

    @ReactMethod
    public void getFitnessRelatedPermissionStatus(Promise promise) {
        googleFitStepCounting.getFitnessRelatedPermissionStatus(promise);
    }

    @ReactMethod
    public void getDataPointsHeartRate(String startsAt, String stopsAt, Integer timeUnitCount, String timeUnit, String sessionId, Promise promise) {
        googleFitStepCounting.getDataPointsHeartRate(startsAt, stopsAt, timeUnitCount, timeUnit, sessionId, promise);
    }

    @ReactMethod
    public void getDataPointsSleep(String sessionId, Promise promise) {
        googleFitStepCounting.getDataPointsSleep(sessionId, promise);
    }

    @ReactMethod
    public void getUserWeight(String startsAt, String stopsAt, Promise promise) {
        googleFitStepCounting.getUserWeight(startsAt, stopsAt, promise);
    }

    @ReactMethod
    public void requestStepsPermission(Promise promise) {
        // Answered in MainActivity under request code 1008, which resolves the parked promise with
        // a boolean grant.
        googleFitStepCounting.requestStepsPermission(promise);
    }

    @ReactMethod
    public void heartRateRequestPermission(Promise promise) {
        // MainActivity resolves a BODY_SENSORS answer with its boolean grant on whatever promise
        // sits in mGoogleApiClientConnectPromise.
        googleFitStepCounting.heartRateRequestPermission(promise);
    }

    @ReactMethod
    public void requestGoogleSignIn(Promise promise) {
        // Sign-in results come back through MainActivity, where mRequestGoogleSignInPromise waits
        // for them.
        googleFitStepCounting.requestGoogleSignIn(promise);
    }
}
