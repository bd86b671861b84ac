package unnamed;

public class TownsmenStateThread extends Thread {
    private final Townsmen owner;

    public TownsmenStateThread(Townsmen parent) {
        this.owner = parent;
    }

    /**
     * Runs one transition and then ends.
     */
    public void run() {
        switch (Townsmen.updateState(this.owner)) {
            case 7:
                Townsmen.setState(owner, Townsmen.stateFor(22));
                break;
            case 12:
                Townsmen.prepare(this.owner);
                if (this.owner.dialogOpen) {
                    // The dialog's target is resolved from the current substate.
                    Townsmen.setState(owner, Townsmen
                            .resolveState(owner, Townsmen.getSubState(this.owner)));
                    Townsmen.setTimer(owner, 5);
                    try {
                        // Pauses 300 ms after the timer is set while the dialog is open.
                        Thread.sleep(300L);
                    } catch (Exception localException) {
                    }
                } else {
                    Townsmen.setState(owner, Townsmen.nextState(this.owner));
                }
                break;
            case 17:
                switch (Townsmen.getSubState(this.owner)) {
                    // Substates 0 to 5 map to stateFor(9 + 2n); any other substate leaves the
                    // state unchanged.
                    case 0:
                        Townsmen.setState(owner, Townsmen.stateFor(9));
                        break;
                    case 1:
                        Townsmen.setState(owner, Townsmen.stateFor(11));
                        break;
                    case 2:
                        Townsmen.setState(owner, Townsmen.stateFor(13));
                        break;
                    case 3:
                        Townsmen.setState(owner, Townsmen.stateFor(15));
                        break;
                    case 4:
                        Townsmen.setState(owner, Townsmen.stateFor(17));
                        break;
                    case 5:
                        Townsmen.setState(owner, Townsmen.stateFor(19));
                }
                break;
        }
        // Waiting is cleared before handleState, so input is accepted again while the new state is
        // handled.
        Townsmen.setWaiting(owner, false);
        this.owner.handleState(Townsmen.updateState(this.owner));
        Townsmen.updateState(this.owner);
        // -1 marks no substate, so a stale value is not reused on the next run.
        Townsmen.setSubState(owner, -1);
    }
}
