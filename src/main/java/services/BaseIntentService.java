package services;

import android.app.IntentService;
import android.content.Intent;

import app.ui.TdLog;

/**
 * An IntentService whose work method subclasses extend: each intent is logged, then handled by
 * the subclass on the worker thread.
 */
public abstract class BaseIntentService extends IntentService
{
	protected BaseIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TdLog.logInfo(this, "handling " + (intent != null ? intent.getAction() : null));
	}
}
