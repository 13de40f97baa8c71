package com.nokia.mid.sound;

/**
 * Plain stand-in for the phone's speaker (the Nokia sound API, which no registry serves): it
 * takes the tunes the game hands it and stays silent.
 */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    /**
     * Plays nothing in this stub, unlike the Nokia class, which sounds the tune.
     */
    public void play(int loops) {
    }

    public void stop() {
    }
}
