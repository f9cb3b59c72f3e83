package com.tortalio.ofisialsongasiangames2018;

import android.os.AsyncTask;

/**
 * The base of the tasks that look up a track's information in the background.
 */
abstract class AsyncInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
