// Stand-in for the VAP player (not served by any registry; it decodes and draws video with OpenGL):
// the config that the player hands its listener. VapComponent reads none of it.
package com.tencent.qgame.animplayer;

public class AnimConfig {
}
