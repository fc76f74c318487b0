/**
 * Callback that saves the game into the slot currently selected in the owning save menu.
 */
final class ConfirmAction implements Buffer {
    private final SaveLoadMenu owner;

    ConfirmAction(final SaveLoadMenu owner) {
        this.owner = owner;
    }

    @Override
	public final void run() {
        SaveData.saveGame(SaveLoadMenu.getSelected(this.owner), this.owner);
    }
}
