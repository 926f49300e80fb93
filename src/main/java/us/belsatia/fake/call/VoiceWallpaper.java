/*
 * Live wallpaper service whose engine adds nothing to the default Engine behaviour.
 */
package us.belsatia.fake.call;

import android.service.wallpaper.WallpaperService;

public class VoiceWallpaper extends WallpaperService  {

    @Override
    public Engine onCreateEngine() {
        return new VoiceEngine();
    }

    class VoiceEngine extends Engine {

        public VoiceEngine() {

            super();
        }
    }
}
