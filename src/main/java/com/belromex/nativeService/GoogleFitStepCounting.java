/*
 * Bridges Google Fit step data and its setup flow to React Native: each public method takes a JS
 * promise and resolves it, mostly with null or a result map and never by rejecting. The connect
 * flow checks Google sign-in, then activity-recognition permission, then the Recording API
 * subscription. When a step needs a consent screen or a permission dialog, the promise is parked
 * on MainActivity and resolved later from onActivityResult or MainActivity's permission handling.
 * Step reads build an aggregated History API request, block on it for up to 30 seconds, and
 * flatten the returned buckets into one array of point maps.
 */
package com.belromex.nativeService;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.belromex.MainActivity;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleFitStepCounting implements ActivityEventListener {
  private ReactApplicationContext reactContext;

  /**
   * Request code for the sign-in launched by requestGoogleSignIn; it differs from
   * GoogleSignInClient's 1005 so onActivityResult can tell which parked promise to resolve.
   */
  public static final int ACTIVITY_RESULT_CODE_REQUEST_GOOGLE_SIGN_IN = 1006;

  private Activity getActivity() {
    return reactContext.getCurrentActivity();
  }

  /**
   * A current activity of another type makes this cast throw ClassCastException; a null activity
   * passes the cast, so callers fail only when they touch its fields.
   */
  private MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  /**
   * Wall-clock time in epoch milliseconds, read through Calendar; it equals what
   * System.currentTimeMillis() would give.
   */
  private long currentTimeMillis() {
    java.util.Calendar cal = java.util.Calendar.getInstance();
    cal.setTime(new java.util.Date());

    return cal.getTimeInMillis();
  }

  /**
   * Any other unit name, e.g. "weeks", falls back to HOURS; a null name throws
   * NullPointerException in the switch, which the read methods' catch turns into the empty result.
   */
  private TimeUnit toTimeUnit(String timeUnitArg) {
    switch(timeUnitArg) {
      case "days":
        return TimeUnit.DAYS;
      case "hours":
        return TimeUnit.HOURS;
      case "minutes":
        return TimeUnit.MINUTES;
      case "seconds":
        return TimeUnit.SECONDS;
      default:
        return TimeUnit.HOURS;
    }
  }

  /**
   * Failure shape sent to JS: an empty dataPoints array with isSuccess false, so callers get the
   * same two keys as resolveSteps.
   */
  private void resolveEmpty(Promise promise) {
    WritableMap result = Arguments.createMap();

    result.putArray("dataPoints", Arguments.createArray());
    result.putBoolean("isSuccess", false);

    promise.resolve(result);
  }

  private void resolveSteps(Promise promise, WritableArray dataPoints) {
    WritableMap result = Arguments.createMap();

    result.putArray("dataPoints", dataPoints);
    result.putBoolean("isSuccess", true);

    promise.resolve(result);
  }

  /**
   * Flattens bucket, then data set, then data point into one array in response order; with
   * one-hour buckets over three hours, each hourly bucket's points are appended in turn. The two
   * flags pick which value buildPointMap reads, and the shown callers pass false for both, so rows
   * carry steps.
   */
  private WritableArray buildStepsArray(List<Bucket> buckets, long startsAt, String sessionId, Boolean addRowBpm, Boolean addRowWeight) {
    prepareBuckets(buckets, startsAt, sessionId);

    WritableArray stepsArray = Arguments.createArray();

    for (Bucket bucket : buckets) {
        List<DataSet> dataSets = bucket.getDataSets();

        for (DataSet dataSet : dataSets) {
          List<DataPoint> dataPoints = dataSet.getDataPoints();

          for (DataPoint dataPoint : dataPoints) {
            WritableMap stepsData = buildPointMap(dataPoint, addRowBpm, addRowWeight);

            stepsArray.pushMap(stepsData);
          }
        }
    }

    return stepsArray;
  }

  // currently a no-op; buckets are passed on unchanged
  private void prepareBuckets(List<Bucket> buckets, long startsAt, String sessionId) {
    return;
  }

  private HistoryClient getHistoryClient(Boolean shouldAddHeartRate) {
    return FitnessHistoryClientFactory.getHistoryClient(reactContext, shouldAddHeartRate);
  }

  /**
   * Each row gets source metadata, start and end in epoch milliseconds (put as doubles, since
   * WritableMap has no long setter) and exactly one value: bpm if the heart-rate flag is set, else
   * weight if that flag is set, else steps. The field read must belong to the point's data type,
   * otherwise getValue throws and the read methods resolve the empty result.
   */
  private WritableMap buildPointMap(DataPoint dataPoint, Boolean shouldAddHeartRate, Boolean shouldAddWeight) {
    DataSource originalDataSource = dataPoint.getOriginalDataSource();

    String dataSourceTypeName = originalDataSource.getDataType().getName();
    String platformPackageName = originalDataSource.getAppPackageName();
    String originalDataSourceStreamIdentifier = originalDataSource.getStreamIdentifier();
    String originalDataSourceStreamName = originalDataSource.getStreamName();
    // Read from the same data type as dataSourceTypeName, so both row keys carry the same name.
    String dataTypeName = originalDataSource.getDataType().getName();

    Device device = originalDataSource.getDevice();
    // A data source can have no device; the row then holds a null deviceModel.
    String deviceModel = device != null ? device.getModel() : null;

    Long startTime = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
    Long endTime = dataPoint.getEndTime(TimeUnit.MILLISECONDS);

    WritableMap row = Arguments.createMap();

    row.putString("streamIdentifier", originalDataSourceStreamIdentifier);

    row.putString("streamName", originalDataSourceStreamName);

    row.putString("dataTypeName", dataTypeName);
    row.putString("dataSourceTypeName", dataSourceTypeName);
    row.putString("appPackageName", platformPackageName);
    row.putString("deviceModel", deviceModel);

    row.putDouble("start", startTime);
    row.putDouble("end", endTime);

    row.putBoolean("isGoogleFit", true);

    if (shouldAddHeartRate) {
      Float bpm = dataPoint.getValue(Field.FIELD_BPM).asFloat();
      row.putDouble("bpm", bpm);
    } else if (shouldAddWeight) {
      Float weight = dataPoint.getValue(Field.FIELD_WEIGHT).asFloat();
      row.putDouble("weight", weight);
    } else {
      int steps = dataPoint.getValue(Field.FIELD_STEPS).asInt();
      row.putInt("steps", steps);
    }

    return row;
  }

  /**
   * Rolls the estimated-steps source into AGGREGATE_STEP_COUNT_DELTA and cuts the range into
   * buckets of timeUnitCountArg units each; for example 15 and "minutes" gives quarter-hour
   * buckets. enableServerQueries lets the read fall back to data held on the Google Fit server
   * when the device store lacks part of the range.
   */
  private DataReadRequest buildReadRequest(String timeUnitArg, Integer timeUnitCountArg, long startsAt, long stopsAt) {
    DataSource estimatedStepDeltas = buildDataSource();
    TimeUnit timeUnit = toTimeUnit(timeUnitArg);

    TimeRange timeRange = buildTimeRange(startsAt, stopsAt);

    // SECONDS, MINUTES, HOURS, DAYS
    return new DataReadRequest.Builder()
      .aggregate(estimatedStepDeltas,DataType.AGGREGATE_STEP_COUNT_DELTA)
      .bucketByTime(timeUnitCountArg, timeUnit)
      .enableServerQueries()
      .setTimeRange(timeRange.startsAt, timeRange.stopsAt, TimeUnit.MILLISECONDS)
      .build();
  }

  /**
   * Describes the derived step stream published by Google Play services under the name
   * estimated_steps; aggregating from this source instead of the raw type selects that stream.
   */
  private DataSource buildDataSource() {
    return new DataSource.Builder()
      .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
      .setType(DataSource.TYPE_DERIVED)
      .setStreamName("estimated_steps")
      .setAppPackageName("com.google.android.gms")
      .build();
  }

  private TimeRange buildTimeRange(long startsAt, long stopsAt) {
      // the range must not be empty, so the start is moved before the stop
      startsAt = startsAt >= stopsAt ? stopsAt - 1 : startsAt;

      // Example: startsAt 5000 with stopsAt 5000 becomes 4999 to 5000, a one-millisecond range,
      // and startsAt 6000 with stopsAt 5000 becomes the same.
      TimeRange timeRange = new TimeRange();

      timeRange.startsAt = startsAt;
      timeRange.stopsAt = stopsAt;

      return timeRange;
  }

  /**
   * Subscribes step recording only (heart-rate flag false) and resolves null at once; the
   * subscribe outcome arrives later and is only logged.
   */
  public void subscribeToRecordingApi(Promise promise) {
    RecordingApi.subscribe(this.reactContext, false);
    promise.resolve(null);
  }

  /**
   * Each branch either resolves the promise now or leaves it parked for onActivityResult, and it
   * always resolves with null, so the value itself carries no status.
   */
  public void GoogleApiClientConnect(Promise mGoogleApiClientConnectPromise) {
    Log.i("stepsync", "starting google steps fit connection flow");
    LogJs.send(this.reactContext, "starting google steps fit connection flow", null,null);

    try {
      Activity activity = getActivity();
  
      // Heart-rate scopes are included only when BODY_SENSORS is already granted; the same flag
      // goes to the sign-in check and the subscribe so both use one scope set.
      Boolean shouldAddHeartRate = HeartRateIsGranted.run(activity, this.reactContext, "getCurrentActivity");
      MainActivity mainActivity = getMainActivity();
  
      // in order to resolve the promise in onActivityResult()
      mainActivity.mReactContext = this.reactContext;
      mainActivity.mGoogleApiClientConnectPromise = mGoogleApiClientConnectPromise;
  
      if (!GoogleSignInClient.isSignedIn(this.reactContext, shouldAddHeartRate)) {
        Log.i("stepsync", "signing in to google account");
        LogJs.send(this.reactContext, "signing in to google account", null, null);
        
        // Launches the consent screen with request code 1005 and returns without resolving;
        // onActivityResult resolves the parked promise when the screen closes.
        GoogleSignInClient.requestPermissions(activity, this.reactContext, shouldAddHeartRate);
        
        return;
      }
      
      if (!ActivityRecogition.isHasPermission(activity)) {
        Log.i("stepsync", "requesting permission for ACTIVITY_RECOGNITION");
        LogJs.send(this.reactContext, "requesting permission for ACTIVITY_RECOGNITION", null, null);
        ActivityRecogition.requestPermission(activity);
        
        // The permission dialog is only launched here; unlike the sign-in branch, the promise
        // resolves before the user answers.
        mGoogleApiClientConnectPromise.resolve(null);
  
        return;
      }
      
      // isSubscribed waits up to 30 seconds on each subscription listing it makes.
      if (!RecordingApi.isSubscribed(this.reactContext, shouldAddHeartRate)) {
        Log.i("stepsync", "subscribing to recording API");
        LogJs.send(this.reactContext, "subscribing to recording API", null,null);

        RecordingApi.subscribe(this.reactContext, shouldAddHeartRate);
      }
      
      mGoogleApiClientConnectPromise.resolve(null);

      Log.i("stepsync", "already connected to google steps fit");
      LogJs.send(this.reactContext, "already connected to google steps fit", null,null);
    } catch(Exception err) {
        // Any failure, such as a missing or non-MainActivity activity, still resolves null so the
        // JS side is not left waiting; the error text goes to the JS log.
        mGoogleApiClientConnectPromise.resolve(null);
        LogJs.send(this.reactContext, "error in GoogleApiClientConnect", new LinkedList(Arrays.asList("errorMessage", err.toString())), null); 
    }
  }

  /**
   * Resolves the boolean from GoogleFitStepsChecker for the current heart-rate flag, then reports
   * it to the JS log.
   */
  public void IsGoogleApiClientConnected(Promise promise) {
    Activity activity = getActivity();
    Boolean shouldAddHeartRate = HeartRateIsGranted.run(
      activity, this.reactContext, "IsGoogleApiClientConnected"
    );
    Boolean canGetStepsFromGoogleFit = GoogleFitStepsChecker.canGetStepsFromGoogleFit(this.reactContext, activity, shouldAddHeartRate);
    
    if (canGetStepsFromGoogleFit) {
      promise.resolve(true);
    } else {
      promise.resolve(false);
    }
    
    LogJs.send(this.reactContext, "IsGoogleApiClientConnected", new LinkedList(Arrays.asList("canGetSteps", canGetStepsFromGoogleFit)), null);
  }

  /**
   * Receives every activity result once setReactContext has registered this listener; codes other
   * than the two sign-in codes are only logged. Code 1006 resolves the requestGoogleSignIn promise
   * with null whatever resultCode says, while 1005 continues the connect flow.
   */
  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    MainActivity mainActivity = getMainActivity();

    Log.i("stepsync", "activityResult requestCode:" + Integer.toString(requestCode) + " resultCode:" + Integer.toString(resultCode));
    LogJs.send(this.reactContext, "activityResult requestCode", new LinkedList(Arrays.asList("requestCode", requestCode, "resultCode", resultCode)), null);

    if (requestCode == ACTIVITY_RESULT_CODE_REQUEST_GOOGLE_SIGN_IN) {
      mainActivity.mRequestGoogleSignInPromise.resolve(null);
    } else if (requestCode == GoogleSignInClient.ACTIVITY_RESULT_CODE_GOOGLE_SIGN_IN) {
      // Only RESULT_OK counts as a finished sign-in; any other code resolves the parked connect
      // promise with null.
      if (resultCode == Activity.RESULT_OK) {
        Log.i("stepsync", "got sucess result for google sign in");
        LogJs.send(this.reactContext, "got sucess result for google sign in", null,null);
        
        // Without activity recognition the connect promise stays parked; MainActivity's
        // permission answer subscribes and resolves it.
        if (!ActivityRecogition.isHasPermission(activity)) {
          Log.i("stepsync", "requesting permission for ACTIVITY_RECOGNITION after google sign in");
          LogJs.send(this.reactContext, "requesting permission for ACTIVITY_RECOGNITION after google sign in", null,null);

          ActivityRecogition.requestPermission(activity);
        } else {
          Log.i("stepsync", "subscribing to recording API after google sign in");
          LogJs.send(this.reactContext, "subscribing to recording API after google sign in", null,null);

          // Read fresh instead of reused from the connect call, so the subscription follows the
          // permission as it stands now.
          Boolean shouldAddHeartRate = HeartRateIsGranted.run(
            activity, this.reactContext, "onActivityResult"
          );
          RecordingApi.subscribe(this.reactContext, shouldAddHeartRate);
          
          mainActivity.mGoogleApiClientConnectPromise.resolve(null);
        }
      } else {
        Log.e("stepsync", "error when trying to sign in to google. error code is:" + resultCode);
        LogJs.send(this.reactContext, "error when trying to sign in to google", new LinkedList(Arrays.asList("requestCode", requestCode, "resultCode", resultCode)), null);
        
        mainActivity.mGoogleApiClientConnectPromise.resolve(null);
      }
    }
  }

  @Override
  public void onNewIntent(Intent intent) { return; }

  /**
   * Blocks the calling thread for up to 30 seconds; Tasks.await throws on the main thread, and
   * that, a timeout or any other error resolves null instead of a count. The count is sent as a
   * string: "0" when today's data set is empty, otherwise the steps of its first point.
   */
  public void getDailySteps(Promise promise) {
    try {
      Activity activity = getActivity();
      Boolean shouldAddHeartRate = HeartRateIsGranted.run(
        activity, this.reactContext, "getDailySteps"
      );
      HistoryClient historyClient = getHistoryClient(shouldAddHeartRate);
      Task<DataSet> totalSteps = historyClient.readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA);
      DataSet totalStepsDataSet = Tasks.await(totalSteps, 30, TimeUnit.SECONDS);
      String totalStepsString;
      
      if (totalStepsDataSet.isEmpty()) {
        totalStepsString = Long.toString(0);
      } else {
        totalStepsString = Long.toString(totalStepsDataSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt());
      }
      
      promise.resolve(totalStepsString);
    } catch (Exception err) {
      promise.resolve(null);
    }
  }

  /**
   * Both timestamps arrive as decimal strings of epoch milliseconds; one that fails
   * Long.parseLong, like "12.5", resolves the empty failure shape. The heart-rate flag here only
   * chooses the history client, not what is read.
   */
  public void getStepsBetweenTwoTimestamps(String startsAtArg, String stopsAtArg, Integer timeUnitCountArg, String timeUnitArg, String sessionId, Promise promise) {
    try {
      long startsAt = Long.parseLong(startsAtArg);
      long stopsAt = Long.parseLong(stopsAtArg);
      DataReadRequest readRequest = buildReadRequest(timeUnitArg, timeUnitCountArg, startsAt, stopsAt);
      
      Activity activity = getActivity();
      Boolean shouldAddHeartRate = HeartRateIsGranted.run(
        activity, this.reactContext, "getStepsBetweenTwoTimestamps"
      );
      HistoryClient historyClient = getHistoryClient(shouldAddHeartRate);
      Task<DataReadResponse> dataReadResponse = historyClient.readData(readRequest);      
      DataReadResponse dataReadResponseResult = Tasks.await(dataReadResponse, 30, TimeUnit.SECONDS);
      List<Bucket> buckets = dataReadResponseResult.getBuckets();
      // startsAt and sessionId reach only prepareBuckets; false, false makes every row carry
      // steps.
      WritableArray stepsArray = buildStepsArray(buckets, startsAt, sessionId, false, false);

      resolveSteps(promise, stepsArray);
    } catch (Exception err) {
      Log.e("stepsync", "error in getStepsBetweenTwoTimestamps");
      Log.e("stepsync", err.toString());
      
      resolveEmpty(promise);
    }
  }

  /**
   * Same path as getStepsBetweenTwoTimestamps with the end fixed at call time; a start in the
   * future is moved by buildTimeRange to one millisecond before now.
   */
  public void getStepsBetweenTimestampToNow(String startsAtArg, Integer timeUnitCountArg, String timeUnitArg, String sessionId, Promise promise) {
    try {
      Activity activity = getActivity();
      long startsAt = Long.parseLong(startsAtArg);
      long stopsAt = currentTimeMillis();
      DataReadRequest readRequest = buildReadRequest(timeUnitArg, timeUnitCountArg, startsAt, stopsAt);

      Boolean shouldAddHeartRate = HeartRateIsGranted.run(
        activity, this.reactContext, "getStepsBetweenTimestampToNow"
      );
      HistoryClient historyClient = getHistoryClient(shouldAddHeartRate);
      Task<DataReadResponse> dataReadResponse = historyClient.readData(readRequest);      
      DataReadResponse dataReadResponseResult = Tasks.await(dataReadResponse, 30, TimeUnit.SECONDS);
      List<Bucket> buckets = dataReadResponseResult.getBuckets();
      WritableArray stepsArray = buildStepsArray(buckets, startsAt, sessionId, false, false);

      resolveSteps(promise, stepsArray);
    } catch (Exception err) {
      Log.e("stepsync", "error in getStepsBetweenTimestampToNow");
      Log.e("stepsync", err.toString());
      
      resolveEmpty(promise);
    }
  }

  /**
   * Reports the three connect-flow checks with the heart-rate flag fixed to false, so only step
   * scopes and the step subscription are tested; the subscription check can block up to 30
   * seconds.
   */
  public void getFitnessRelatedPermissionStatus(Promise promise) {
    MainActivity mainActivity = getMainActivity();
    boolean isSignedInToGoogle = GoogleSignInClient.isSignedIn(this.reactContext, false);
    boolean isHasStepsPermission = ActivityRecogition.isHasPermission(mainActivity);
    boolean isSubscribedToRecordingApi = RecordingApi.isSubscribed(this.reactContext, false);
    
    WritableMap permissionsStatus = Arguments.createMap();

    permissionsStatus.putBoolean("isSignedInToGoogle", isSignedInToGoogle);
    permissionsStatus.putBoolean("isHasStepsPermission", isHasStepsPermission);
    permissionsStatus.putBoolean("isSubscribedToRecordingApi", isSubscribedToRecordingApi);

    promise.resolve(permissionsStatus);
  }

  /**
   * Must run before any other method: it stores the context every path reads and registers this
   * object so onActivityResult is called.
   */
  public void setReactContext(ReactApplicationContext reactContextArg) {
    reactContext = reactContextArg;
    reactContextArg.addActivityEventListener(this);
  }

  public void getDataPointsHeartRate(String startsAtArg, String stopsAtArg, Integer timeUnitCountArg, String timeUnitArg, String sessionId, Promise promise) {
    try {
      resolveEmpty(promise);
    } catch (Exception err) {
      Log.e("stepsync", "error in getStepsBetweenTwoTimestamps");
      Log.e("stepsync", err.toString());
      
      resolveEmpty(promise);
    }
  }

  public void getDataPointsSleep(String sessionId, Promise promise) {
    try {
      resolveEmpty(promise);
    } catch (Exception err) {
      Log.e("stepsync", "error in getDataPointsSleep");
      Log.e("stepsync", err.toString());

      resolveEmpty(promise);
    }
  }

  public void getUserWeight(String startsAtArg, String stopsAtArg, Promise promise) {
    try {
      resolveEmpty(promise);
    } catch (Exception err) {
      Log.e("stepsync", "error in getUserWeight");
      Log.e("stepsync", err.toString());

      resolveEmpty(promise);
    }
  }

  /**
   * The promise is parked on MainActivity for its permission handling to resolve; nothing here
   * resolves it.
   */
  public void requestStepsPermission(Promise mRequestStepsPermissionPromise) {
    MainActivity mainActivity = getMainActivity();
    mainActivity.mRequestStepsPermissionPromise = mRequestStepsPermissionPromise;
    ActivityRecogition.requestPermission(mainActivity);
  }

  /**
   * Asks for BODY_SENSORS under the activity-recognition request code, so the answer reaches
   * MainActivity through the same permission callback as the step permission, and the parked
   * promise is the connect one.
   */
  public void heartRateRequestPermission(Promise mGoogleApiClientConnectPromise) {
    Activity activity = getActivity();
    MainActivity mainActivity = getMainActivity();

    // in order to resolve the promise in onActivityResult()
    mainActivity.mReactContext = this.reactContext;
    mainActivity.mGoogleApiClientConnectPromise = mGoogleApiClientConnectPromise;

    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BODY_SENSORS}, ActivityRecogition.ACTIVITY_RECOGNITION_REQUEST_CODE);
  }

  /**
   * Requests steps-only scopes (heart rate false) under request code 1006; onActivityResult
   * resolves the stored promise with null once the screen closes, whatever the user chose.
   */
  public void requestGoogleSignIn(Promise mRequestGoogleSignInPromise) {
    MainActivity mainActivity = getMainActivity();
    mainActivity.mRequestGoogleSignInPromise = mRequestGoogleSignInPromise;

    Boolean shouldAddHeartRate = false;

    GoogleSignIn.requestPermissions(
      mainActivity, // your activity
      ACTIVITY_RESULT_CODE_REQUEST_GOOGLE_SIGN_IN,
      GoogleSignInHelper.getGoogleSignInAccount(this.reactContext, shouldAddHeartRate),
      FitnessOptionsFactory.buildFitnessOptions(shouldAddHeartRate, this.reactContext)
    );
  }
}
