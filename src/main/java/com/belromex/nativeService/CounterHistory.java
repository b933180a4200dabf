/*
 * Keeps one in-memory step history, loaded from a JSON file in the app's private files directory
 * on the first getInstance call. Each list holds string-to-integer maps and is created on its
 * first add. Getters hand out the live lists, not copies. Changes stay in memory until
 * writeCounterHistoryToFile serializes the whole object over the file, and postToApiServer sends
 * the same fields as JSON to the server. Gson uses the five list field names as JSON keys, so
 * renaming one leaves that list null when reading files saved earlier.
 */
package com.belromex.nativeService;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.belromex.httpReq.AppQueue;
import com.belromex.httpReq.GenericRequest;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton that holds step counts grouped by period, saved as JSON to the app's files; each list
 * stays null until its first add or set.
 */
public class CounterHistory{
    private static final String FILE_NAME = "counterHistory.json";
    /**
     * Shared by every caller. Once set, only clearHistoryFile replaces it.
     */
    private static CounterHistory instance = null;

    private ArrayList<HashMap<String,Integer>>  stepsPDay;
    private ArrayList<HashMap<String,Integer>>  stepsPWeek;
    private ArrayList<HashMap<String,Integer>>  stepsPMonth;
    private ArrayList<HashMap<String,Integer>>  stepsPHistoryInterval;
    private ArrayList<HashMap<String,Integer>>  stepsFromLastDeposit;
    private CounterHistory(){}

    /**
     * The first call reads the saved history; no file, or one that cannot be read, gives an empty
     * one. Creation is not synchronized, so two threads could each build an instance.
     */
    public static CounterHistory getInstance(Context context) {
        if(instance == null) {
            try (Reader reader = new FileReader(new File(context.getFilesDir(), FILE_NAME))) {
                // An empty file makes Gson return null here, and the check below turns that into a
                // fresh instance. Lists absent from the JSON stay null.
                instance = new Gson().fromJson(reader, CounterHistory.class);
            } catch (Exception e) {
                Log.i("stepsync", "no saved counter history: " + e);
            }
        }
        if(instance == null) {
            instance = new CounterHistory();
        }
        return instance;
    }

    public void writeCounterHistoryToFile(Context context){
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME))) {
            // FileWriter truncates the old file first. Gson leaves out lists that are still null,
            // so they read back as null.
            new Gson().toJson(this, writer);
        } catch (IOException e) {
            Log.e("stepsync", "writeCounterHistoryToFile: " + e);
        }
    }
    /**
     * Replaces the singleton with an empty instance and removes its file. References to the old
     * instance still point at the old data, so callers must use the returned object.
     */
    public CounterHistory clearHistoryFile(Context context){
        // The result of delete is ignored, so clearing when no file exists just resets the
        // instance.
        new File(context.getFilesDir(), FILE_NAME).delete();
        instance = new CounterHistory();
        return instance;
    }

    public void addStepsFromLastDeposit(HashMap<String,Integer>  item){
        // A list stays null until something is added to it or it is set.
        if(stepsFromLastDeposit==null)stepsFromLastDeposit=new ArrayList<>();
        stepsFromLastDeposit.add(item);
    }

    public void addStepsPDay(HashMap<String,Integer>  item){
        if(stepsPDay==null)stepsPDay=new ArrayList<>();
        stepsPDay.add(item);
    }

    public void addStepsPHistoryInterval(HashMap<String,Integer>  item){
        if(stepsPHistoryInterval==null)stepsPHistoryInterval=new ArrayList<>();
        stepsPHistoryInterval.add(item);
    }

    public void addStepsPMonth(HashMap<String,Integer>  item){
        if(stepsPMonth==null)stepsPMonth=new ArrayList<>();
        stepsPMonth.add(item);
    }

    public void addStepsPWeek(HashMap<String,Integer>  item){
        if(stepsPWeek==null)stepsPWeek=new ArrayList<>();
        stepsPWeek.add(item);
    }

    public ArrayList<HashMap<String,Integer>>  getStepsFromLastDeposit() {
        // Returns the stored list itself, or null if nothing was added. Changes made through it
        // are saved by the next write.
        return stepsFromLastDeposit;
    }

    public ArrayList<HashMap<String,Integer>>  getStepsPDay() {
        return stepsPDay;
    }

    public ArrayList<HashMap<String,Integer>>  getStepsPHistoryInterval() {
        return stepsPHistoryInterval;
    }

    public ArrayList<HashMap<String,Integer>>  getStepsPMonth() {
        return stepsPMonth;
    }

    public ArrayList<HashMap<String,Integer>>  getStepsPWeek() {
        return stepsPWeek;
    }

    public void setStepsFromLastDeposit(ArrayList<HashMap<String,Integer>>  stepsFromLastDeposit) {
        // Keeps the caller's list, not a copy. Passing null returns that list to its unset state,
        // and the next add starts a new one.
        this.stepsFromLastDeposit = stepsFromLastDeposit;
    }

    public void setStepsPDay(ArrayList<HashMap<String,Integer>>  stepsPDay) {
        this.stepsPDay = stepsPDay;
    }

    public void setStepsPHistoryInterval(ArrayList<HashMap<String,Integer>>  stepsPHistoryInterval) {
        this.stepsPHistoryInterval = stepsPHistoryInterval;
    }

    public void setStepsPMonth(ArrayList<HashMap<String,Integer>>  stepsPMonth) {
        this.stepsPMonth = stepsPMonth;
    }

    public void setStepsPWeek(ArrayList<HashMap<String,Integer>>  stepsPWeek) {
        this.stepsPWeek = stepsPWeek;
    }

    public void postToApiServer(Context context, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        String url = "https://api.example/saveHistory";
        // The body is serialized here from the current fields, so later changes are not sent. The
        // null headers make getHeaders use Volley's defaults. The Object.class target lets any
        // JSON reply reach the listener as Gson's generic values.
        GenericRequest<Object> request = new GenericRequest<>(Request.Method.POST, url,
                Object.class, this, listener, errorListener, null);
        // Only queues the request. The listener or error listener is called later, when the
        // request completes.
        AppQueue.getInstance(context).addToRequestQueue(request);
    }
}
