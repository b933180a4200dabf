package com.google.android.gms.fitness.data;

/** Stand-in for the fitness store's Subscription (play-services-fitness is not served): a data type being recorded. */
public final class Subscription {
}
