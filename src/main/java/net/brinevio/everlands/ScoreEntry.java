/*
 * Plain data for one leaderboard row: text, timestamp, avatar URL and image, seen flag, optional
 * link.
 */
package net.brinevio.everlands;

import mojo.PooledQuad;

public final class ScoreEntry
{
    public String pictureUrl;
    public String title;
    public String message;
    public long timestamp;
    public PooledQuad avatarImage;
    public boolean seen;
    public String link;
}
