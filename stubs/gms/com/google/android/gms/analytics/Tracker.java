package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Tracker, which no registry serves here. MainActivity only
 * declares a field of it, so it has no members.
 */
public class Tracker {
}
