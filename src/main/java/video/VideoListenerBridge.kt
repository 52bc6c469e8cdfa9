package video

import player.Player

/** Passes the video renderer's callbacks on to its owner's player. */
class VideoListenerBridge(val owner: Owner) {
    class Owner(val player: Player)
}
