/*
 * Runs a note sync after a token refresh. Notes received from another device are written to the
 * local store first. Then, if online, a ProductPushTask is scheduled through AgentHub and its
 * result is turned into this task's AuthResult<SyncResult<Note>>. A successful push saves the note
 * last-update time for the user and reports SYNC_OK, while a failed push or no connection reports
 * SYNC_FAILED. An auth failure from the push either refreshes the token again or reports
 * AUTH_FAILURE. Every report goes out under one class-wide cache key.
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
import app.net.util.ConnectivityUtil;
import app.base.ServiceLocator;
import app.search.model.SearchErrorInfo;
import app.data.note.model.Note;
import note.store.NoteController;
import app.sync.model.DeviceSource;
import app.sync.model.SyncResult;
import app.sync.model.SyncStatus;
import app.sync.LastUpdateStore;

import java.util.List;

public class InventorySyncTask extends RefreshTokenTask<AuthResult<SyncResult<Note>>, Void> {

    private static final String TAG = InventorySyncTask.class.getSimpleName();

    private DeviceSource mode;
    /**
     * Only read when mode is OTHER_DEVICE.
     */
    private List<Note> items;
    private String cacheKey;
    private NoteController repository;
    private LastUpdateStore noteRepository;
    /**
     * Passed to saveLastUpdateTime with the note key after a successful push.
     */
    private long userId;

    /**
     * Receives ProductPushTask's result. On AUTH_OK, isSuccessful() true is the branch that task
     * treats as a successful post, so the last-update time is saved before SYNC_OK. Otherwise the
     * sync is reported as SYNC_FAILED.
     */
    private Callback<AuthResult<SearchErrorInfo>, Void> callback = new SimpleCallback<AuthResult<SearchErrorInfo>, Void>() {
        @Override
        public void onResult(String key, AuthResult<SearchErrorInfo> result) {
            if (result.getStatus() == AuthStatus.AUTH_OK) {
                if(result.getResult().isSuccessful()){
                    //db has been updated from other task
                    noteRepository.saveLastUpdateTime(getContext(), "note", userId);
                    InventorySyncTask.this.publishSyncOk(result.getResult());
                }else {
                    InventorySyncTask.this.publishSyncFailed(result.getResult());
                }

            } else {
                // An auth failure during the push asks for another token refresh while retries
                // remain; once they run out, the caller gets AUTH_FAILURE.
                if (canRetry()) {
                    refreshToken(true);
                } else {
                    InventorySyncTask.this.onRefreshFailure();
                }
            }
        }
    };


    public InventorySyncTask(Context context, List<Note> notes, DeviceSource mode, long userId) {
        super(context);

        this.items = notes;
        this.mode = mode;
        this.userId = userId;
        repository = ServiceLocator.get(NoteController.class);
        noteRepository = ServiceLocator.get(LastUpdateStore.class);
    }

    /**
     * Auth succeeded here, so the status stays AUTH_OK and the failure lives in the SyncResult,
     * which carries the push's error info as its source.
     */
    private void publishSyncFailed(SearchErrorInfo searchErrorInfo) {
        AuthResult<SyncResult<Note>> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_OK);
        SyncResult<Note> syncResult = new SyncResult<>();
        syncResult.setStatus(SyncStatus.SYNC_FAILED);
        syncResult.setSyncSource(searchErrorInfo);
        authResult.setResult(syncResult);
        getCallback().onResult(cacheKey(), authResult);
    }

    private void publishSyncOk(SearchErrorInfo searchErrorInfo) {
        AuthResult<SyncResult<Note>> authResult = new AuthResult<>();
        authResult.setStatus(AuthStatus.AUTH_OK);
        SyncResult<Note> syncResult = new SyncResult<>();
        syncResult.setStatus(SyncStatus.SYNC_OK);
        syncResult.setSyncSource(searchErrorInfo);
        authResult.setResult(syncResult);
        getCallback().onResult(cacheKey(), authResult);
    }

    protected NoteController getRepository(){
        return repository;
    }

    @Override
    protected void onRefreshSuccess() {
        if (mode == DeviceSource.OTHER_DEVICE) {
            //update db
            for(Note nh: items){
                // The return value of hasNote is ignored; this local write happens before the
                // connectivity check, so it is done even when the device is offline.
                getRepository().hasNote(nh);
            }
        }
        if(ConnectivityUtil.isConnected(getContext())) {
            // The push task's AuthResult arrives in callback, which maps it to this task's result.
            ExecutionBuilder execution = AgentHub.prepareWithTag(this, new ProductPushTask());
            execution.onSuccess(callback);
            execution.setCacheable(true);
            execution.build();
        } else {
            // No push is attempted offline; a blank SearchErrorInfo is attached as the sync
            // source.
            publishSyncFailed(new SearchErrorInfo());
        }
    }

    @Override
    protected void onRefreshFailure() {
        AuthResult<SyncResult<Note>> authResult = new AuthResult<>();
        // Unlike the AUTH_OK reports, no SyncResult is set on this one.
        authResult.setStatus(AuthStatus.AUTH_FAILURE);
        getCallback().onResult(cacheKey(), authResult);
    }

    @Override
    public String cacheKey() {
        if (cacheKey == null) {
            cacheKey = InventorySyncTask.class.getCanonicalName();
        }
        return cacheKey;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onFinished() {

    }

}
