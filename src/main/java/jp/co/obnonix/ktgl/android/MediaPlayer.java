package jp.co.obnonix.ktgl.android;

/**
 * Wraps the android.media.MediaPlayer that the engine plays its streams with, so that the activity
 * can pause, stop and release it with the app's life cycle.
 */
public class MediaPlayer {

    public MediaPlayer(android.media.MediaPlayer player) {
        player_ = player;
    }

    public final void pause() {
        // Pauses only while playing, so a stopped or prepared player is left as it is.
        if (null != player_ && player_.isPlaying()) {
            player_.pause();
        }
    }

    public final void stop() {
        if (null != player_) {
            player_.stop();
        }
    }

    /// 再生を止め、プレイヤーを解放する。
    public final void clear() {
        if (null != player_) {
            player_.release();
            // Dropping the reference turns later pause, stop and clear calls into no-ops.
            player_ = null;
        }
    }

    private android.media.MediaPlayer player_ = null;
}
