package com.vodafone.v10.system.media;

/**
 * Stand-in for the handset's media player, which no registry serves. It plays no sound: it keeps
 * only whether it is playing, which getState reports as 2 from play until stop.
 */
public class MediaPlayer {
    private int state;

    public MediaPlayer(byte[] data) {
    }

    public void play() {
        this.play(false);
    }

    public void play(boolean loop) {
        this.state = 2;
    }

    public void stop() {
        this.state = 0;
    }

    public int getState() {
        return this.state;
    }
}
