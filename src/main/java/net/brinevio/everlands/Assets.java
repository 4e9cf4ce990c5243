/*
 * Loads every sprite sheet, font and sprite, keeps the sheet named "image" and reads three name
 * tables for music, sounds and textures. Each table holds two strings per item. The even-index
 * string is the path passed to the platform loaders. The odd-index string is what getTextureByName
 * compares against. load must run before loadAllFrames and before any getter, since they all read
 * the fields it sets.
 */
package net.brinevio.everlands;

import mojo.DataReader;
import mojo.Font3;
import mojo.Platform;
import mojo.PooledQuad;
import mojo.Sound;
import mojo.Sprite;
import mojo.SpriteSheet;

// This class manages texture atlases (with their SpriteSheet)and sound atlases
public final class Assets {

	private static SpriteSheet	imageAtlas;

	private static String[]		soundNames;

	private static String[]		musicNames;

	private static String[]		textureNames;

	public static void load () {
		SpriteSheet.loadAll("atlases");
		Font3.loadFonts("fonts");
		Sprite.loadAll("sprites");

		imageAtlas = SpriteSheet.get("image");
		musicNames = readNames("music");
		soundNames = readNames("sounds");
		textureNames = readNames("textures");
	}

	/**
	 * The item count is read as a short and doubled, so a count of 5 reads 10 strings. Returns
	 * null when the platform yields no stream for fileName.
	 */
	private static String[] readNames (String fileName) {
		String[] names = null;

		DataReader streamObj = Platform.loadAsset(fileName);

		if (streamObj != null) {
			int itemCount = streamObj.readShort();
			names = new String[itemCount * 2];

			for (int i = 0; i < names.length; i++) {
				names[i] = streamObj.readUtf();
			}

			streamObj.release();
		}

		return names;
	}

	public static void loadAllFrames () {
		SpriteSheet[] sheets = SpriteSheet.getAll();
		for (int i = 0; i < sheets.length; i++) {
			sheets[i].loadFrames();
		}

		imageAtlas.cacheAll();
	}

	public static PooledQuad getImage (int id) {
		return imageAtlas.getCachedFrame(id);
	}

	public static PooledQuad getTexture (int id) {
		// The path sits at index id * 2, so id 3 reads textureNames[6].
		return Platform.loadTexture(textureNames[id * 2]);
	}
	
	public static PooledQuad getTextureByName(String name) {
		int count = textureNames.length / 2;
		for(int i = 0; i < count; i++ ) {
			// Scans the name half of each pair and loads the first match by its pair index.
			// Returns null when no name matches.
			if(Platform.equalsSafe(textureNames[i * 2 + 1], name)) {
				return getTexture(i);
			}
		}
			
		return null;
	}

	public static Sound getMusic (int id) {
		return Platform.createSoundClip(0, musicNames[id * 2]);
	}

	public static Sound getSound (int id) {
		return Platform.createSoundClip(1, soundNames[id * 2]);
	}

}
