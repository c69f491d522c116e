/*
 * Play, pause and close controls that MainActivity implements and PlayerHolder stores.
 */
package com.meldero.radiostream.radiostream;

public interface IPlayer {
    public void play();

    public void pause();

    public void close();
}
