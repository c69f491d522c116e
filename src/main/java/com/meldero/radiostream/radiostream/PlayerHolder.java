/*
 * Process-wide singleton giving other components the current IPlayer. createInstance makes the
 * holder once and replaces its player on every call, so the latest caller wins; getInstance
 * returns null before the first call.
 */
package com.meldero.radiostream.radiostream;

public class PlayerHolder {
    private IPlayer player;

    private static PlayerHolder instance;

    private PlayerHolder() {

    }

    public static void createInstance(IPlayer player) {
        if (instance == null) {
            instance = new PlayerHolder();
        }

        instance.setPlayer(player);
    }

    public static PlayerHolder getInstance() {
        return instance;
    }

    public IPlayer getPlayer() {
        return player;
    }

    public void setPlayer(IPlayer player) {
        this.player = player;

    }
}
