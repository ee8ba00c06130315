// Stand-in for Play Games' achievements, which can't be had here: it keeps what is unlocked and
// the steps each achievement has been incremented by, so that a test can read them.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Achievements {

    static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private final Set<String> unlocked = new HashSet<>();
    private final Map<String, Integer> steps = new HashMap<>();

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_VIEW_ACHIEVEMENTS);
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        unlocked.add(id);
    }

    public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
        // Steps sum without a cap and never unlock; Play Games unlocks at the total.
        steps.merge(id, numSteps, Integer::sum);
    }

    public synchronized boolean isUnlocked(String id) {
        return unlocked.contains(id);
    }

    public synchronized int getSteps(String id) {
        return steps.getOrDefault(id, 0);
    }

    public synchronized void reset() {
        unlocked.clear();
        steps.clear();
    }
}
