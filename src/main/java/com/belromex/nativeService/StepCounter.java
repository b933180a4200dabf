/*
 * Counts steps from the device's cumulative step-counter sensor and rolls them into period totals.
 * A single shared StepCounter listens to the sensor, turns each reading into a delta through
 * UnaryCounter, and when a reading falls into a new 15-minute slot, day, week or month, moves the
 * finished total into CounterHistory and resets it. Both objects are written to files on a timer
 * and after each rollover, and after a rollover the history is posted to a server. Every file,
 * toast and network call uses the static appContext, which each getInstance call sets.
 */
package com.belromex.nativeService;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressLint("StaticFieldLeak")
public class StepCounter implements SensorEventListener {
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static StepCounter instance;
    private SensorManager sensorManager;

    /**
     * Replaced on every getInstance call, so later work uses the context from the latest call.
     */
    private static Context appContext;
    /**
     * Time of the last sensor event that was processed; it starts at 0, so the first event is
     * always processed.
     */
    private long lastSensorTime;
    /**
     * Time of the last counter write by updateSteps; it starts at 0, so the first update writes.
     */
    private long lastWriteTime;
    /**
     * Raw cumulative reading from the latest sensor event, which updateSteps passes to
     * UnaryCounter.addSteps.
     */
    private int currentSteps;

    private CounterHistory counterHistory;
    private UnaryCounter unaryCounter;

    /**
     * Registration happens here, so it only takes effect if the saved counter already holds a
     * token and the sensor flag; otherwise registerSensor has to be called again later.
     */
    private StepCounter(Context context){
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.unaryCounter = UnaryCounter.getInstance(context);
        this.counterHistory = CounterHistory.getInstance(context);
        registerSensor(context);
    }

    /**
     * Stores the day total under cal's date as dd-MM-yyyy and resets it to 0;
     * addAndManageAllCounters passes the time of the last counted step, so the total is filed
     * under that earlier day.
     */
    private void saveDailySteps(Calendar cal){
        HashMap<String, Integer> stepsPDayHistory = new HashMap<>();
        stepsPDayHistory.put(TimeHelper.getSimpleDateFormat(cal.getTime(), "dd-MM-yyyy"), unaryCounter.getStepsPDay());
        this.counterHistory.addStepsPDay(stepsPDayHistory);
        this.unaryCounter.setStepsPDay(0);
    }

    /**
     * Logs the amount under the current minute and subtracts it instead of zeroing, so steps
     * counted after the amount was taken are kept: a running 1200 minus 1000 leaves 200. Both
     * files are written at once.
     */
    private void saveStepsAfterDeposit(Calendar cal, Integer stepsAfterDeposit){
        HashMap<String, Integer> stepsAfterDepositHistory = new HashMap<>();
        stepsAfterDepositHistory.put(TimeHelper.getSimpleDateFormat(cal.getTime(), "dd-MM-yyyy HH:mm"), stepsAfterDeposit);
        this.counterHistory.addStepsFromLastDeposit(stepsAfterDepositHistory);
        this.unaryCounter.setStepsAfterDeposit(this.unaryCounter.getStepsAfterDeposit() - stepsAfterDeposit);
        this.saveCountersToFile(false);
    }

    /**
     * The context builds the instance only on the first call; later calls just replace appContext.
     */
    public static StepCounter getInstance(Context context){
        StepCounter.appContext = context;
        if(instance == null)     {
            instance = new StepCounter(context);
        }
        return instance;
    }

    private void saveIntervalSteps(Calendar cal){
        HashMap<String, Integer> stepsPHistoryIntervalHistory = new HashMap<>();
        // roundIntervalMinutes changes cal itself, but only moves minutes down within the hour
        // (10:37 becomes 10:30), so the day, week and month checks that follow still see the same
        // date.
        Calendar truncToInterval = TimeHelper.roundIntervalMinutes(cal, 15);
        stepsPHistoryIntervalHistory.put(TimeHelper.getSimpleDateFormat(truncToInterval.getTime(), "dd-MM-yyyy HH:mm"), unaryCounter.getStepsPHistoryInterval());
        this.counterHistory.addStepsPHistoryInterval(stepsPHistoryIntervalHistory);
        this.unaryCounter.setStepsPHistoryInterval(0);
    }

