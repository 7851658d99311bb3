package com.callador.kicaumania;

import android.os.AsyncTask;

/**
 * Base of the screens' background fetches: a screen holds the running one under this type and
 * cancels it when its progress dialog is cancelled or the screen goes away.
 */
public abstract class CancelableTask<P, R> extends AsyncTask<P, Void, R> {
}
