/*
 * Sets up the application when the platform enters it. It fixes a logical resolution and the 16.16
 * scale factors between that resolution and the screen, loads assets, and starts on a splash
 * screen. When rendering pauses, it writes volumes, a flags word, high scores, session state and
 * analytics state into numbered save slots. It also maps resource type codes to the classes that
 * read them.
 */
package net.brinevio.everlands;

import mojo.AffineMatrix;
import mojo.Font;
import mojo.Font2;
import mojo.FontSelector;
import mojo.GlState;
import mojo.Platform;
import mojo.ResourceList;
import mojo.InterpolatedCurve;
import mojo.SceneManager;
import mojo.Utf8StringBuilder;

public final class GameApp extends SceneManager
{
    public static GameApp app;
    /**
     * Created with 1024 in onEnter; saveAll reuses it for each slot it writes.
     */
    static SaveStore saveStore;
    /**
     * saveAll returns without writing while this is false, which is its default.
     */
    static boolean ready;
    /**
     * Bits read by isFlag and changed by setFlag; it is saved with writeByte, so only its low 8
     * bits are written.
     */
    static int flags;

    @Override
    public final void onEnter()
    {
        app = this;

        appName = "EverlandsUniversalHD";
        appVersion = "1.18.4";
        platformName = "Android";
        saveStore = new SaveStore(1024);

        // Clamp the logical height and derive the width from the screen's aspect ratio
        int screenWidth = Platform.getScreenWidth();
        int screenHeight = Platform.getScreenHeight();
        int lockedHeight = MathUtil.clamp (screenHeight, 960, 1024);
        // For a 2560x1600 screen, the height clamps to 1024 and the width is 1024 * 2560 / 1600 =
        // 1638, which stays 1638 after the rounding below; a width of 1639 would become 1640.
        int lockedWidth = lockedHeight * screenWidth / screenHeight;

        if (lockedWidth < 0)
        {
            lockedWidth = 0;
            lockedHeight = lockedWidth * screenHeight / screenWidth;
        }

        // Round both dimensions up to even values
        logicalWidth = (lockedWidth + 1) & ~1;
        logicalHeight = (lockedHeight + 1) & ~1;

        // These are 16.16 ratios: scaleX maps screen pixels to logical units and inverseScaleX
        // maps the other way; 1638 logical units on 2560 pixels gives 1638 * 65536 / 2560 = 41932.
        scaleX = logicalWidth * 65536 / Platform.getScreenWidth();
        scaleY = logicalHeight * 65536 / Platform.getScreenHeight();
        inverseScaleX = Platform.getScreenWidth() * 65536 / logicalWidth;
        inverseScaleY = Platform.getScreenHeight() * 65536 / logicalHeight;

        resetProjection();

        // Smooth fonts are forced whenever the logical pixel count differs from the screen's, that
        // is, whenever scaling happens.
        Font2.forceSmooth = Platform.getScreenWidth() * Platform.getScreenHeight() != logicalWidth * logicalHeight;

        Assets.load();

        new AffineMatrix();
        new AffineMatrix();
        new AffineMatrix();
        Util.textBuilder = new Utf8StringBuilder (16);

        GlState.current.setBlendFunc (3);

        SplashScreen splash = new SplashScreen();

        splash.onStart();
        forceScene (splash);
    }

    @Override
    public final void onRenderingPaused()
    {
        super.onRenderingPaused();
        saveAll();
    }

    @Override
    public final void onBack()
    {
        Util.playSound (175);
    }

    /**
     * Writes three slots in this order, each from a fresh prepareBuffer. Slot 1 holds music
     * volume, sound volume, flags and high scores. Slot 3 holds the session state. Slot 2 holds
     * analytics state and is saved only when the tracker's save returns true.
     */
    static void saveAll()
    {
        if (!ready)
        {
            return;
        }

        int musicVolume = Platform.getVolume (0);
        int soundVolume = Platform.getVolume (1);
        ByteStream s = saveStore.prepareBuffer();

        s.writeByte (musicVolume);
        s.writeByte (soundVolume);
        s.writeByte (flags);

        HighScores.instance.writeSave (s);

        saveStore.save (1);
        s = saveStore.prepareBuffer();

        FacebookSession2.instance.saveState (s);

        saveStore.save (3);
        s = saveStore.prepareBuffer();

        if (AnalyticsTracker.instance.save (s))
        {
            saveStore.save (2);
        }
    }

    public static boolean isFlag (int flag)
    {
        return (flags & flag) != 0;
    }

    public static void setFlag (int flag, boolean value)
    {
        // Clears the flag's bits, then ORs them back only when value is true: with flags 0b0110,
        // setFlag(2, false) gives 0b0100.
        flags = ((value) ? (flag) : (0)) | (flags & ~flag);
    }

    @Override
    public final ResourceList createResource (int type)
    {
        ResourceList scene;

        // Type codes not listed here, such as 0 or 30, throw IllegalArgumentException, so resource
        // data may only use these codes.
        switch (type)
        {
            case 3:
                scene = new ChoiceScreen();
                break;
            case 7:
                scene = new Font2();
                break;
            case 8:
                scene = new Font();
                break;
            case 9:
                scene = new FontSelector();
                break;
            case 10:
                scene = new ButtonOverlay();
                break;
            case 13:
                scene = new TransformNode();
                break;
            case 14:
                scene = new AccountRegistry();
                break;
            case 15:
                scene = new ShareScreen();
                break;
            case 16:
                scene = new WorldSelectScreen();
                break;
            case 17:
                scene = new StrategySet();
                break;
            case 20:
                scene = new LevelList();
                break;
            case 21:
                scene = new BackupManager();
                break;
            case 22:
                scene = new HighScores();
                break;
            case 23:
                scene = new ConfirmScreen();
                break;
            case 24:
                scene = new LevelData();
                break;
            case 25:
                scene = new Scene();
                break;
            case 26:
                scene = new Resources2();
                break;
            case 27:
                scene = new InterpolatedCurve();
                break;
            case 28:
                scene = new FrameAnimator();
                break;
            case 29:
                scene = new Composition();
                break;
            case 31:
                scene = new SpriteSequence();
                break;
            case 33:
                scene = new TermsScreen();
                break;
            case 34:
                scene = new TilePool();
                break;
            case 35:
                scene = new TipList();
                break;
            default:
                throw new IllegalArgumentException ("unknown type " + type);
        }

        return scene;
    }
}
