package unnamed;

public class TownsmenTicker extends Thread {
    private final Townsmen owner;

    public TownsmenTicker(Townsmen parent) {
        this.owner = parent;
    }

    public void run() {
        // The thread ends once the game drops its canvas.
        while (Townsmen.getCanvas(owner) != null) {
            if ((this.owner.mode == 1) && (this.owner.state == 12)) {
                try {
                    Thread.sleep(100L);
                } catch (Exception localException) {
                }

                // Rechecked after the sleep, since the canvas, mode or state may change during it.
                if ((Townsmen.getCanvas(owner) != null) && (this.owner.mode == 1) && (this.owner.state == 12)) {
                    if (Townsmen.getCanvas(owner).repaintPending) {
                        Townsmen.advanceCounter(owner);
                        // Each count follows a sleep of at least 100 ms, so onCounterTick runs at
                        // most about every 10 s.
                        if (Townsmen.getCounter(owner) % 100 == 0) {
                            Townsmen.onCounterTick(this.owner);
                        }
                    }
                }
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception localException1) {
                }
            }

            // Runs every pass, in any mode, except in state 15 or while input is pending.
            if ((this.owner.state != 15) && (!this.owner.pendingInput))
                Townsmen.tickMenu(owner);
        }
    }
}
