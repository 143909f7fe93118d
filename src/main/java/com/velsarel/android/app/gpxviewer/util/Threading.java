/*
 * Runs Runnables in the background, either on the shared computation or I/O scheduler, returning a
 * disposable handle that can cancel the task, or on a freshly started Thread. Every entry point
 * first asks loggingRunnable for a wrapper; it currently returns null, so the caller's runnable
 * runs as given. DisposableManager collects these handles for one owner so they can all be
 * disposed together.
 */
package com.velsarel.android.app.gpxviewer.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/*
 *------------------------------------------------------------------------------
 * C L A S S    D E C L A R A T I O N
 *------------------------------------------------------------------------------
 */
public class Threading
{
	
	/**
	 * Trida slouzici pro spravu disposables daneho objektu.
	 */
	public static class DisposableManager
	{
		/*
		 *--------------------------------------------------------------------------
		 * P R O M E N N E   T R I D Y
		 *--------------------------------------------------------------------------
		 */
		private List<Disposable> mDisposables;
		
		/*
		 *--------------------------------------------------------------------------
		 * K O N S T R U K T O R   A   M E T O D Y   T R I D Y
		 *--------------------------------------------------------------------------
		 */
		
		{
			// A synchronized list, so adds from different threads do not corrupt it.
			mDisposables = Collections.synchronizedList(new ArrayList<Disposable>());
		}
		
		public void add(Disposable disposable)
		{
			// Handles that are already disposed are pruned before each new handle is appended.
			mDisposables.removeIf(Disposable::isDisposed);
			mDisposables.add(disposable);
		}
		
		public void disposeAll()
		{
			synchronized(mDisposables)
			{
				for(Disposable disposable: mDisposables)
				{
					disposable.dispose();
				}
				
				// Each handle is disposed before the list is cleared, so the manager can be reused
				// afterwards.
				mDisposables.clear();
			}
		}
	}
	
	/*
	 *--------------------------------------------------------------------------
	 * P R O M E N N E   T R I D Y
	 *--------------------------------------------------------------------------
	 */
	public static final boolean LOGGING = false;
	
	/*
	 *---------------------------------------------------------------------------
	 * M E T O D Y   T R I D Y
	 *---------------------------------------------------------------------------
	 */
	/**
	 * Spusti <code>runnable</code> ve vlaknu ze <code>Scheduleru</code> pro vypocetni ulohy.
	 * 
	 * @param runnable  zpracovavany <code>Runnable</code> ve vlakne
	 * 
	 * @return          objekt, pres ktery lze spustenou ulohu zrusit
	 */
	public static Disposable runOnDisposableComputation(Runnable runnable)
	{
		Runnable loggingRunnable = loggingRunnable(runnable);
		Runnable finalRunnable = loggingRunnable == null ? runnable : loggingRunnable;
		// Since loggingRunnable returns null, this checks the caller's runnable and throws
		// NullPointerException with this message for null.
		Objects.requireNonNull(finalRunnable, "run is null");
		Scheduler scheduler = Schedulers.computation();
		// Fails fast if the shared computation scheduler has not been set.
		Objects.requireNonNull(scheduler, "scheduler is null");
		// The task is subscribed on the scheduler, and the subscription is the handle returned for
		// cancelling.
		Disposable disposable = Completable.fromRunnable(finalRunnable).subscribeOn(scheduler).subscribe();
	
		return disposable;
	}

	/**
	 * Spusti <code>runnable</code> ve vlaknu ze <code>Scheduleru</code> pro I/O ulohy.
	 * 
	 * @param runnable  zpracovavany <code>Runnable</code> ve vlakne
	 * 
	 * @return          objekt, pres ktery lze spustenou ulohu zrusit
	 */
	public static Disposable runOnDisposableIo(Runnable runnable)
	{
		Runnable loggingRunnable = loggingRunnable(runnable);
		Runnable finalRunnable = loggingRunnable == null ? runnable : loggingRunnable;
		Objects.requireNonNull(finalRunnable, "run is null");
		// Same sequence as runOnDisposableComputation; only the scheduler differs, taken here from
		// the I/O instance.
		Scheduler scheduler = Schedulers.io();
		Objects.requireNonNull(scheduler, "scheduler is null");
		Disposable disposable = Completable.fromRunnable(finalRunnable).subscribeOn(scheduler).subscribe();

		return disposable;
	}
	
	/**
	 * Spusti <code>runnable</code> v nove vytvorenem vlakne <code>Thread()</code>.
	 * 
	 * @param runnable  Runnable, ktery bude zpracovavan ve vytvorenem vlakne
	 * 
	 * @return          vytvorene a spustene vlakno
	 */
	public static Thread runOnNewThread(Runnable runnable)
	{
		Runnable loggingRunnable = loggingRunnable(runnable);
		Thread t = new Thread(loggingRunnable == null ? runnable : loggingRunnable);
		// The thread is already started when it is returned; the caller can join or interrupt it
		// but not cancel it through a disposable.
		t.start();

		return t;
	}
	
	/**
	 * Misto pro obaleni spoustenych uloh logovanim; aktualne se zadne obaleni neprovadi.
	 * 
	 * @param runnable  zpracovavany <code>Runnable</code> ve vlakne
	 * 
	 * @return          vzdy <code>null</code>, tj. pouzije se puvodni <code>Runnable</code>
	 */
	private static Runnable loggingRunnable(Runnable runnable)
	{
		// Always null, so every caller falls back to the original runnable.
		return null;
	}
	
}
