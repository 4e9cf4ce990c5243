/*
 * Plain data holder for one score-list row, read by MenuController when drawing rows.
 */
package net.brinevio.everlands;

public final class MenuItem
{
	public int time;
	public String userId;
	public String detail;
	public int rank;
	public int points;
	public boolean highlighted;
}
