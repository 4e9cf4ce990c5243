/*
 * Shared base for the game's screens, holding static version, edition and leaderboard label
 * tables, and enabling the backdrop only when the screen is a MainMenuScreen2.
 */
package net.brinevio.everlands;

public class BaseScreen2 extends BaseScreen
{
    public static String versionLabel = "Everlands 1.18.4-89 ";
    public static String edition = "trial";

    static int[] topTenValues = {
            0
    };
    static String[] topTenLabels = {
            "TOP TEN"
    };

    static int[] allTimeValues = {
            3,
    };
    static String[] allTimeLabels = {
            "ALL TIME"
    };

    static int defaultIndex = 0;
    static int defaultGroup = 3;

    public BaseScreen2()
    {
        showBackdrop = this instanceof MainMenuScreen2;
    }
}
