/*
 * Runs a native function, given as a function value and an argument, on its own Java thread, and
 * adds a one-slot wake-up signal between threads built on a lock and a condition. reset() builds
 * the thread, lock and condition, releases any earlier thread, then starts the new one. release()
 * joins with a timeout and clears every field, after which id(), join(), signal() and await() log
 * an error and fail. signal(), clearSignal() and await() touch the two flags only while holding
 * lockable_.
 */
package jp.co.obnonix.ktgl.sys;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.obnonix.ktgl.android.util.Log;

// with Condition & Signal.
//
public class SimpleThread {
    public static final void yield(){
        Thread.yield() ;
    }

    public static final long currentId(){
        return Thread.currentThread().getId() ;
    }

    public final long id(){
        if( null == raw_ ){
            Log.e( "SimpleThread has not been initialized." ) ;
            return 0 ;
        }
        return raw_.getId() ;
    }

    // wait until the thread finishes
    public final boolean join(){
        if( null == raw_ ){
            Log.e( "SimpleThread has not been initialized." ) ;
            return false ;
        }
        try{
            // Blocks with no time limit, unlike release(), which gives up after 15 seconds.
            raw_.join() ;
            return true ;
        } catch( InterruptedException e ){
            Log.e( e ) ;
        } catch( java.lang.Exception e ){
            Log.e( e ) ;
        }
        return false ;
    }

    // wake up waiting thread
    public final boolean signal(){
        if( null == lockable_ ){
            Log.e( "SimpleThread has not been initialized.\n" ) ;
            return false ;
        }
        if( null == cond_ ){
            Log.e( "SimpleThread has not been initialized.\n" ) ;
            return false ;
        }

        lockable_.lock() ;
        try{
            // Condition.signal() wakes nobody when no thread waits, so the signal is kept in
            // signaling_ instead. Only one is kept: two signals before an await() let just that
            // one await() pass.
            if( waiting_ ){
                cond_.signal() ; // release await()
            }else{
                signaling_ = true ; // pass await()
            }
        } catch( java.lang.Exception e ){
            Log.e( e ) ;
            return false ;
        } finally {
            lockable_.unlock() ;
        }

        return true ;
    }

    // clear the flag that await() passes (to enforce waiting)
    public final boolean clearSignal(){
        if( null == lockable_ ){
            Log.e( "SimpleThread has not been initialized.\n" ) ;
            return false ;
        }

        lockable_.lock() ;
        try{
            signaling_ = false ;
        } finally {
            lockable_.unlock() ;
        }

        return true ;
    }

    // block until call signal()
    public final boolean await(){
        if( null == lockable_ ){
            Log.e( "SimpleThread has not been initialized.\n" ) ;
            return false ;
        }
        if( null == cond_ ){
            Log.e( "SimpleThread has not been initialized.\n" ) ;
            return false ;
        }
        
        // release() or reset() may replace lockable_ while this thread waits, so the lock taken
        // here is the one given back.
        final ReentrantLock lock = lockable_ ;
        lock.lock() ;
        try{
            if( signaling_ ){
                // signal() came before await(): consume it without blocking.
                signaling_ = false ;
                return true ;
            }else{
                // Set before cond_.await() gives up the lock, so a signal() that takes the lock
                // afterwards sees true and wakes this thread.
                waiting_ = true ;
                cond_.await() ;
                // Runs only after the lock is taken back, so signal() never sees a stale true once
                // this thread has woken.
                waiting_ = false ;
            }
        } catch( InterruptedException e ){
            Log.e( e ) ;
            return false ;
        } catch( java.lang.Exception e ){
            Log.e( e ) ;
            return false ;
        } finally {
            lock.unlock() ;
        } // try 
        return true ;
    } // await


    // --- implements ---

    private long retVal_ = 1 ;

    private native long func( long cppFunc, long cppArg );

    // releases the previous thread, then starts a new one running the native function
    public final boolean reset( final long cppFunc, final long cppArg, long stackSize, int prioDiff, String name ){
        Runnable r = new Runnable(){
            @Override
            public void run(){
                retVal_ = func( cppFunc, cppArg ) ;
            }
        };
        // The thread joins the caller's thread group; per the Thread constructor, stackSize is
        // only a request.
        Thread t = new Thread( Thread.currentThread().getThreadGroup(), r, name, stackSize ) ;
        // Offset from normal priority, then clamped: prioDiff 3 gives 5+3=8, and prioDiff 7 gives
        // 12, which is clamped to 10.
        int ppri = Thread.NORM_PRIORITY + prioDiff ;
        t.setPriority( Math.max( Thread.MIN_PRIORITY, Math.min( Thread.MAX_PRIORITY, ppri ) ) ) ;
        ReentrantLock lock = new ReentrantLock() ;
        Condition c = lock.newCondition() ;
        if( null == c ){
            Log.e( "failed to instantiate a Condition.") ;
            return false ;
        }
        // Runs only after the new lock and condition exist, so a failed Condition leaves the old
        // thread in place. It may block for up to 15 seconds.
        this.release() ;
        this.raw_ = t ;
        this.lockable_ = lock ;
        this.cond_ = c ;
        this.signaling_ = false ;
        this.waiting_ = false ;
        // Started last, so the fresh lock, condition and cleared flags are in place before the
        // thread runs.
        raw_.start() ;
        return true ;
    }

    // wait up to 15 seconds for the thread to exit, then clear the instance
    public final void release(){
        if( null == raw_ ){
            return ;
        }
        try{
            // Returns after the timeout even if the thread is still running. The fields are
            // cleared regardless, and that thread keeps running apart from this object.
            raw_.join( 15000/*millisec*/ ) ;
        } catch( InterruptedException e ){
            Log.e( e ) ;
        } catch( java.lang.Exception e ){
            Log.e( e ) ;
        }
        this.waiting_ = false ;
        this.signaling_ = false ;
        this.cond_ = null ;
        this.lockable_ = null ;
        this.raw_ = null ;
    } // release
        

    // --- members ---

    private Thread raw_ = null ;

    /**
     * Null until reset() and again after release(). The guard checks in each method rely on this.
     */
    private ReentrantLock lockable_ = null ;
    private Condition cond_ = null ; 
    /**
     * signaling_ holds a signal that no await() has consumed. waiting_ is true while a thread is
     * blocked in await().
     */
    private boolean signaling_ = false ;
    private boolean waiting_ = false ;
}
