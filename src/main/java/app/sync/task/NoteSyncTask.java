/*
 * Runs one note sync pass after the inherited token refresh succeeds. It fetches server note
 * changes since the stored last-update time, applies server deletions, and saves incoming notes
 * that do not clash with locally pending edits. It then either reports the clashes or starts a
 * push of local changes. Control passes through chained tasks: onRefreshSuccess starts a fetch
 * handled by syncListener, which either reports a conflict directly or starts a push whose result
 * pushListener forwards. Every outcome reaches this task's callback under cacheKey: a conflict, a
 * push result, a network failure, or an authentication failure.
 */
package app.sync.task;

import android.content.Context;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task.RefreshTokenTask;
import app.base.ServiceLocator;
import app.data.note.model.Note;
import app.data.note.model.NoteListResponse;
import app.sync.LastUpdateStore;
import app.sync.model.DeviceSource;
import app.sync.model.SyncResult;
import app.sync.model.SyncStatus;
import app.sync.model.TimedValue;
import app.net.util.ConnectivityUtil;
import note.store.NoteController;

import java.util.ArrayList;
import java.util.List;

public class NoteSyncTask extends RefreshTokenTask<AuthResult<SyncResult<Note>>, Void>  {

	private static final String TAG = NoteSyncTask.class.getSimpleName();

	/**
	 * Both collaborators are looked up once in the constructor from ServiceLocator and reused for
	 * the task's lifetime.
	 */
	private NoteController noteController;

	private LastUpdateStore syncPrefs;

    /**
     * Filled lazily by cacheKey on its first call.
     */
    private String canonicalName;

	public NoteSyncTask(Context context) {
		super(context);

		noteController = ServiceLocator.get(NoteController.class);

		syncPrefs = ServiceLocator.get(LastUpdateStore.class);
	}

	/**
	 * Receives the fetched note list wrapped with the fetch timestamp, which is later handed to
	 * the conflict report or the push task.
	 */
	private Callback<AuthResult<TimedValue<NoteListResponse>>, Void> syncListener = new SimpleCallback<AuthResult<TimedValue<NoteListResponse>>, Void>() {

		public void onResult(String src, AuthResult<TimedValue<NoteListResponse>> result) {

			if (result.getStatus() == AuthStatus.AUTH_OK) {
				long timestamp = result.getResult().getTimestamp();

				NoteListResponse response = result.getResult().getValue();

				// Delete local copies of notes that have been removed by the server
                if (response != null && response.getDeletions().size() > 0) {

                    // Deletions are applied before pending pushes are read, so a pending local
                    // note whose guid the server deleted is no longer in the database when
                    // getNotesPendingPush runs.
                    for (String deleteGuid : response.getDeletions()) {
                        getNoteController().deleteNoteFromDb(deleteGuid);
                    }
                }

				// get the local notes that needs to be pushed to the server
				List<Note> notesToBePushed = getNoteController().getNotesPendingPush();

				// Filled only on a guid match: each clash adds the pending local note to
				// localItems and the server copy to remoteItems, so the two lists stay
				// index-aligned.
				List<Note> localItems = new ArrayList<Note>();
				List<Note> remoteItems = new ArrayList<Note>();

				if (response != null && response.getNotes().size() > 0) {
					List<Note> valuesToSave = new ArrayList<Note>();
					// Iterate through the remote notes and check for conflicts with the local notes
					for (Note remote : response.getNotes()) {
						// For example, remote notes A and B against pending local notes B and C: A
						// goes to valuesToSave, B goes to remoteItems with local B in localItems,
						// and C is untouched.
						boolean conflict = false;
						for (Note local : notesToBePushed) {
							if (remote.getNoteGuid().equals(local.getNoteGuid())) {
								localItems.add(local);
								conflict = true;
								break;
							}
						}

						if (!conflict) {
							valuesToSave.add(remote);
						} else {
							remoteItems.add(remote);
						}
					}

					// Non-clashing server notes are saved even when a conflict is reported next,
					// so only the clashing notes wait for resolution.
					getNoteController().saveNotes(valuesToSave);

					// A conflict ends the pass here without starting a push; the caller receives
					// both versions of each clashing note.
					if (remoteItems.size() > 0) {
						notifySyncConflict(remoteItems, localItems, timestamp);
					} else {
						// Local notes has changed, push to the server.
						InventorySyncTask task = new InventorySyncTask(getContext(), remoteItems, DeviceSource.OTHER_DEVICE, timestamp);
						// The push result comes back through pushListener, which hands it to this
						// task's callback unchanged.
						ExecutionBuilder builder = AgentHub.prepareWithTag(this, task);

						builder.onSuccess(pushListener);
						builder.setCacheable(true);
						builder.build();
					}
				} else {

					// Local notes has changed, push to the server.
					InventorySyncTask task = new InventorySyncTask(getContext(), remoteItems, DeviceSource.OTHER_DEVICE, timestamp);
					ExecutionBuilder builder = AgentHub.prepareWithTag(this, task);

					builder.onSuccess(pushListener);
					builder.setCacheable(true);
					builder.build();
				}
			} else {

				// A non-OK fetch status asks the parent class for another token refresh while
				// canRetry allows it; otherwise the authentication failure is reported.
				if (canRetry()) {
					refreshToken(true);
				} else {
					onRefreshFailure();
				}
			}
		}
	};

