/*
 * Base screen for list menus. buildRoot fills a MenuData from the base class's value and label
 * arrays and creates a MenuController that reports back to this screen. layoutControls records the
 * container that showItems later clears and refills. dispatchEvent routes controller events to
 * setSelectedIndex and setSelectedGroup, which subclasses override to react. buildRoot and
 * layoutControls must both have run before showItems.
 */
package net.brinevio.everlands;

import mojo.FontSelector;

public class MenuScreen extends BaseScreen2
{
	protected MenuData menuData;
	protected int selectedIndex;
	protected int selectedGroup;
	protected int pageSize;

	private ComponentGroup rootWidget;
	private Container container;
	private MenuController listView;

	protected final void buildRoot()
	{
		selectedIndex = defaultIndex;
		// defaultGroup is read from the base class.
		selectedGroup = defaultGroup;
		// A subclass may preset pageSize; zero means the default of 10.
		if (pageSize == 0)
		{
			pageSize = 10;
		}
		final MenuData data = new MenuData();
		data.topTenValues = topTenValues;
		data.topTenLabels = localizeAll(topTenLabels);
		data.allTimeValues = allTimeValues;
		data.allTimeLabels = localizeAll(allTimeLabels);
		data.headerFont = FontSelector.getFont(6);
		data.labelFont = FontSelector.getFont(6);
		data.titleColor = 0xFFAFABA2;
		data.highlightColor = 0xFF00FF00;
		data.normalColor = 0xFFFFFFFF;
		data.selectedColor = 0xFFFFFFFF;
		data.unselectedColor = 0xFFBBBBBB;
		data.showTotals = false;
		// When neither group has more than one label, the header uses font 3 instead of 6.
		if (topTenLabels.length <= 1 && allTimeLabels.length <= 1)
		{
			data.labelFont = FontSelector.getFont(3);
		}
		this.menuData = data;
		listView = new MenuController();
		listView.setData(data);
		listView.addListener(this);
		rootWidget = createScreenGroup(0);
		setRoot(rootWidget);
	}

	protected final void layoutControls(final Container parent)
	{
		placeAt(parent, 128, scale(5), 0);
		container = parent;
	}

	public void notify(final int actionId, final Object target, final Object args)
	{
	}

	/**
	 * Returns false when the event belongs to neither the list view nor the message overlay, so
	 * subclasses handle it themselves.
	 */
	protected final boolean dispatchEvent(final int actionId, final Object target, final Object args)
	{
		boolean handled = true;
		if (target == listView)
		{
			switch (actionId)
			{
			// Event ids 1 and 2 are the group types packed by MenuController, and args holds the
			// chosen value.
			case 1:
				setSelectedIndex(((Integer)args).intValue());
				break;
			case 2:
				setSelectedGroup(((Integer)args).intValue());
				break;
			default:
				break;
			}
		}
		else if (target == messageOverlay)
		{
			forceBack();
		}
		else
		{
			handled = false;
		}
		return handled;
	}
	
	protected final void showItems(final MenuItem[] items)
	{
		menuData.items = items;
		// Copied so buildLayout can colour the selected header labels.
		menuData.selectedIndex = selectedIndex;
		menuData.selectedGroup = selectedGroup;
		// The container is emptied and rebuilt, then resized so the new children are laid out.
		container.removeAll();
		listView.buildLayout(container);
		container.onResize();
	}

	protected void setSelectedIndex(final int index)
	{
		if (selectedIndex != index)
		{
			selectedIndex = index;
			Util.playSound(175);
		}
	}

	protected void setSelectedGroup(final int index)
	{
		if (selectedGroup != index)
		{
			selectedGroup = index;
			Util.playSound(175);
		}
	}
}
