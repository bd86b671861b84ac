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
        switch (Townsmen.getPendingScreen(this.owner)) {
            case 7:
                Townsmen.setExtraText(owner, Townsmen.getText(22));
                break;
            case 12:
                Townsmen.restoreGame(this.owner);
                if (this.owner.tutorialMode) {
                    // The chosen tutorial's script is read.
                    Townsmen.setScript(owner, Townsmen
                            .readData(owner, Townsmen.getTutorial(this.owner)));
                    Townsmen.setKeyDelay(owner, 5);
                    try {
                        // Pauses 300 ms after the key delay is set in tutorial mode.
                        Thread.sleep(300L);
                    } catch (Exception e) {
                    }
                } else {
                    Townsmen.applyLevels(owner, Townsmen.getLevels(this.owner));
                }
                break;
            case 17:
                switch (Townsmen.getTutorial(this.owner)) {
                    // Tutorials 0 to 5 map to getText(9 + 2n); any other value leaves the
                    // text unchanged.
                    case 0:
                        Townsmen.setExtraText(owner, Townsmen.getText(9));
                        break;
                    case 1:
                        Townsmen.setExtraText(owner, Townsmen.getText(11));
                        break;
                    case 2:
                        Townsmen.setExtraText(owner, Townsmen.getText(13));
                        break;
                    case 3:
                        Townsmen.setExtraText(owner, Townsmen.getText(15));
                        break;
                    case 4:
                        Townsmen.setExtraText(owner, Townsmen.getText(17));
                        break;
                    case 5:
                        Townsmen.setExtraText(owner, Townsmen.getText(19));
                }
                break;
        }
        // The loader flag is cleared before changeScreen, so the pending screen is built itself
        // and not the loading screen again.
        Townsmen.setShowLoader(owner, false);
        this.owner.changeScreen(Townsmen.getPendingScreen(this.owner));
        // -1 marks no pending screen, so a stale value is not reused on the next run.
        Townsmen.setPendingScreen(owner, -1);
    }
}
