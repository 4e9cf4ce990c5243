package net.brinevio.everlands;

import mojo.PooledQuad;

public final class ScoreEntry
{
    public String userId;
    public String score;
    public String location;
    public long timestamp;
    public PooledQuad avatarImage;
    public boolean isLocked;
    public String badge;
}
