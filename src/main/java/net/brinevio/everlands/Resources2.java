package net.brinevio.everlands;

import mojo.DataReader;
import mojo.ResourceList;

/**
 * The unit table: the unit types a board byte refers to, and the name and description of each
 * unit type number. SplashScreen sets {@code instance}.
 */
public final class Resources2 extends ResourceList {
    public static Resources2 instance;
    public Scene[] scenes;
    public String[] nodeNames;
    public String[] nodeDescriptions;

    // s16 n; n x obj Scene; strarr typeNames[type]; strarr typeDescriptions[type]
    @Override
    public final void load(DataReader reader) {
        int n = reader.readShort();
        this.scenes = new Scene[n];
        for (int i = 0; i < n; ++i) {
            // Read order follows the data: all scenes come before the two string arrays.
            this.scenes[i] = (Scene)reader.readObject();
        }
        // Indexed by unit type number, not by position in scenes.
        this.nodeNames = localizeAll(reader.readStringArray());
        this.nodeDescriptions = localizeAll(reader.readStringArray());
    }
}