	private Callback<AuthResult<SyncResult<Note>>, Void> pushListener = new SimpleCallback<AuthResult<SyncResult<Note>>, Void>() {

		public void onResult(String key, AuthResult<SyncResult<Note>> result) {

			// Pass the push result on to this task's callback.
			getCallback().onResult(cacheKey(), result);
		}
	};

	/**
	 * Builds an AUTH_OK result with SYNC_CONFLICT status carrying the index-aligned remote and
	 * local lists and the fetch timestamp.
	 */
	private void notifySyncConflict(List<Note> remoteItems, List<Note> localItems, long timestamp) {
		AuthResult<SyncResult<Note>> syncResponse = new AuthResult<SyncResult<Note>>();
		syncResponse.setStatus(AuthStatus.AUTH_OK);
		SyncResult<Note> resp = new SyncResult<Note>();
		resp.setRemoteItems(remoteItems);
		resp.setLocalItems(localItems);
		resp.setTimestamp(timestamp);
		resp.setStatus(SyncStatus.SYNC_CONFLICT);
		syncResponse.setResult(resp);
		getCallback().onResult(cacheKey(), syncResponse);
	}

	/**
	 * Reports AUTH_OK with SYNC_FAILED and no items, so callers can tell a missing network apart
	 * from the AUTH_FAILURE that onRefreshFailure sends.
	 */
	private void notifySyncFailed() {
		AuthResult<SyncResult<Note>> syncResponse = new AuthResult<SyncResult<Note>>();
		syncResponse.setStatus(AuthStatus.AUTH_OK);
		SyncResult<Note> resp = new SyncResult<Note>();
		resp.setStatus(SyncStatus.SYNC_FAILED);
		syncResponse.setResult(resp);
		getCallback().onResult(cacheKey(), syncResponse);
	}

	protected NoteController getNoteController() {
		return noteController;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void onFinished() {
	}

	/**
	 * Every instance returns the same key, the class's canonical name, computed on the first call.
	 */
	@Override
	public String cacheKey() {
        if (this.canonicalName == null) {
            this.canonicalName = NoteSyncTask.class.getCanonicalName();

        }
		return this.canonicalName;
	}

	@Override
	protected void onRefreshSuccess() {
		// With no network the fetch is not attempted, and the callback gets SYNC_FAILED.
		if (ConnectivityUtil.isNetworkAvailable(getContext())) {

			// Uses the "note" entry of the last-update store as the lower bound for the server
			// fetch.
			long lastUpdate = syncPrefs.getLastUpdateTime("note");

			ProductDetailFetchTask task = new ProductDetailFetchTask(lastUpdate);
			ExecutionBuilder builder = AgentHub.prepareWithTag(this, task);

			builder.onSuccess(syncListener);
			builder.setCacheable(true);
			builder.build();
		} else {
			notifySyncFailed();
		}
	}

	@Override
	protected void onRefreshFailure() {
		// The result is null here, so callers must check the status before reading it.
		AuthResult<SyncResult<Note>> syncResponse = new AuthResult<SyncResult<Note>>();
		syncResponse.setStatus(AuthStatus.AUTH_FAILURE);
		syncResponse.setResult(null);
		getCallback().onResult(cacheKey(), syncResponse);

	}
}
