package com.vodafone.v10.system.media;

/**
 * Stand-in for the handset's media player, which no registry serves. It plays no sound: it keeps
 * the sound's bytes and whether it is playing, which getState reports as 2 from play until stop.
 */
public class MediaPlayer {
    private byte[] data;

    private int state;

    private boolean loop;

    public MediaPlayer(byte[] data) {
        this.data = data;
    }

    public void play() {
        this.play(false);
    }

    public void play(boolean loop) {
        this.loop = loop;
        this.state = 2;
    }

    public void stop() {
        this.state = 0;
    }

    public int getState() {
        return this.state;
    }
}
