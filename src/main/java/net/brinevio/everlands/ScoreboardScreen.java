/*
 * Leaderboard screen driven by FacebookSession2 events. onStart subscribes to the session and
 * calls requestData, which picks one step: log in, submit the pending score, or fetch a page of
 * the board. Session events 2 and 4 call requestData again so the next step runs; events 1, 3 and
 * 5 show a failure message, and event 6 delivers the rows. Opening the profile stores the current
 * name in previousName, and on return onStart only renames highlighted rows instead of fetching
 * again.
 */
package net.brinevio.everlands;

import mojo.Platform;

public final class ScoreboardScreen extends MenuScreen
{
	public static ScoreboardScreen instance = new ScoreboardScreen();
	private String previousName;
	
	public final void onStart()
	{
		super.onStart();
		if (!Platform.isNetworkConnected())
		{
			showMessage(localize("Connection Failed"), false);
		}
		else
		{
			final FacebookSession2 session2 = FacebookSession2.instance;
			session2.addListener(this);
			if (previousName != null)
			{
				final String name = session2.getName();
				if (!Platform.equalsSafe(name, previousName))
				{
					// The last shown rows are reused: highlighted rows take the new name and the
					// list is redrawn.
					final MenuItem[] items = menuData.items;
					final int len = items.length;
					for (int i = 0; i < len; i++)
					{
						final MenuItem item = items[i];
						if (item.highlighted)
						{
							item.detail = name;
							showItems(items);
						}
					}
				}
				// Cleared so the next start fetches normally.
				previousName = null;
			}
			else
			{
				requestData();
			}
		}
	}
	
	public final void onStop()
	{
		// Unsubscribes so session events no longer reach a stopped screen.
		FacebookSession2.instance.removeListener(this);
		super.onStop();
	}
	
	private void requestData()
	{
		final FacebookSession2 session2 = FacebookSession2.instance;
		if (!session2.isLoggedIn())
		{
			showMessage(localize("Connecting..."), true);
			session2.login();
		}
		else if (GameApp.isFlag(2)
			&& FacebookSession2.hasScore(selectedIndex))
		{
			showMessage(localize("Sending Score..."), true);
			session2.submitScore(selectedIndex);
		}
		else
		{
			showMessage(localize("Retrieving Data..."), true);
			session2.fetchLeaderboard(selectedIndex, selectedGroup, pageSize);
		}
	}
	
	public final void notify(final int eventCode, final Object source, final Object args)
	{
		// Events the base class handles, from the list view or the message overlay, stop here.
		if (!super.dispatchEvent(eventCode, source, args)) {
			if (source == FacebookSession2.instance)
			{
				boolean refresh = false;
				switch (eventCode)
				{
				case 2:
				case 4:
					refresh = true;
					break;
				case 1:
				case 3:
				case 5:
					showMessage(localize("Connection Failed"), false);
					break;
				case 6:
					hideMessage();
					showItems((MenuItem[])args);
					break;
				}
				if (refresh)
				{
					requestData();
				}
			}
			else if (source instanceof Widget)
			{
				final Widget widget = (Widget)source;
				final int action = widget.getActionId();
				switch (action)
				{
				case 1: // back
					goBack();
					break;
				case 2: // profile
					Util.playSound(175);
					previousName = FacebookSession2.instance.getName();
					GameApp.app.pushScene(ProfileScreen.INSTANCE);
					break;
				}
			}
		}
	}
	
	/**
	 * Unlike the base version, a changed board also re-requests data and asks for a garbage
	 * collection.
	 */
	protected final void setSelectedIndex(final int index)
	{
		if (selectedIndex != index)
		{
			selectedIndex = index;
			Util.playSound(175);
			requestData();
			Platform.collectGarbage();
		}
	}
	
	protected final void setSelectedGroup(final int index)
	{
		if (selectedGroup != index) {
			selectedGroup = index;
			Util.playSound(175);
			requestData();
			Platform.collectGarbage();
		}
	}
	
	protected final void layoutFooter(final Container parent)
	{
		// Action ids 1 and 2 match the widget cases in notify.
		final Widget button = addBackButton(parent);
		button.setActionId(1);
		button.addListener(this);
		final Widget button2 = addTextButton(parent, localize("Profile"), null, -1);
		button2.setActionId(2);
		button2.addListener(this);
	}
}