    private void saveMonthlySteps(Calendar cal){
        HashMap<String, Integer> stepsPMonthHistory = new HashMap<>();
        stepsPMonthHistory.put(TimeHelper.getSimpleDateFormat(cal.getTime(), "MM-yyyy"), unaryCounter.getStepsPMonth());
        this.counterHistory.addStepsPMonth(stepsPMonthHistory);
        this.unaryCounter.setStepsPMonth(0);
    }

    private void saveWeeklySteps(Calendar cal){
        HashMap<String, Integer> stepsPWeekHistory = new HashMap<>();
        // Upper-case YYYY is the week-year, so a late-December day in week 1 gets the next year's
        // key, matching TimeHelper.isTheSameWeek.
        stepsPWeekHistory.put(TimeHelper.getSimpleDateFormat(cal.getTime(), "ww-YYYY"), unaryCounter.getStepsPWeek());
        this.counterHistory.addStepsPWeek(stepsPWeekHistory);
        this.unaryCounter.setStepsPWeek(0);
    }

    /**
     * Returns true only if a process named after this package has foreground importance; a missing
     * ActivityManager or process list counts as background.
     */
    private boolean isAppInForeground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if(activityManager == null) {
            return false;
        }
        final List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        if(runningProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for(final ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
            if(runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && runningProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both fields must take the returned objects: clearFile hands back a new shared UnaryCounter
     * and the history is replaced by what clearHistoryFile returns, otherwise the old totals would
     * stay here.
     */
    private void clearCounters(){
        this.counterHistory = counterHistory.clearHistoryFile(StepCounter.appContext);
        this.unaryCounter = unaryCounter.clearFile(StepCounter.appContext);
    }

    private void updateSteps(long currentTimeMillis, boolean isAppInForeground){
        this.unaryCounter.addSteps(currentSteps, currentTimeMillis, StepCounter.appContext);
        // && binds tighter than ||, so this writes when the app is in the foreground and 5 s have
        // passed, or after 20 s in any case.
        if (isAppInForeground && currentTimeMillis - lastWriteTime > TimeUnit.SECONDS.toMillis(5)
                || (currentTimeMillis - lastWriteTime > TimeUnit.SECONDS.toMillis(20))){
            this.unaryCounter.writeUnaryCounterToFile(StepCounter.appContext);
            lastWriteTime = System.currentTimeMillis();
            if(this.unaryCounter.getIsAdmin()){
                Toast.makeText(appContext, this.getUnaryCounterJson(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * lastTime is read before updateSteps moves it to now, so lastTimeCalender is the time of the
     * previously counted step. Steps added in this call are part of the totals that a rollover
     * saves under the previous period.
     */
    public void addAndManageAllCounters(boolean isAppInForeground){
        Boolean isAdmin = this.unaryCounter.getIsAdmin();
        long currentTimeMillis = System.currentTimeMillis();
        Calendar lastTimeCalender = Calendar.getInstance();
        Calendar currentTimeCalendar = Calendar.getInstance();
        lastTimeCalender.setTimeInMillis(this.unaryCounter.getLastTime());
        currentTimeCalendar.setTimeInMillis(currentTimeMillis);

        this.updateSteps(currentTimeMillis, isAppInForeground);

        // Slots are 15-minute blocks of epoch time. Day, week and month are checked only when the
        // slot changes, and week and month only after the day changes.
        if(!TimeHelper.isTheSameIntervalMinutes(lastTimeCalender, currentTimeCalendar, TimeUnit.MINUTES.toMillis(15))){
            this.saveIntervalSteps(lastTimeCalender);
            if(!TimeHelper.isTheSameDay(lastTimeCalender, currentTimeCalendar)){
                this.saveDailySteps(lastTimeCalender);
                if(!TimeHelper.isTheSameWeek(lastTimeCalender, currentTimeCalendar)) {
                    this.saveWeeklySteps(lastTimeCalender);
                }
                if(!TimeHelper.isTheSameMonth(lastTimeCalender, currentTimeCalendar)) {
                    this.saveMonthlySteps(lastTimeCalender);
                }
            }
            if(isAdmin){
                Toast.makeText(appContext, this.getCounterHistoryJson(), Toast.LENGTH_LONG).show();
            }
            // Files are written before the post, so the rolled-over history is on disk whatever
            // the request does.
            this.saveCountersToFile(false);
            this.postHistoryToApiServer(false);
        }
    }

    public void clearStepsAfterDeposit(Integer startingSteps) {
        Calendar cal = Calendar.getInstance();
        this.saveStepsAfterDeposit(cal, startingSteps);
    }

    public CounterHistory getCounterHistory(){
        return this.counterHistory;
    }

    public String getCounterHistoryJson(){
        return new Gson().toJson(this.counterHistory);
    }

    public UnaryCounter getUnaryCounter(){
        return this.unaryCounter;
    }
    public String getUnaryCounterJson(){
        return new Gson().toJson(this.unaryCounter);
    }

    public boolean isSensorAvailable(){
        return this.sensorManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Readings are ignored unless UnaryCounter's sensor flag is set.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(!this.unaryCounter.getIsSensor()){
            return;
        }

        // TYPE_STEP_COUNTER reports the total since the last reboot, not a delta, and
        // UnaryCounter.addSteps derives the delta.
        this.currentSteps = (int) event.values[0];

        // A zero last reading means there is no baseline yet. The first reading becomes the
        // baseline and adds nothing, because addSteps returns early on equal values.
        if(this.unaryCounter.getLastStepFromSensor() == 0){
            this.unaryCounter.setLastStepFromSensor(this.currentSteps);
        }

        boolean isAppInForeground = this.isAppInForeground(StepCounter.appContext);

        // In the background, events are processed at most once every 5 s; in the foreground, every
        // event is processed.
        if( isAppInForeground
                || System.currentTimeMillis() - lastSensorTime > TimeUnit.SECONDS.toMillis(5)){
            this.addAndManageAllCounters(isAppInForeground);
            lastSensorTime = System.currentTimeMillis();
        }
    }

    /**
     * isClearFile decides whether both counters and their files are reset once the request ends,
     * and that happens on error as well as on success.
     */
    public void postHistoryToApiServer(boolean isClearFile){
        Response.Listener onResponseSuccess = new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                // A null response or an error leaves the history in place.
                if(response != null){
                    StepCounter.this.counterHistory = StepCounter.this.counterHistory.clearHistoryFile(StepCounter.appContext);
                    if(StepCounter.this.unaryCounter.getIsAdmin()){
                        Toast.makeText(appContext, "postHistoryToApiServer, response:"+response.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                if(isClearFile){
                    StepCounter.this.clearCounters();
                }
            }
        };

        Response.ErrorListener onResponseError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(StepCounter.this.unaryCounter.getIsAdmin()){
                    Toast.makeText(appContext, "postHistoryToApiServer, error:"+error.toString(), Toast.LENGTH_LONG).show();
                }
                if(isClearFile){
                    StepCounter.this.clearCounters();
                }
            }
        };

        this.counterHistory.postToApiServer(StepCounter.appContext, onResponseSuccess, onResponseError);
    }

    /**
     * Needs a non-empty token and the sensor flag. Below API 19 or without a step-counter sensor
     * nothing is registered and no error is raised.
     */
    public void registerSensor(Context context){
        if(!this.unaryCounter.getIsUserLoggedIn()){
            return;
        }
        if(!this.unaryCounter.getIsSensor()){
            return;
        }
        if(this.sensorManager != null){
            Sensor stepSensor = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                stepSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            }
            if(stepSensor != null){
                this.sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * With true, steps are first added with background timing, which may already write the counter
     * once; both files are written either way.
     */
    public void saveCountersToFile(boolean isNeedToAddSteps){
        if(isNeedToAddSteps){
            this.updateSteps(System.currentTimeMillis(), false);
        }
        this.unaryCounter.writeUnaryCounterToFile(StepCounter.appContext);
        this.counterHistory.writeCounterHistoryToFile(StepCounter.appContext);
    }

    /**
     * Changes only memory; the values reach the file on the next write.
     */
    public void setUserInfo(String userToken, Boolean isAdmin, Boolean isSensor, Boolean isLogSpecificUser, String userId){
        this.unaryCounter.setUserToken(userToken);
        this.unaryCounter.setIsAdmin(isAdmin);
        this.unaryCounter.setIsSensor(isSensor);
        this.unaryCounter.setIsLogSpecificUser(isLogSpecificUser);
        this.unaryCounter.setUserId(userId);
    }

    public void unregisterSensor(){
        if(this.sensorManager != null){
            this.sensorManager.unregisterListener(this);
        }
    }
    /**
     * Replaces only the token and leaves the flags as they are.
     */
    public void setUserInfo(String userToken){
        this.unaryCounter.setUserToken(userToken);
    }

}
