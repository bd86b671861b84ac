/*
 * Plays sounds described by rows of soundTable, each row keyed by the id in column 0 and holding a
 * resource number, flags and a rank. Column 4 selects the player type, and only type 8 is handled:
 * a MediaPlayer built from a /sounds/<n>.mmf resource read fully into memory. Rows with column 2
 * equal to 1 are loaded when the object is built; other rows are loaded on play. play stops sounds
 * of equal or lower rank, then starts the new one unless another player is still playing.
 */
package unnamed;

import com.vodafone.v10.system.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SoundManager {
	private int currentSlot;
	private int playingSlot;
	/**
	 * Indexed like soundTable rows; an entry is null until loaded and again after release.
	 */
	public Object[] players;

	public void preloadAll() {
		players = new Object[this.soundTable.length];

		for (int i = 0; i < this.soundTable.length; i++) {
			if (this.soundTable[i][2] == 1) {
				this.loadPlayer(i);
			}
		}
	}

	public void play(int soundId) {
		this.currentSlot = this.findSlot(soundId);
		if (this.currentSlot < 0)
			return;
		// With settings[0] off, nothing is stopped or started.
		if (!Townsmen.settings[0])
			return;

		for (int i = 0; i < this.players.length; i++) {
			// Column 8 ranks sounds: every sound ranked at or below the new one is stopped first.
			// stop gets a row index, which findSlot matches against column 0.
			if (this.soundTable[i][8] <= this.soundTable[this.currentSlot][8]) {
				this.stop(i);
			}
		}

		if (soundTable[this.currentSlot][2] == 1)
			this.startPlayer(this.currentSlot);
		else {
			this.loadPlayer(this.currentSlot);
			this.startPlayer(this.currentSlot);
		}
	}

	public void stop(int soundId) {
		int i = this.findSlot(soundId);
		if (i < 0)
			return;
		this.stopPlayer(i);
	}

	public void release(int soundId) {
		this.clearSlot(soundId);
	}

	private void clearSlot(int soundId) {
		int i = this.findSlot(soundId);
		if (i < 0)
			return;
		this.stopPlayer(i);
		this.players[i] = null;
	}

	private void stopPlayer(int i) {
		int type = soundTable[i][4];
		switch (type) {
		case 8:
			if (players[i] != null) {
		((MediaPlayer)players[i]).stop();
			}
			break;
		}
	}

	private void loadPlayer(int i) {
		if (players[i] != null) {
			return;
		}

		switch (soundTable[i][4]) {
		case 8:
			try {
				InputStream is = this.getClass()
						.getResourceAsStream("/sounds/" + soundTable[i][1] + ".mmf");
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Reads byte by byte until read returns -1; a missing resource gives a null
				// stream, the read throws, and the catch leaves the slot null.
				int ch = is.read();

				while (ch >= 0) {
					bos.write(ch);
					ch = is.read();
				}
				byte[] buffer = bos.toByteArray();
				is.close();
				bos.close();
				players[i] = new MediaPlayer(buffer);
			} catch (Exception e) {
			}

			break;
		}
	}

	private void startPlayer(int i) {
		if ((soundTable[i][4]) == 8) {
			if (players[i] != null) {
				try {
			boolean stopRequired = true;

			// state 2 means the player is currently playing
			if (players[playingSlot] != null
				&& ((MediaPlayer)players[playingSlot]).getState() == 2) {
				// If the last started player is still playing, the new sound is skipped, not
				// queued.
				stopRequired = false;
			}

			if (stopRequired) {
				if (((MediaPlayer)players[i]).getState() == 2) {
				((MediaPlayer)players[i]).stop();
				}

				// A negative column 5 loops through play(true); zero and positive values both play
				// once.
				if (soundTable[i][5] < 0) {
					((MediaPlayer)players[i]).play(true);
					playingSlot = i;
				} else if (soundTable[i][5] == 0) {
				((MediaPlayer)players[i]).play();
					playingSlot = i;
				} else {
				((MediaPlayer)players[i]).play();
					playingSlot = i;
				}

				// Column 3 equal to 0 drops the player after it starts, so the next play loads it
				// again.
				if (soundTable[i][3] == 0)
					players[i] = null;
			}
				} catch (Exception e) {
				}
			}
		}
	}

	private int findSlot(int i) {
		for (int j = 0; j < this.soundTable.length; j++) {
			if (soundTable[j][0] == i)
				return j;
		}
		// -1 means no row has that id; every caller returns on it.
		return -1;
	}

	private byte[][] soundTable = { 
		{ 0, 0, 1, 1, 8, 0x0000, 0x0000, 0x0000, 0x0001 },
		{ 1, 1, 1, 1, 8, -1, 0x0000, 0x0000, 0x0001 },
		{ 2, 2, 1, 1, 8, 0x0000, 0x0000, 0x0000, 0x0001 },
		{ 3, 3, 1, 1, 8, 0x0000, 0x0000, 0x0000, 0x0001 },
		{ 4, 4, 1, 1, 8, 0x0000, 0x0000, 0x0000, 0x0001 } 
	};

	public SoundManager() {
		this.preloadAll();
	}
}
