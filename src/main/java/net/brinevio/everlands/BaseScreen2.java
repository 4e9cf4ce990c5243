package net.brinevio.everlands;

public class BaseScreen2 extends BaseScreen
{
    public static String versionLabel = "Everlands 1.18.4-89 ";
    public static String edition = "trial";

    static int[] topTenCounts = {
            0
    };
    static String[] topTenLabels = {
            "TOP TEN"
    };

    static int[] allTimeCounts = {
            3,
    };
    static String[] allTimeLabels = {
            "ALL TIME"
    };

    static int defaultIndex = 0;
    static int defaultLimit = 3;

    public BaseScreen2()
    {
        showOverlay = this instanceof MainMenuScreen2;
    }
}
