/*
 * Drives the game from a Canvas in one of two ways, chosen by bit 0x1000 of stateFlags. With the
 * bit set, run loops at about one frame per 100 ms, calling game.tick and repainting while
 * repaintPending is true, and key events go to the game. Without it, run waits up to delayMs, or
 * until a key release wakes it, then passes stateFlags with bit 0x400 to handleCommand once.
 * startLoop sets both flags and starts the thread that executes run.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    private Townsmen game;
    private int delayMs;
    private int stateFlags;
    public boolean running;
    public boolean repaintPending;
    private long lastFrameTime;

    public GameCanvas(Townsmen game, int delayMs, int stateFlags) {
        this.game = game;
        this.delayMs = delayMs;
        this.stateFlags = stateFlags;
    }

    public void startLoop(boolean running, boolean repaintPending) {
        this.running = running;
        this.repaintPending = repaintPending;
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        this.game.paintScreen(g);
    }

    public void keyPressed(int code) {
        if ((this.stateFlags & 0x1000) != 0) {
            if (!this.game.tutorialMode) {
                this.game.onKey(code);
            } else {
                // While a tutorial runs, the first key only clears scriptPaused and returns to
                // mode 1.
                if (this.game.scriptPaused) {
                    this.repaintPending = true;
                    this.game.scriptPaused = false;
                    this.game.setGameMode(1);
                    return;
                }
                // In tutorial mode only codes 22 and -11 reach onKey; all other keys are ignored.
                if ((code == 22) || (code == -11)) {
                    this.game.onKey(code);
                }
            }
        }
    }

    public void keyRepeated(int code) {
        if (((this.stateFlags & 0x1000) != 0) && (!this.game.tutorialMode)) {
            this.game.onNumberKey(code);

        }
    }

    public void keyReleased(int code) {
        if ((this.stateFlags & 0x1000) != 0) {
            if (!this.game.tutorialMode)
                this.game.onKeyReleased(code);
        } else {
            // Replaces all flags with 4 and wakes run() before delayMs ends, so handleCommand gets
            // 0x404.
            this.stateFlags = 4;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public void run() {
        if ((this.stateFlags & 0x1000) != 0) {
            do {
                if (this.repaintPending) {
                    this.game.tick();
                    repaint();
                    serviceRepaints();
                }
                // Sleeps only for what is left of 100 ms since the last frame ended: if tick and
                // repaint took 30 ms it sleeps 70 ms, and if they took over 100 ms it does not
                // sleep.
                long targetMs = 100L;
                long elapsed = System.currentTimeMillis() - this.lastFrameTime;
                if (elapsed < targetMs) {
                    try {
                        Thread.sleep(targetMs - elapsed);
                    } catch (Exception e) {
                    }
                }
                // Taken after the sleep, so the next frame's elapsed time counts from here.
                this.lastFrameTime = System.currentTimeMillis();

            } while (this.running);
        } else {
            synchronized (this) {
                try {
                    // Waits at most delayMs, and a notifyAll from keyReleased ends the wait early;
                    // with delayMs 0 the wait has no time limit.
                    wait(this.delayMs);
                } catch (Exception e) {
                }
            }
            this.game.handleCommand(this.stateFlags | 0x400, false);
        }
    }

    public void showNotify() {
        // Unlocks input when the canvas is shown again on screen 12 in mode 1 or in a tutorial.
        if ((this.game.currentScreen == 12)
                && ((this.game.gameMode == 1) || (this.game.tutorialMode)))
            this.game.inputLocked = false;
    }
}
