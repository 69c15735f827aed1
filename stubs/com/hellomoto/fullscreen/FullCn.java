package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's full-screen Canvas API, which no registry serves: a plain
 * MIDP 2 Canvas that shows in full-screen mode, so the game's canvas runs on any emulator.
 */
public abstract class FullCn extends Canvas {
   protected FullCn() {
      setFullScreenMode(true);
   }
}
