package unnamed;

public class TownsmenTicker extends Thread {
    private final Townsmen owner;

    public TownsmenTicker(Townsmen parent) {
        this.owner = parent;
    }

    public void run() {
        // The thread ends once the game drops its canvas.
        while (Townsmen.getGameCanvas(owner) != null) {
            if ((this.owner.gameMode == 1) && (this.owner.currentScreen == 12)) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }

                // Rechecked after the sleep, since the canvas, mode or state may change during it.
                if ((Townsmen.getGameCanvas(owner) != null) && (this.owner.gameMode == 1) && (this.owner.currentScreen == 12)) {
                    if (Townsmen.getGameCanvas(owner).repaintPending) {
                        Townsmen.incTicks(owner);
                        // Each count follows a sleep of at least 100 ms, so incDay runs at
                        // most about every 10 s.
                        if (Townsmen.getTicks(owner) % 100 == 0) {
                            Townsmen.incDay(this.owner);
                        }
                    }
                }
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }

            // Runs every pass, in any mode, except in state 15 or while the script is paused.
            if ((this.owner.currentScreen != 15) && (!this.owner.scriptPaused))
                Townsmen.incScriptTicks(owner);
        }
    }
}
