/*
 * Shows one existing bubble on a CanvasInABox and lets the user mark it done, toggle whether it
 * recurs, or delete it. The fragment keeps its own Bubble rebuilt from arguments; the done button,
 * the recurring checkbox and the delete action all change that object. Each change is pushed to
 * the host activity through BubbleSelectionListener. Deletion runs a DeleteBubbleTask through
 * AgentHub, and the deleted flag keeps the popup's dismiss handler from also reporting an update.
 */
package com.torderio.marykayandroid.teltetix.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.teltetix.model.Bubble;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.teltetix.task.DeleteBubbleTask;

public class BubbleSelectionFragment extends BaseFragment
{
	/**
	 * Must be implemented by the host activity; onAttach enforces this.
	 */
	public interface BubbleSelectionListener
	{
		void onBubbleUpdated(Bubble b);

		void onBubbleDeleted(int bubbleId);
	}

	BubbleSelectionListener listener;

	private int color;
	private CanvasInABox canvas;
	private Bubble bubble;
	private ImageView doneButton;

	// needed because deletion leads to onDismiss.
	private boolean deleted = false;

	private void deleteBubble(int bubbleId)
	{
		// The task is tagged with this fragment. On success the host is told of the deletion and
		// one back stack entry is popped, closing this screen.
		ExecutionBuilder builder = AgentHub.prepareWithTag(this, new DeleteBubbleTask(bubbleId));
		builder.onSuccess(new SimpleCallback<Boolean, Void>()
		{
			@Override
			public void onResult(String s, Boolean aBoolean)
			{
				// Reports the field's id; the only caller passes that same id.
				listener.onBubbleDeleted(bubble.bubbleId);
				BubbleSelectionFragment.this.getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		builder.setCacheable(true);
		builder.build();
	}

	public static BubbleSelectionFragment newInstance(Bubble bubble)
	{
		BubbleSelectionFragment f = new BubbleSelectionFragment();

		Bundle b = new Bundle();
		b.putInt("bubbleId", bubble.bubbleId);
		b.putString("bubbleText", bubble.text);
		b.putInt("bubbleColor", bubble.paint.getColor());
		b.putBoolean("recurring", bubble.recurring);
		b.putBoolean("hidden", bubble.hidden);
		f.setArguments(b);
		return f;
	}

	/**
	 * Builds a fresh popup each time the overflow item is chosen. Changes to the checkbox write
	 * straight into the bubble, and are reported to the host only when the popup is dismissed.
	 */
	private PopupWindow buildMorePopup()
	{
		final PopupWindow popup = new PopupWindow(getContext());
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.six_things_select_popup, null);

		v.findViewById(R.id.x_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				popup.dismiss();
			}
		});

		final CheckBox recurring = (AppCompatCheckBox) v.findViewById(R.id.recurring_switch);
		if (this.bubble.recurring)
		{
			recurring.setChecked(true);
		}
		else
		{
			recurring.setChecked(false);
		}
		recurring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
			{
				BubbleSelectionFragment.this.bubble.recurring = isChecked;
			}
		});

		v.findViewById(R.id.delete_prompt).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Must be set before dismiss(), because dismissing runs onDismiss, which would
				// otherwise report and redraw a bubble that is being deleted.
				deleted = true;
				deleteBubble(bubble.bubbleId);
				popup.dismiss();
			}
		});

		// Lets the popup take focus and key input while it is shown.
		popup.setFocusable(true);

		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setContentView(v);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Any close other than deletion, such as the x button, reports the bubble with its
				// current recurring flag and redraws the canvas.
				if (!deleted)
				{
					finishWithBubble(bubble, false);
					canvas.updateBubble(bubble);
				}
			}
		});
		return popup;
	}

	/**
	 * Always notifies the host; the back stack is popped only when finish is true. Both callers in
	 * this class pass false, so the screen stays open.
	 */
	private void finishWithBubble(Bubble b, boolean finish)
	{
		listener.onBubbleUpdated(b);
		if (finish)
		{
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Called by BubbleCreationFragment after an edit. The canvas is only assigned in onCreateView,
	 * so the view must already exist.
	 */
	public void updateBubble(Bubble b)
	{
		canvas.updateBubble(b);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			listener = (BubbleSelectionListener) context;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement BubbleSelectionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		color = getArguments().getInt("bubbleColor");
		bubble = new Bubble();
		bubble.bubbleId = getArguments().getInt("bubbleId");
		bubble.text = getArguments().getString("bubbleText");
		bubble.recurring = getArguments().getBoolean("recurring");
		bubble.hidden = getArguments().getBoolean("hidden");
		// A bubble shown here always has text, so it is forced to be not visible.
		bubble.visible = false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		inflater.inflate(R.menu.include_overflow_button_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout root = (FrameLayout) inflater.inflate(R.layout.six_things_select_fragment, container, false);

		doneButton = (ImageView) root.findViewById(R.id.six_things_check_done);

		// The canvas is added after the layout's children and would draw over them; bringToFront
		// keeps the done button on top and clickable.
		canvas = new CanvasInABox(getActivity(), bubble.bubbleId, bubble.text, color, bubble.hidden, bubble.recurring);
		root.addView(canvas);
		doneButton.bringToFront();
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Marking the bubble done sets hidden and reports it at once, then plays the
				// canvas animation and removes the button so it cannot be tapped again.
				bubble.hidden = true;
				finishWithBubble(bubble, false);
				canvas.startAnimation();
				doneButton.setVisibility(View.GONE);
			}
		});
		return root;
	}

	//for menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			getActivity().onBackPressed();
			return true;
		}
		else if (itemId == R.id.action_more)
		{
			PopupWindow morePopup = buildMorePopup();
			// Places the popup at the top-right of the activity's content view with no offset.
			morePopup.showAtLocation((View) getActivity().getWindow().findViewById(android.R.id.content), Gravity.TOP | Gravity.RIGHT, 0, 0);
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// While this screen is resumed the window is neither resized nor panned for the keyboard.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}
}
