// Stand-in for Play Games' Games entry point, which can't be had here.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();
    public static final Achievements Achievements = new Achievements();

    private Games() {
    }
}
