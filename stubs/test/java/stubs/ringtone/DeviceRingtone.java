package stubs.ringtone;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device's ringer, for tests and tries under Robolectric, which has no ringtones:
 * getRingtone gives a ringtone that only remembers whether it plays.
 */
@Implements(Ringtone.class)
public class DeviceRingtone {
    private boolean playing;

    @Implementation
    protected void play() {
        playing = true;
    }

    @Implementation
    protected void stop() {
        playing = false;
    }

    @Implementation
    protected boolean isPlaying() {
        return playing;
    }

    @Implements(RingtoneManager.class)
    public static class Manager {
        @Implementation
        protected static Ringtone getRingtone(Context context, Uri ringtoneUri) {
            return Shadow.newInstanceOf(Ringtone.class);
        }
    }
}
