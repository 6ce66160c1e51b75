/*
 * Dialog for picking tags: it loads all tags with a background fetch, marks those named in the
 * starting selection, and lets the user switch tags on and off, filter the list by typing and
 * create a tag from the typed text. The starting selection and whether creation is allowed arrive
 * as fragment arguments built by the newInstance factories. onCreate reads them, onCreateView
 * wires the search field, buttons and adapter, and onResume starts the fetch. Accept or cancel
 * first turns any typed text into a tag, then reports the enabled and disabled tags to the
 * selection callback and dismisses.
 */
package com.torderio.marykayandroid.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.auth.ui.LoginFragment2;

import app.db.tag.models.Tag;
import app.db.tag.models.TagListener;
import app.tasks.ItemSaveTask;
import app.tasks.ListFetchTask;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagListDialog extends BaseDialogFragment {

    /**
     * Cache key under which a new tag's save result is stored, so that onActivityCreated can look
     * the result up again.
     */
    private static final String ONE_TIME_TAG_ADD_KEY = LoginFragment2.class.getCanonicalName() + ".oneTimeTagAdd";

    private static final String LOG_TAG = TagListDialog.class.getSimpleName();

    private TagListener selectionCallback;
    /**
     * Maps tag label to push state. Labels are matched exactly, case included, against the fetched
     * tags.
     */
    private Map<String, Tag.PushState> selectedTagMap; //This is initial value map, not the final one
    private EditText searchField;
    private RecyclerView tagRecyclerView;
    private TagListAdapter tagAdapter;
    private View acceptButton;
    private View cancelButton;
    private ImageView addTagButton;
    private InputMethodManager inputMethodManager;
    /**
     * Stays true only when the dialog has no arguments; newInstance always stores an explicit
     * value.
     */
    private boolean createTagEnabled = true;


    /**
     * Used both for the save started by createTag and for the cached-result lookup in
     * onActivityCreated, which share the same key.
     */
    private Callback<Boolean, Void> addTagCallback = new SimpleCallback<Boolean, Void>() {
        @Override
        public void onCompletion(String cacheKey, Boolean success) {
            AgentHub.setDefaultKey(ONE_TIME_TAG_ADD_KEY);
        }
    };

    /**
     * Copies the starting push states onto fetched tags whose label is in selectedTagMap and
     * leaves the others as loaded. It then hands the list to the adapter, replacing whatever was
     * shown, including tags added or toggled locally.
     */
    private Callback<List<Tag>, Void> tagsLoadedCallback = new Callback<List<Tag>, Void>() {
        @Override
        public void onCompletion(String cacheKey, List<Tag> data) {
            for (Tag tag : data) {
                if (selectedTagMap.containsKey(tag.getLabel())) {
                    tag.setPushState(selectedTagMap.get(tag.getLabel()));
                }
            }

            tagAdapter.setTags(data);
        }
    };

    public TagListDialog() {
    }

    public void setSelectionCallback(TagListener selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looks up a save result cached under the same key createTag uses and delivers it to
        // addTagCallback.
        AgentHub.getCachedResult(this, ONE_TIME_TAG_ADD_KEY, addTagCallback);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getPresenter().trackState("TagList");

        if (getArguments() != null) {
            selectedTagMap = (Map<String, Tag.PushState>) getArguments().getSerializable("argSelectedTagMap");
            // getBoolean yields false when the key is absent, so a dialog built with arguments but
            // no flag has creation turned off.
            createTagEnabled = getArguments().getBoolean("argCreateTagEnabled");
        } else {
            selectedTagMap = new HashMap<>();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the window content is set, so it comes first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.tag_list_dialog, container, false);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Drops an entire inserted chunk if any of its characters is a UTF-16 surrogate, that is,
        // part of a code point above U+FFFF such as most emoji. Returning "" replaces the
        // insertion with nothing; returning null keeps the input unchanged.
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                        return "";
                    }
                }

                return null;
            }
        };

        searchField = (EditText) v.findViewById(R.id.tag_search_field);
        searchField.setFilters(new InputFilter[]{inputFilter});
        // Focus goes to the search field so that typed text lands there once the keyboard is
        // forced open below.
        searchField.requestFocus();

        addTagButton = (ImageView) v.findViewById(R.id.add_tag_btn);

        acceptButton = v.findViewById(R.id.dialog_list_accept_btn);
        cancelButton = v.findViewById(R.id.dialog_list_cancel_btn);

        tagRecyclerView = (RecyclerView) v.findViewById(R.id.tag_list_recyclerview);
        tagRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        tagAdapter = new TagListAdapter();
        tagRecyclerView.setAdapter(tagAdapter);

        // Text left in the search field is turned into a tag first, so it is included in the
        // enabled list that gets reported.
        acceptButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (searchField.getText() != null && !TextUtils.isEmpty(searchField.getText().toString())) {
                    submitSearchText();
                }

                if (selectionCallback != null) {
                    // Tags in the PARTIALLY_ENABLED state appear in neither list.
                    selectionCallback.onTagsChanged(tagAdapter.getEnabledTags(), tagAdapter.getDisabledTags());
                }
                dismiss();
            }
        });

        // Works like accept, except that when the dialog started with no selected tags an empty
        // enabled list is reported instead of the current enabled tags. The disabled tags are
        // reported either way.
        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (searchField.getText() != null && !TextUtils.isEmpty(searchField.getText().toString())) {
                    submitSearchText();
                }

                if (selectionCallback != null) {
                    if (selectedTagMap.isEmpty()) {
                        selectionCallback.onTagsChanged(new ArrayList<Tag>(), tagAdapter.getDisabledTags());
                    } else {
                        selectionCallback.onTagsChanged(tagAdapter.getEnabledTags(), tagAdapter.getDisabledTags());
                    }
                }
                dismiss();
            }
        });

        // Filtering, the keyboard's done action and the add button are wired only when creation is
        // allowed. Otherwise the add row is hidden and typing does not filter the list.
        if (createTagEnabled) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    tagAdapter.setFilterText(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitSearchText();
                    }
                    // Returning false lets the default handling of the editor action run as well.
                    return false;
                }
            });

            addTagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    submitSearchText();
                }
            });
        } else {
            View addTagContainer = v.findViewById(R.id.add_tag_container);
            addTagContainer.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Clearing the field afterwards fires the text watcher, when one is attached, which resets the
     * filter so all rows show again.
     */
    private void submitSearchText() {

        String localSearch = searchField.getText().toString();

        if (!TextUtils.isEmpty(localSearch)) {
            tagAdapter.addOrToggleTag(localSearch);
            searchField.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching on every resume means each return to the dialog reloads the list and reapplies
        // only the starting states.
        loadTags();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void loadTags() {
        // The task is built with a null argument and marked cacheable; tagsLoadedCallback receives
        // the fetched list.
        ExecutionBuilder execBuilder = AgentHub.prepareWithTag(this, new ListFetchTask(null));
        execBuilder.onSuccess(tagsLoadedCallback);
        execBuilder.setCacheable(true);
        execBuilder.build();
    }

    /**
     * Every name becomes ENABLED, and duplicate names collapse into one map entry.
     */
    public static TagListDialog newInstanceFromList(ArrayList<String> selectedTags, boolean createTagEnabled) {
        Map<String, Tag.PushState> selectedTagMap = new HashMap<>();

        for (String tagName : selectedTags) {
            selectedTagMap.put(tagName, Tag.PushState.ENABLED);
        }

        return newInstance(selectedTagMap, createTagEnabled);
    }

    public static TagListDialog newInstance(Map<String, Tag.PushState> selectedTags, boolean createTagEnabled) {
        TagListDialog tagListDialog = new TagListDialog();

        Bundle args = new Bundle();
        // The cast requires a Serializable map. A HashMap, as built by newInstanceFromList,
        // satisfies it, while a map type that is not Serializable throws ClassCastException here.
        args.putSerializable("argSelectedTagMap", (Serializable) selectedTags);
        args.putBoolean("argCreateTagEnabled", createTagEnabled);
        tagListDialog.setArguments(args);

        return tagListDialog;
    }

    /**
     * Saves the new tag in the background; the result is cached under ONE_TIME_TAG_ADD_KEY and
     * delivered to addTagCallback.
     */
    private void createTag(Tag newTag) {
        ExecutionBuilder tagBuilder = AgentHub.prepareWithTag(this, new ItemSaveTask(newTag));
        tagBuilder.onSuccess(addTagCallback);
        tagBuilder.setCacheKey(ONE_TIME_TAG_ADD_KEY);
        tagBuilder.setCacheable(true);
        tagBuilder.build();
    }

    /**
     * Holds the tags shown in the dialog. Toggling changes the Tag objects in place, so the
     * enabled and disabled lists are read straight from them.
     */
    public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagViewHolder> {

        private List<Tag> tags = new ArrayList<>();
        private String filterText = null;

        /**
         * The match ignores case, so typing "Work" finds an existing "work" and no duplicate is
         * created.
         */
        private boolean containsTag(String tagName) {
            for (int index = 0; index < tags.size(); index++) {
                if (tags.get(index).getLabel().equalsIgnoreCase(tagName)) {
                    return true;
                }
            }
            return false;
        }

        private void updateTagColor(Tag tag, TagViewHolder holder) {
            Tag.PushState pushState = tag.getPushState();
            // Skipped while detached from an activity, because the colors are resolved through it.
            // ENABLED, PARTIALLY_ENABLED and any other state each get their own color.
            if (getActivity() != null) {
                if (pushState == Tag.PushState.ENABLED) {
                    holder.icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_pink01));
                } else if (pushState == Tag.PushState.PARTIALLY_ENABLED) {
                    holder.icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_pink02));
                } else {
                    holder.icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_gray04));
                }
            }
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        /**
         * An unknown label becomes a new ENABLED tag that is saved and added. The list is then
         * sorted by Tag's natural order and the row is inserted at the tag's new position; if
         * indexOf cannot find it, the whole range is refreshed instead. A known label, matched
         * ignoring case, sets every matching tag to ENABLED rather than flipping it.
         */
        public void addOrToggleTag(String localSearch) {

            boolean found = containsTag(localSearch);

            if (!found) {
                Tag tag = new Tag();
                tag.setLabel(localSearch);
                tag.setPushState(Tag.PushState.ENABLED);

                createTag(tag);

                tags.add(tag);

                Collections.sort(tags);

                int index = tags.indexOf(tag);

                if (index >= 0) {
                    notifyItemInserted(index);
                } else {
                    notifyItemRangeChanged(0, tags.size());
                }
            } else {
                for (int count = 0; count < getItemCount(); ++count) {
                    Tag tag = tags.get(count);
                    if (tag.getLabel().equalsIgnoreCase(localSearch)) {

                        tag.setPushState(Tag.PushState.ENABLED);

                        notifyItemChanged(count);
                    }
                }
            }
        }

        public List<Tag> getDisabledTags() {

            List<Tag> disabledTags = new ArrayList<Tag>();

            for (Tag tag : tags) {
                if (tag.getPushState() == Tag.PushState.DISABLED) {
                    disabledTags.add(tag);
                }
            }

            return disabledTags;
        }

        public List<Tag> getEnabledTags() {
            List<Tag> enabledTags = new ArrayList<Tag>();

            for (Tag tag : tags) {
                if (tag.getPushState() == Tag.PushState.ENABLED) {
                    enabledTags.add(tag);
                }
            }

            return enabledTags;

        }

        @Override
        public void onBindViewHolder(final TagViewHolder holder, int position) {
            final Tag tag = tags.get(position);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // DISABLED becomes ENABLED, while ENABLED and PARTIALLY_ENABLED both become
                    // DISABLED. Only this row is recolored and no adapter notify is sent.
                    Tag.PushState pushState = tag.getPushState();
                    if (pushState == Tag.PushState.DISABLED) {
                        tag.setPushState(Tag.PushState.ENABLED);
                    } else {
                        tag.setPushState(Tag.PushState.DISABLED);
                    }


                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    updateTagColor(tag, holder);
                }
            });


            String tagLabel = tag.getLabel();
            // Long labels are cut to 40 characters plus an ellipsis, so a 45-character label shows
            // as 43 characters.
            if (tagLabel.length() > 40) {
                tagLabel = tagLabel.substring(0, 40) + "...";
            }

            holder.text.setText(tagLabel);

            updateTagColor(tag, holder);


            // Rows that do not match are collapsed to zero height instead of being removed, which
            // keeps adapter positions equal to list indices. Matching is a case-insensitive
            // substring test, and an empty filter shows every row.
            if (TextUtils.isEmpty(filterText)) {
                holder.itemView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.horizontal_row_height);
            } else if (!TextUtils.isEmpty(filterText) && tag.getLabel().toLowerCase().contains(filterText.toLowerCase())) {
                holder.itemView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.horizontal_row_height);
            } else {
                holder.itemView.getLayoutParams().height = 0;
            }
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tag_list_dialog_item, parent, false);
            TagViewHolder vh = new TagViewHolder(rowView);

            return vh;
        }

        public void setTags(List<Tag> tags) {
            // The given list is kept rather than copied, so later additions also change the
            // caller's list.
            this.tags = tags;
            notifyDataSetChanged();
        }

        public void setFilterText(String filterText) {
            this.filterText = filterText;

            // Every row is rebound so that its height is recomputed against the new filter.
            for (int index = 0; index < getItemCount(); index++) {
                notifyItemChanged(index);
            }
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView text;

            public TagViewHolder(View itemView) {
                super(itemView);

                icon = (ImageView) itemView.findViewById(R.id.tag_item_icon);
                text = (TextView) itemView.findViewById(R.id.tag_item_text);
            }
        }


    }
}
