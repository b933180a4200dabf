/*
 * StepCounter feeds each raw sensor total into addSteps, which turns it into a delta and adds it
 * to five running totals; StepCounter then reads and zeroes each total when its period ends.
 * getInstance loads the saved copy once per process, writeUnaryCounterToFile overwrites that file
 * with every field, and clearFile swaps in a fresh instance.
 */
package com.belromex.nativeService;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Holds user flags and running step totals as a single shared instance, saved as JSON to the app's
 * files and read back when the process starts again.
 */
public class UnaryCounter {
    /**
     * Lives in the app's private files directory: getInstance reads it once,
     * writeUnaryCounterToFile rewrites it and clearFile removes it.
     */
    private static final String FILE_NAME = "unaryCounter.json";
    private static UnaryCounter instance;

    private String userToken;
    private Boolean isAdmin;
    private Boolean isSensor;
    /**
     * Last raw sensor total seen; 0 means no baseline yet, and StepCounter replaces it with the
     * first reading.
     */
    private int lastStepFromSensor;

    private int stepsPDay;
    private int stepsPWeek;
    private int stepsPMonth;
    private int stepsAfterDeposit;
    private int stepsPHistoryInterval;
    private Boolean isLogSpecificUser;
    private String userId;
    /**
     * Time of the last reading that changed the totals, not of the last write; StepCounter
     * compares it with now to detect period changes.
     */
    private long lastTime;

    /**
     * lastTime starts at creation time, so a fresh counter begins in the current slot and period.
     */
    private UnaryCounter() {
        this.userToken = "";
        this.isAdmin = false;
        this.isSensor = false;
        this.isLogSpecificUser = false;
        this.userId = "";
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * The first call reads the saved counter; no file, or one that cannot be read, gives a fresh
     * one.
     */
    public static UnaryCounter getInstance(Context context) {
        if (instance == null) {
            // Any failure, such as a missing file or bad JSON, is logged and leaves instance null
            // for the fallback below.
            try (Reader reader = new FileReader(new File(context.getFilesDir(), FILE_NAME))) {
                instance = new Gson().fromJson(reader, UnaryCounter.class);
            } catch (Exception e) {
                Log.i("stepsync", "no saved unary counter: " + e);
            }
        }
        // Also covers a read that returns null without throwing.
        if (instance == null) {
            instance = new UnaryCounter();
        }

        return instance;
    }

    /**
     * currentSteps is the sensor's total since reboot. If it equals the last value, nothing
     * changes, lastTime included. If it is greater, the difference is added, so 5000 then 5030
     * adds 30. If it is smaller, as after a reboot, the whole value counts as new, so 5000 then 40
     * adds 40.
     */
    public void addSteps(int currentSteps, long currentTimeMillis, Context context) {

        int amountToAdd;

        if(currentSteps == this.lastStepFromSensor){
            return;
        }else if(currentSteps < this.lastStepFromSensor){
            amountToAdd = currentSteps;
        }else{
            amountToAdd = currentSteps - this.lastStepFromSensor;
        }

        this.lastTime = currentTimeMillis;
        this.stepsPHistoryInterval += amountToAdd;
        this.stepsPDay += amountToAdd;
        this.stepsPWeek += amountToAdd;
        this.stepsPMonth += amountToAdd;
        this.stepsAfterDeposit += amountToAdd;
        // Updated last so the next call measures from this reading.
        this.lastStepFromSensor = currentSteps;
    }

    /**
     * Replaces the shared instance with defaults and removes its file, which also clears the token
     * and flags, so the user is treated as logged out until setUserInfo runs again.
     */
    public UnaryCounter clearFile(Context context) {
        // The result of delete is ignored. The old object keeps its values, so callers must use
        // the returned instance.
        new File(context.getFilesDir(), FILE_NAME).delete();

        instance = new UnaryCounter();

        return instance;
    }

    public Boolean getIsAdmin(){
        return this.isAdmin;
    };

    public Boolean getIsLogSpecificUser(){
        return this.isLogSpecificUser;
    };

    public Boolean getIsSensor(){
        return this.isSensor;
    };

    /**
     * Login is judged only by a non-empty token.
     */
    public Boolean getIsUserLoggedIn(){
        return !"".equals(this.userToken);
    };



    public int getLastStepFromSensor(){
        return this.lastStepFromSensor;
    }

    public long getLastTime(){
        return this.lastTime;
    }
    public int getStepsAfterDeposit(){
        return this.stepsAfterDeposit;
    }
    public int getStepsPDay(){
        return this.stepsPDay;
    }
    public int getStepsPHistoryInterval(){
        return this.stepsPHistoryInterval;
    }
    public int getStepsPMonth(){
        return this.stepsPMonth;
    }
    public int getStepsPWeek(){
        return this.stepsPWeek;
    }
    public String getUserId(){
        return this.userId;
    }
    public String getUserToken(){
        return this.userToken;
    }

    public void setIsAdmin(Boolean isAdmin){
        this.isAdmin = isAdmin;
    }
    public void setIsLogSpecificUser(Boolean isLogSpecificUser){
        this.isLogSpecificUser = isLogSpecificUser;
    };
    public void setIsSensor(Boolean isSensor){
        this.isSensor = isSensor;
    };

    public void setLastStepFromSensor(int lastStepFromSensor){
        this.lastStepFromSensor = lastStepFromSensor;
    }

    public void setLastTime(long lastTime){
        this.lastTime = lastTime;
    }

    public void setStepsAfterDeposit(int stepsAfterDeposit){
        this.stepsAfterDeposit = stepsAfterDeposit;
    }
    public void setStepsPDay(int stepsPDay){
        this.stepsPDay = stepsPDay;
    }
    public void setStepsPHistoryInterval(int stepsPHistoryInterval){
        this.stepsPHistoryInterval = stepsPHistoryInterval;
    }
    public void setStepsPMonth(int stepsPMonth){
        this.stepsPMonth = stepsPMonth;
    }
    public void setStepsPWeek(int stepsPWeek){
        this.stepsPWeek = stepsPWeek;
    }
    public void setUserId(String userId){
        this.userId = userId;
    }
    public void setUserToken(String userToken){
        this.userToken = userToken;
    }


    /**
     * Overwrites the whole file, token and flags included; a failed write is only logged and is
     * not retried.
     */
    public void writeUnaryCounterToFile(Context context) {
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME))) {
            new Gson().toJson(this, writer);
        } catch (IOException e) {
            Log.e("stepsync", "writeUnaryCounterToFile: " + e);
        }
    }
}
