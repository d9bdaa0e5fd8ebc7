package veltevio;

/**
 * A game read back from SavedGameStore.
 */
final class SavedGame {
	final GameThread game;
	final Playfield playfield;

	SavedGame(GameThread game, Playfield playfield) {
		this.game = game;
		this.playfield = playfield;
	}
}
