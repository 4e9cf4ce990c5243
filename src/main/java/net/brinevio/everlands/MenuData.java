package net.brinevio.everlands;

import mojo.Font3;

/**
 * The data a MenuController builds its list view from: the two tab groups, fonts, colours, the
 * selected tab values and the rows.
 */
public final class MenuData
{
	/**
	 * Plain fields with Java defaults until filled in: arrays and fonts null, numbers 0, flags
	 * false.
	 */
	public int[] topTenValues, allTimeValues;
	public String[] topTenLabels, allTimeLabels;
	public Font3 headerFont, labelFont;
	public int titleColor, highlightColor, normalColor, selectedColor, unselectedColor, selectedIndex, selectedGroup;
	public boolean showTotals;
	public MenuItem[] items;
}
