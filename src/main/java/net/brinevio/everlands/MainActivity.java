package net.brinevio.everlands;

import android.os.Bundle;

import mojo.GameActivity;
import mojo.Platform;

public class MainActivity extends GameActivity
{
    @Override
    public void onCreate(Bundle state)
    {
        // Platform.app must be set before super.onCreate, which starts the platform that reads it.
        Platform.app = new GameApp();

        super.onCreate(state);
    }
}
