// Stand-in for the UC game SDK (see cn.uc.gamesdk.UCGameSdk): the game's init parameters.
package cn.gundam.sdk.shell.open;

public class ParamInfo {
	private int m_gameId;
	private UCOrientation m_orientation;

	public int getGameId() {
		return m_gameId;
	}

	public void setGameId(int gameId) {
		m_gameId = gameId;
	}

	public void setOrientation(UCOrientation orientation) {
		m_orientation = orientation;
	}
}
