package app.sync.customers;

import android.content.Context;

public class FlagFetchTask extends RepoTask<Boolean, Void> {
	private String cacheKey;
	private final String key;
	public FlagFetchTask(Context context, String key) {
		super();
		context.getApplicationContext();
		this.key = key;
	}
	
	@Override
	public String getCacheKey() {
		if (cacheKey == null) {
			// The email key is part of the cache key; checks for different addresses use separate
			// keys.
			cacheKey = FlagFetchTask.class.getCanonicalName() + getRepo().getClass().getCanonicalName() + key;
		}
		return cacheKey;
	}

	@Override
	public void cancel() {
		// nothing to do here
	}

	@Override
	public void onRelease() {
		// nothing to do here
	}

	@Override
	public void run() {
		// The Boolean is published as returned.
		Boolean flag = getRepo().isEmailAddressTaken(key);
		getListener().publish(getCacheKey(), flag);
	}

}
