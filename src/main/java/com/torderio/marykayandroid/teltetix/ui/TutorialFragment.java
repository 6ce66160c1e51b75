/*
 * Plays a looping, frame-by-frame tutorial animation made of drawable resources and lets the user
 * leave it. onCreateView marks the tutorial active with the host, loads the frames into a
 * FrameAnimator, and uses its frame callback to pause at certain frames. At frame 68 the animation
 * stops and finished lets a tap on the animation close the screen; the done text closes it at any
 * time. Either exit stops playback, stores that the tutorial should no longer be shown, tells the
 * host the tutorial is inactive and pops the back stack.
 */
package com.torderio.marykayandroid.teltetix.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.FrameAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.prefs.AppPreferences;

/**
 * Tutorial Screen for Six Things.
 */
public class TutorialFragment extends BaseFragment
{
	static final String TAG = TutorialFragment.class.getSimpleName();

	interface TutorialListener
	{
		void setTutorialActive(boolean active);
	}

	private TutorialListener listener;

	private FrameAnimator animationPlayer;
	private ImageView animationView;
	private TextView doneText;
	private TextView bottomText;

	boolean finished = false;

	/**
	 * Needs animationView to be assigned first, so it is called from onCreateView. The loop is
	 * end-exclusive, so it collects frames 19 to 87, which is 69 frames.
	 */
	private void loadTutorialFrames()
	{
		int frameStart = 19;
		int frameEnd = 88;
		final List<Integer> spritePages = new ArrayList<>();
		for (int i = frameStart; i < frameEnd; i++)
		{
			// Files are named with 5 digits like 00001 or 00042
			String name = (this.isTablet() ? "six_things_tutorial_tablet_" : "six_things_tutorial_phone_") + String.format(Locale.US, "%05d", i);
			// For example, i = 19 on a phone gives "six_things_tutorial_phone_00019".
			// getIdentifier returns 0 when no such drawable exists, and that id is added as is.
			int id = getResources().getIdentifier(name, "drawable", getActivity().getApplicationContext().getPackageName());
			spritePages.add(id);
		}

		// FrameAnimator needs an int[]
		int[] spriteIDs = new int[spritePages.size()];
		int index = 0;
		for (int id : spritePages)
		{
			spriteIDs[index++] = id;
		}

		animationPlayer = new FrameAnimator(animationView);
		// Every frame is added with the same value, 100.
		animationPlayer.addFrames(spriteIDs, 100);
	}


	public static TutorialFragment newInstance()
	{
		TutorialFragment fragment = new TutorialFragment();
		return fragment;
	}

	/**************************************************************************
	 Fragment life cycle methods
	 **************************************************************************/

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			listener = (TutorialListener) context;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement TutorialListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		// no action bar entries.
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.six_things_tutorial, container, false);
		animationView = (ImageView) v.findViewById(R.id.six_things_tutorial_animation);
		doneText = (TextView) v.findViewById(R.id.six_things_tutorial_done_text);
		bottomText = (TextView) v.findViewById(R.id.six_things_tutorial_bottom_text_tablet);
		// Only tablet layouts are expected to contain this view, so findViewById may return null.
		// The three strings are joined with bullets, as "A  •  B  •  C".
		if (this.isTablet() && bottomText != null)
		{
			String text1 = getResources().getString(R.string.six_things_tutorial_bottom_text_1);
			String text2 = getResources().getString(R.string.six_things_tutorial_bottom_text_2);
			String text3 = getResources().getString(R.string.six_things_tutorial_bottom_text_3);
			String totalText = text1 + "  \u2022  " + text2 + "  \u2022  " + text3;
			bottomText.setText(totalText);
		}
		// Called on every view creation; both exits set it back to false.
		listener.setTutorialActive(true);

		loadTutorialFrames();

		doneText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				animationPlayer.stop();
				AppPreferences.setShowTutorial(getContext(), false);
				listener.setTutorialActive(false);
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		animationView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only allow exit if we've finished the animation.
				if (finished)
				{
					animationPlayer.stop();
					AppPreferences.setShowTutorial(getContext(), false);
					listener.setTutorialActive(false);
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
		});
		animationPlayer.setFrameListener(new FrameAnimator.FrameListener()
		{
			@Override
			public void onFrameChanged(int frame)
			{
				// At the first frame, pause before the animation starts again
				if (frame == 0)
				{
					animationPlayer.stop();
					v.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (getView() == v)
							{
								animationPlayer.start();
							}
						}
					}, 500);
				}
				// At frame 25, pause the animation briefly
				if (frame == 25)
				{
					animationPlayer.stop();
					v.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (getView() == v)
							{
								animationPlayer.start();
							}
						}
					}, 200);
				}
				// At frame 68, stop the animation and allow exit by tapping it.
				if (frame == 68)
				{
					animationPlayer.stop();
					finished = true;
				}
			}
		});
		animationPlayer.start();

		return v;
	}

	@Override
	public void onDestroyView()
	{
		// Stops frame callbacks before the view they use goes away.
		animationPlayer.stop();
		super.onDestroyView();
	}


	//for menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			// Unlike the done text, the home button closes the whole activity and leaves the
			// tutorial preference unchanged.
			getActivity().finish();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
}
