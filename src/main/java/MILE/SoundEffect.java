/*
 * Wraps one media Player so a sound can sit in Engine slots.
 */
package MILE;

import javax.microedition.media.Player;

public class SoundEffect {

    Player player;

    public SoundEffect() {
    }
}
