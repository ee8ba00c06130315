package jp.co.obnonix.ktgl;

import android.app.Application;

/**
 * The bridge that the native engine calls back through. The activity's subclass says whether the
 * engine may take or give up the EGL context.
 */
public abstract class Jni {

    /**
     * Set once in the constructor; subclasses reach the app-wide context through it.
     */
    protected final Application application_;

    public Jni(Application application) {
        application_ = application;
    }

    public abstract boolean enableEglContext();

    public abstract boolean disableEglContext();
}
