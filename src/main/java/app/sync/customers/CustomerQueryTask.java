/*
 * Searches the repository for customers and tags matching the query, passing the archived and
 * deleted flags through. It returns the matches paired with the query text, so a receiver can tell
 * which query a result answers.
 */
package app.sync.customers;

import android.util.Pair;

import java.util.List;

import app.search.model.SearchResultItem;

public class CustomerQueryTask extends RepoTask<Pair<List<SearchResultItem>,String>, Void> {
    
    private final String query;

    private String canonicalName;
  
    private boolean deleted;
    
    private boolean archived;
    
    public CustomerQueryTask(String query, boolean archived, boolean deleted){
        this.query= query;
        this.archived= archived;
        this.deleted = deleted;
    }

	@Override
	public void cancel() {
		
	}

    @Override
    public String getKey() {
        // The key includes the time of the first getKey() call, so separate instances rarely share
        // a key, while one instance keeps the same key on every later call.
        if (canonicalName== null){
            canonicalName = CustomerQueryTask.class.getCanonicalName()+
                    getRepo().getClass().getCanonicalName() + System.currentTimeMillis();
        }
        return canonicalName;
    }

    @Override
    public void run() {
        
        List<SearchResultItem> customersAndTags= null;

        //search customers and tags
        customersAndTags= getRepo().searchCustomersAndTags(query, archived, deleted);

        getCallback().onResult(getKey(), new Pair<List<SearchResultItem>, String>(customersAndTags, query));
    }

	@Override
	public void onCleanup() {
		
	}
}
