/*
 * Holds the game id the host app passes in; the id cannot change once the object is built.
 */
package cn.uc.gamesdk.lib.global;

/**
 * 游戏参数
 */
public class GameParam {

    private final int gameId;

    public GameParam(int gameId) {
        this.gameId = gameId;
    }

    public int getGameId() {
        return gameId;
    }

}
